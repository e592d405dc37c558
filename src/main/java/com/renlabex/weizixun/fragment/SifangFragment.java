/*
 * Shows a pull-to-refresh list of article items for one fixed feed key, fetched page by page from
 * the network and cached in a local database. When the fragment becomes visible it shows cached
 * rows, then requests page 1 if no fetch time is stored, if at least 15 minutes have passed, or if
 * the cache is empty. onRefresh and onLoadMore send requests whose replies reach MyHandler.
 * MyHandler parses the JSON, updates the shared list and adapter, and writes rows to the database.
 * It also stores the fetch time, total pages and page counter in shared preferences under the feed
 * key. List, adapter, context and dialog are static so the static handler can reach them, and
 * onCreateView must set them before the other callbacks use them.
 */
package com.renlabex.weizixun.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.renlabex.weizixun.JingxuanDetailActivity;
import com.renlabex.weizixun.R;
import com.renlabex.weizixun.adapter.FragmentAdapter;
import com.renlabex.weizixun.dbservice.DBService;
import com.renlabex.weizixun.entity.GzhMsgItem;
import com.renlabex.weizixun.utils.BitmapCache;
import com.renlabex.weizixun.utils.Constant;
import com.renlabex.weizixun.utils.HttpInterface;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;
import com.renlabex.weizixun.utils.Utils;
import com.renlabex.weizixun.view.LoadingDialog;
import com.renlabex.weizixun.view.XListView;
import com.renlabex.weizixun.view.XListViewHeader;
import com.umeng.message.PushAgent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私房话
 */
