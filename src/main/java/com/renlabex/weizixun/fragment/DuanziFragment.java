/*
 * Shows a paged list of items fetched over the network, cached in a local database, and opened in
 * a detail screen on tap. The view state lives in static fields that the static MyHandler reads
 * and writes when a reply arrives: the list, the adapter, the item list, the flag that tells a
 * pull-down refresh (2) from other loads (1), and the request time. Loads start from
 * setUserVisibleHint, onRefresh and onLoadMore, and each passes a MyHandler to
 * HttpInterface.getNewsMsg. The handler parses the JSON reply, stores the items and the page
 * counter, and ends the list's loading state. onCreateView must run before the others, since it
 * builds the list and adapter they use.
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

public class DuanziFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	public static final int SET_NEWSLIST = 0;
	private static Context mContext;
	private static XListView mListView;
	private static LoadingDialog mDialog;
	private static FragmentAdapter adapter;
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	/**
	 * Set to 1 for first-page and next-page loads and to 2 for a pull-down refresh; when it is 2,
	 * the handler deletes cached rows before saving the new ones.
	 */
	private static int flag = 0;

	/**
	 * Total page count from the last successful reply, also stored as OPENIDTOTALPAGE for
	 * onLoadMore.
	 */
	private static int tatalpage;
	private int page = 1;
	private View newslayout;
	/**
	 * Request time that the handler saves as the last-load timestamp under openID once a reply
	 * succeeds.
	 */
	private static long now;
	private String title;
	private static String openID;
	Activity activity;
	ImageView detail_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "32rewq-hnfes-dvsewr-45ewf-vxfewtrw";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Acts only after onCreateView has built the layout, list and adapter, because the hint
		// can arrive before the view exists. When offline, it shows only the cached rows.
		if (newslayout != null && isVisibleToUser) {
				if (!Utils.isConnect(mContext)) {
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
				} else {
					// When online, the cached rows show first, and a network load follows only if
					// they are stale or empty.
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============" + now);
					long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
					long day = elapsed / (24 * 60 * 60 * 1000);
					long hour = (elapsed / (60 * 60 * 1000) - day * 24);
					long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
					// Total whole minutes elapsed, the same as elapsed / 60000. For example, elapsed =
					// 5,400,000 gives day 0, hour 1, min 30 and timevalve 90.
					long timevalve = day * 24 * 60 + (hour * 60) + (min);
					System.out.println("时间差===============" + timevalve);
					// Reload from the network if never loaded or the last load is 15 minutes old or more
					if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || timevalve >= 15) {
						// Puts the header into its refreshing state by hand so a load shows as in
						// progress, then requests page 1, whose reply replaces the list.
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(2), new MyHandler(this));
					} else {

						// Data under 15 minutes old is kept unless the cache returned no rows, in
						// which case it loads as above.
						if (msgs.size() == 0) {
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
							mListView.resetHeaderHeight();
							flag = 1;
							page = 1;
							HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(2), new MyHandler(this));
						}

					}
				}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// The application context is kept in a static field because MyHandler uses it after the
		// fragment code has returned.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		// 设置xlistview可以刷新
		mListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			// Marks the item read in the database, and in memory for every item with the same
			// title, so rows show the status without a reload.
			DBService.setCustomGZHMsgStatus(mContext, item.getId());

			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "段子手");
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
		// Reloads the cached rows each time the fragment starts, so the list matches the database
		// after returning from the detail screen.
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onRefresh() {
		// 更新数据
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			// A refresh always asks for page 1 and sets flag 2, so the handler drops the cached
			// rows before saving. The current time becomes the timestamp saved on success.
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(2), new MyHandler(this));
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// 加载更多
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// A stored page of 0 is first raised to 1, so the first load-more asks for page 2. For
		// example, a stored page of 3 with a total of 5 requests page 4, and a stored page of 5
		// with a total of 5 stops.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;

		// Stops once the stored page reaches a known, nonzero total. While the total is 0,
		// requests keep going.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(mContext,
				"OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(2), new MyHandler(this));
			// Because the page here is above 1, the handler appends the reply instead of clearing
			// the list.
			flag = 1;
		}

	}

	private long exitTime = 0;

	/**
	 * Returns true only for a back-key down event. The first press shows a toast and records the
	 * time, and a second press within 2000 ms clears the image cache when AUTOCLEARCACHE is 1,
	 * then exits. For example, presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms show
	 * the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean super_res = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			super_res = true;
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				System.exit(0);
			}
			return super_res;
		}
		return super_res;
	}

	/*
	 * 访问网络获取数据的Handler
	 */
	public static class MyHandler extends Handler {
		WeakReference<DuanziFragment> mFragment;

		/**
		 * Holds the fragment weakly; handleMessage does its work through the fragment's static
		 * fields.
		 */
		public MyHandler(DuanziFragment fragment) {
			mFragment = new WeakReference<DuanziFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only RESULT_GETNEWS_SUCCESS is handled, and any other code is ignored.
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------" + res);
					GzhMsgItem item;
					if (res == null) {
						// 网络出现问题
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else if (!"".equals(res)) {
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						// A code of 0 means success. Any other code shows a timeout toast but
						// still reaches the shared cleanup below.
						if (Integer.parseInt(ret) == 0) {
							SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
							JSONObject object2 = obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
							tatalpage = object2.getInt("allPages");
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
							// arg1 is treated as the page the reply belongs to: page 1 replaces
							// the list, and later pages append to it.
							if (msg.arg1 == 1) {
								msgs.clear();
							}
							JSONArray array = object2.getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item2 = array.getJSONObject(i);
								item = new GzhMsgItem();
								item.setTitle(item2.getString("title"));
								// contentImg is optional. A missing title, id, url, date or
								// userName throws JSONException and goes to the catch block.
								if(item2.has("contentImg")){
									item.setImgUrl(item2.getString("contentImg"));
								}
								item.setId(item2.getString("id"));
								item.setUrl(item2.getString("url"));
								item.setDate(item2.getString("date"));
								item.setTag(item2.getString("userName"));
								msgs.add(item);
							}
							// A refresh clears the cached rows first. The whole msgs list is then
							// saved, which on load-more includes the earlier pages too.
							if (flag == 2) {
								DBService.deletehuancunCustomGZHMsg(mContext, openID);
							}
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);

						} else {
							Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
						}

					}

					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}

					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();

					// Both are stopped because the reply does not record whether a refresh or a
					// load-more started the request.
					mListView.stopRefresh();
					mListView.stopLoadMore();
					SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
					String time = timeFormat.format(new Date());
					mListView.setRefreshTime(time);
					// The saved time is shown in the header by the fragment's setRefreshTime calls
					// the next time a load starts.
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);

				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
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
			default:
				break;
			}
		}

	}

}
