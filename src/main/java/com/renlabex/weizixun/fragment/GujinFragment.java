/*
 * Shows a paged news list for one fixed key, backed by a local database cache and a network feed.
 * When the page becomes visible it shows cached rows and, if online, requests page 1 in three
 * cases: nothing was loaded before, 15 or more minutes have passed since the stored load time, or
 * the cache is empty. Pull-to-refresh and load-more send page requests through MyHandler and set
 * the static flag so the handler knows whether to delete the cache before saving. The handler
 * parses the JSON reply, fills the shared list, and stores rows, total pages, the current page and
 * the refresh time under the key. Most state is static so the handler can reach it, and
 * onCreateView must build the list and adapter before onStart or setUserVisibleHint use them.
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

public class GujinFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	
	
	
	/**
	 * List the adapter shows, shared through a static field. Cache reloads replace the reference
	 * with a new query result, while the handler clears and appends to it in place.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();

	/**
	 * Application context, set in onCreateView, so the static handler can use it for toasts,
	 * preferences and the database after the activity is gone.
	 */
	private static Context mContext;

	private static XListView mListView;
	private static FragmentAdapter adapter;
	/**
	 * Holds the total page count from the last successful reply; onLoadMore reads the persisted
	 * OPENIDTOTALPAGE copy instead.
	 */
	private static int tatalpage;
	// 0 默认 1 上拉，2 下拉
	private static int flag = 0;
	/**
	 * Time a load starts; the handler saves it as the last-load time on success, so the 15-minute
	 * check counts from the request, not the reply.
	 */
	private static long now;

	private static LoadingDialog mDialog;

	/**
	 * Next page to request: refresh and first load use 1, and load-more derives it from the stored
	 * OPENIDPAGE.
	 */
	private int page = 1;
	public static final int SET_NEWSLIST = 0;
	Activity activity;
	ImageView detail_loading;

	private static String openID;
 
	private View newslayout;
	private String title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Key for every preference and database entry of this list, set before any view or request
		// uses it.
		openID = "vvfdsw-e2422-53fdws-63ys-v57322";
	}
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;   
		super.onAttach(activity);
	}
	
	/**
	 * 通过这个函数来判断是否可见，进入初始化操作
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs only once onCreateView has built the layout, because this callback can arrive
		// before the views exist.
		if (newslayout != null && isVisibleToUser) {
			// Offline: shows cached rows only, with no request and no change to the stored load
			// time.
			if (!Utils.isConnect(mContext)) {
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			} else {
				// Online: shows cached rows first so the list is not blank while a request runs.
				displayLocalData();
				now = System.currentTimeMillis();
				System.out.println("now============" + now);
				// A never-saved load time reads as 0 and is treated below as a first load.
				long elapsed = now
						- SharedPreferencesUtil.getLong(mContext, openID,
								openID);
				// Elapsed time since the last successful load, in whole minutes; the day and hour
				// parts cancel out. For example, elapsed = 5,400,000 ms gives day 0, hour 1, min 30, so
				// timevalve is 90.
				long day = elapsed / (24 * 60 * 60 * 1000);
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);
				long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
				long timevalve = day * 24 * 60 + hour * 60 + min;
				System.out.println("时间差===============" + timevalve);

				if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0) {// 第一次加载数据
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					// Puts the header directly into its refreshing state at height 140, so the
					// spinner shows without the user pulling.
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(
							mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					// flag 1 keeps cached rows when saving; the handler clears the in-memory list
					// only when msg.arg1 is 1.
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page),
							String.valueOf(16), new MyHandler(this));
				} else {// 不是第一次加载
					if (timevalve >= 15) {// 时间间隔达到15分钟就重新加载
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil
								.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page),
								String.valueOf(16), new MyHandler(this));
					} else {
						// Under 15 minutes a request is still sent if the cache gave no rows;
						// otherwise the cached rows stay as they are.
						if (msgs.size() == 0) {
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil
									.getString(mContext, "REFRESHTIME", openID));
							mListView.resetHeaderHeight();
							flag = 1;
							page = 1;
							HttpInterface.getNewsMsg(mContext, String.valueOf(page),
									String.valueOf(16), new MyHandler(this));
						}
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.circlelistlayout, null);
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		
		initView();
		
		// Paging state is reset each time the view is rebuilt.
		page=1;
		tatalpage=0;
		return newslayout;
	}

	/**
	 * Builds the dialog, the list and an adapter over the shared list, then empties the list, so
	 * it stays blank until onStart loads the cache.
	 */
	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		msgs.clear();
		adapter.notifyDataSetChanged();

		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			// 修改消息状态
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// 修改内存中的数据
			for (int i = 0; i < msgs.size(); i++) {
				// Items are matched by title, so every entry with the same title is marked read in
				// memory.
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			// 跳转
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			// A fixed source label is passed, not the item's tag.
			it.putExtra("title", "古今迷");// 源
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取最后一次的缓存数据
	private void displayLocalData() {
		// Replaces the list reference; setQueryRes hands the new list to the adapter.
		msgs=DBService.getCustomGZHMsgBytime(mContext, openID);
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
		// Reloads the cache before super.onStart and relies on the adapter from onCreateView.
		msgs=DBService.getCustomGZHMsgBytime(mContext, openID);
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
		// Offline refresh ends at once with a toast, and nothing is requested.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,"REFRESHTIME", openID));
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(16), new MyHandler(this));
			// flag 2 makes the handler delete this key's cached rows before saving, so a refresh
			// replaces the cache instead of adding to it.
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// Stored page 0 is raised to 1, so the first load-more asks for page 2. For example, with
		// stored page 3 and 3 total pages, loading stops; with total 0 a request is still sent.
		if( SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)==0){
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Loading stops only when the total page count is known (non-zero) and the stored page has
		// already reached it.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(16), new MyHandler(this));
			// flag 1 saves the new rows without deleting the cache.
			flag = 1;
		}

	}
	/**
	 * Time of the last back press, used for double-press exit.
	 */
	private long exitTime = 0;
	
	/**
	 * Fragment has no onKeyDown of its own, so this runs only when the host calls it. A second
	 * back press within 2000 ms exits: a press at t+1500 exits, one at t+2500 shows the toast
	 * again and restarts the window.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this.getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The stored setting 1 means the image cache on the SD card is cleared before
				// exit.
				if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				this.getActivity().finish();
				// Ends the whole process after finishing the activity.
				System.exit(0);
			}

		} else {
			// Other keys return false so the caller handles them.
			result = false;
		}

		return result;
	}
	
	/**
	 * Static handler holding the fragment only weakly; it works on the fragment's static fields.
	 */
	public static class MyHandler extends Handler {

		WeakReference<GujinFragment> mFragment;
		
		
		
		public MyHandler(GujinFragment fragment) {
			mFragment = new WeakReference<GujinFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the success code is handled; other message codes are ignored.
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:// 请求返回结果
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------" + res);
					
					// dialog
					if (res == null) {
						if (mDialog != null) {
							if (mDialog.isShowing()) {
								mDialog.dismiss();
							}
						}
					} else if (!"".equals(res)) {
						// The reply must carry showapi_res_code 0 for its rows to be used; any
						// other code shows a timeout toast.
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						if (Integer.parseInt(ret) == 0) {
							// The load time is saved only for a successful reply code.
							SharedPreferencesUtil.saveLong(mContext, openID,
									openID, now);
							JSONObject object2 = obj.getJSONObject(
									"showapi_res_body").getJSONObject(
									"pagebean");
							tatalpage = object2.getInt("allPages");
							SharedPreferencesUtil.saveInteger(mContext,
									"OPENIDTOTALPAGE", openID, tatalpage);
							// arg1 of 1 starts a fresh list; any other value appends to the
							// current one.
							if(msg.arg1 == 1){
								msgs.clear();
							}
							JSONArray array = object2
									.getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								GzhMsgItem msgItem = new GzhMsgItem();
								// Every field except contentImg is required. A missing one throws
								// JSONException, which skips saving; the catch then shows the cached rows.
								msgItem.setTitle(item.getString("title"));
								if (item.has("contentImg")) {
									msgItem.setImgUrl(item
											.getString("contentImg"));
								}
								msgItem.setId(item.getString("id"));
								msgItem.setUrl(item.getString("url"));
								msgItem.setDate(item.getString("date"));
								msgItem.setTag(item.getString("userName"));
								msgs.add(msgItem);
							}
							// The delete runs only for pull-to-refresh (flag 2), so load-more
							// replies keep the existing cache.
							if (flag == 2) {
								DBService.deletehuancunCustomGZHMsg(mContext,
										openID);
							}
							// 保存
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
						} else {
							Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT)
									.show();
						}

					}

					// Reached after a success, an error code or an empty reply, so the dialog and
					// the loading states always end.
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// Formatted to the second and stored under the key, so the next setRefreshTime
					// call shows when this reply arrived.
					String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒")
					.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT)
							.show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				break;
			}
		}

	}

}