public class SifangFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	
	private View newslayout;
	/**
	 * Static so MyHandler can rebind it after each reply.
	 */
	private static FragmentAdapter adapter;
	/**
	 * Shared by the handler and the adapter, but it is reassigned to fresh database results in
	 * several places, so each reassignment is followed by setQueryRes to hand the new list to the
	 * adapter.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	
	private static XListView mListView;
	private static Context mContext;
	/**
	 * Next page to request; onLoadMore derives it from the stored page counter, not from this
	 * field's old value.
	 */
	private int page = 1; // 当前第几页
	/**
	 * Total page count from the last successful reply, also saved under "OPENIDTOTALPAGE" for
	 * onLoadMore.
	 */
	private static int tatalpage = 0;
	/**
	 * Time the current request was started; a successful reply saves it as the last fetch time.
	 * onLoadMore does not update it, so its replies store the time of the previous refresh.
	 */
	private static long now;
	
	/**
	 * Only the value 2 changes handler behaviour: the cached rows are deleted before the new ones
	 * are saved.
	 */
	private static int flag = 0;// 1表示加载，2表示刷新
	private String title;
	ImageView detail_loading;
	private static LoadingDialog mDialog;
	
	/**
	 * Used both as the preference key for every stored value and as the database key for cached
	 * rows.
	 */
	private static String openID;
	/**
	 * Time of the last back press, for the two-press exit in onKeyDown.
	 */
	private long exitTime = 0;
	Activity activity;
	public static final int SET_NEWSLIST = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = 	"sifanghua-224eesd-wqdsa-3rew-bwqdsa";
	}
	
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		//刚启动时，newsLayout为空，一切初始化都没进行，所以要做判断。
		if (newslayout != null && isVisibleToUser) {
			if (!Utils.isConnect(mContext)) {
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			} else {
				displayLocalData();
				now = System.currentTimeMillis();
				System.out.println("now============" + now);
				// Converts elapsed milliseconds to whole minutes. For example, 4,830,000 ms gives
				// day 0, hour 1, min 80 - 60 = 20, so timevalve = 80.
				long timevalve = now
						- SharedPreferencesUtil.getLong(mContext, openID,
								openID);
				long day = timevalve / (60 * 1000 * 60 * 24);
				long hour = timevalve / (60 * 1000 * 60) - (day * 24);
				long min = timevalve / (60 * 1000) - (day * 24 * 60) - (60 * hour);
				timevalve = day * 24 * 60 + hour * 60 + min;
				System.out.println("时间差===============" + timevalve);
				// 第一次或超过15分钟时刷新
				if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0
						|| timevalve >= 15) {
					// A stored time of 0 means no fetch has ever succeeded. The header is forced
					// into its refreshing state at height 140 so a spinner shows while page 1
					// loads.
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(
							mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(4), new MyHandler(
							SifangFragment.this));
				} else {
					// 有缓存
					if (msgs.size() == 0) {
						// Within the 15-minute window a fetch still happens when the cache holds
						// no rows; otherwise the cached rows stay as shown.
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(4), new MyHandler(
								SifangFragment.this));
					}
					// 如果有缓存，直接显示
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.circlelistlayout, null);
		// The application context is kept in the static field because the handler and the database
		// calls use it outside this instance.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		// Each new view starts again from page 1 with an unknown total.
		this.page = 1;
		tatalpage = 0;
		return newslayout;
	}
	
	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout
				.findViewById(R.id.gzh_msg_listview);
		// The adapter starts on msgs, which is then cleared so the list stays empty until onStart
		// loads the cache.
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(
					position);
			// Marks the item read in the database, then sets status 1 on every in-memory item with
			// the same title, so title duplicates are all marked.
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "私房话");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private void displayLocalData() {
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		// Cached rows are reloaded on every start, before super.onStart runs.
		msgs = DBService.getCustomGZHMsgBytime(mContext,
				openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	/**
	 * Holds the fragment only weakly, so a pending reply does not keep it alive. Everything it
	 * touches is a static field.
	 */
	public static class MyHandler extends Handler {
		WeakReference<SifangFragment> mFragment;

		public MyHandler(SifangFragment fragment) {
			mFragment = new WeakReference<SifangFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only the success code is handled; any other message is ignored, leaving the header
			// or footer spinning.
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------" + res);
					if (res == null) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else {
						// An empty reply skips parsing but still reaches the cleanup below.
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);
							
							String ret = obj.getString("showapi_res_code");
							// A result code other than 0 shows a timeout toast; the list keeps its
							// current rows.
							if (Integer.parseInt(ret) == 0) {
								// This saved time is what setUserVisibleHint compares against the
								// 15-minute limit.
								SharedPreferencesUtil.saveLong(mContext,
										openID, openID, now);
								JSONObject object2 =  obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
								tatalpage = object2
										.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext,
										"OPENIDTOTALPAGE", openID, tatalpage);

								// arg1 is the page number that is later saved as the page counter.
								// Page 1 replaces the list; later pages are appended.
								if (msg.arg1 == 1) {
									msgs.clear();
								}
								JSONArray array = object2
										.getJSONArray("contentlist");
								// Only "contentImg" is optional; a missing title, id, url, date or
								// userName throws JSONException and goes to the catch block.
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
                                    if(item.has("contentImg")){
                                    	msgItem.setImgUrl(item.getString("contentImg"));
                                    }
									msgItem.setId(item.getString("id"));
									msgItem.setUrl(item.getString("url"));
									msgItem.setDate(item.getString("date"));
									msgItem.setTag(item.getString("userName"));
									
									msgs.add(msgItem);
								}
								if (flag == 2) {
									//头部刷新，全部删除，重新添加
									DBService.deletehuancunCustomGZHMsg(
											mContext, openID);
								}
								// 存到本地，增量
								DBService.saveCustomGZHMsg(mContext,
										openID, msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
								
							} else {
								Toast.makeText(mContext,
										R.string.error_timeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					// Runs after every parsed reply, including empty or failed ones, so the
					// dialog, header and footer are always reset and the refresh time recorded.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy年MM月dd日 HH时mm分ss秒");
					String time = format.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext,
							"REFRESHTIME", openID, time);
					
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext,
							R.string.error_timeout,
							Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				break;
			}
		}
	}
	
	@Override
	public void onRefresh() {
		// Offline, the header is stopped at once and no request is sent.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
					"REFRESHTIME", openID));
			// flag 2 makes the handler delete cached rows before saving page 1, so a refresh
			// replaces the cache.
			this.page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(4), new MyHandler(
					SifangFragment.this));
			flag = 2;
			now = System.currentTimeMillis();
		}

	}
	
	@Override
	public void onLoadMore() {
		// 之前没请求，但是上次退出时有，到时mapPage会是0
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			// 这时要让mapPage指到1,在它的基础上加1
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID,
					1);
		}
		// 之前有，上次退出时有，拉上来时候刚刚好
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE",
				openID) + 1;

		// Loading stops once the stored page reaches the stored total, but only if a total is
		// known (non-zero). For example, with total 5 and stored page 5, no request is sent.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil.getInteger(mContext,
						"OPENIDTOTALPAGE", openID) != 0) {
			// With a stored counter of 0 it is first set to 1, so page becomes 2 and the first
			// load-more asks for page 2.
			mListView.stopLoadMore();
		} else {
			// flag 1 keeps existing cached rows; the reply appends to the list.
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(4), new MyHandler(
					SifangFragment.this));
			flag = 1;
		}
	}
	
	/**
	 * The first back press shows a toast and records the time. A second press within 2000 ms
	 * clears the image cache on storage if "AUTOCLEARCACHE" is 1, then finishes the activity and
	 * exits the process. Back key-down returns true to mark the event handled; any other key
	 * returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getActivity(), R.string.exist_again,
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					int autoclear = SharedPreferencesUtil.getInteger(mContext,
							"AUTOCLEARCACHE", "autoclearcache");
					if (autoclear == 1) {
						BitmapCache cache = new BitmapCache(mContext);
						cache.clearSdcardCache();
					}
					getActivity().finish();
					System.exit(0);
				}
			return true;
		}
		return false;
	}
}
