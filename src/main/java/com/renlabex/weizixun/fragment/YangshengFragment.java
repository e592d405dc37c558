/*
 * Shows a pull-to-refresh list of articles for one fixed account key, backed by a local database
 * cache and a paged network feed. When the fragment becomes visible, it shows cached rows. If it
 * is online and the last successful load is at least 15 minutes old, or the cache is empty, it
 * also requests page 1. Pull-to-refresh and load-more also call HttpInterface.getNewsMsg with a
 * MyHandler. The handler parses the JSON reply, replaces or extends the in-memory list, rewrites
 * the cache, and saves the page, total-page and refresh-time values in shared preferences keyed by
 * the account key. Tapping a row marks it opened and starts the detail screen.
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

public class YangshengFragment extends Fragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	public static final int SET_NEWSLIST = 0x00;
	ImageView detail_loading;
	private View newslayout;
	/**
	 * Static so the static MyHandler can reach the list, adapter, view, context and dialog
	 * directly; these values are shared by every instance of this fragment.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static FragmentAdapter adapter;
	private static XListView mListView;
	private static Context mContext;
	Activity activity;
	private static LoadingDialog mDialog;

	private int page = 1;
	/**
	 * Total page count from the last successful reply, also saved under OPENIDTOTALPAGE for
	 * onLoadMore to compare against.
	 */
	private static int tatalpage;
	private static String openID;
	/**
	 * Time of the latest pull-to-refresh or online visibility check; the handler stores it as the
	 * last-load time only when a reply succeeds.
	 */
	private static long now;

	public YangshengFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "yangshengtang-43rfsd-uytew3-54efds-213esc";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);

	}

	private String title;
	/**
	 * Set to 1 for a first-page or load-more request and to 2 for pull-to-refresh; the handler
	 * clears the cached rows before saving only when it is 2.
	 */
	private static int flag = 0;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Visibility can change before onCreateView has built the list, so the hint is ignored
		// until the layout exists.
		if (newslayout == null) {
			return;
		}
		if (isVisibleToUser) {

				// Offline, only the cached rows are shown and no request is made.
				if (!Utils.isConnect(mContext)) {
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
				} else {
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============" + now);
					// Millisecond gap since the last successful load, split into days, hours and
					// minutes and summed back into whole minutes. For example, a gap of 90,061,000
					// ms gives 1 day, 1 hour and 1 minute, so 1501 minutes, the same as elapsed /
					// 60000.
					long elapsed = now
							- SharedPreferencesUtil.getLong(mContext, openID,
									openID); // 获得两个时间的毫秒时间差异
					long day = elapsed / (24 * 60 * 60 * 1000); // 计算差多少天
					long hour = elapsed / (60 * 60 * 1000) - day * 24; // 计算差多少小时
					long min = elapsed / (60 * 1000) - day * 24 * 60 - hour * 60;
					long timevalve = day * 24 * 60 + hour * 60 + min; // 计算两个时间相差的分钟数
					System.out.println("时间差===============" + timevalve);
					// A stored time of 0 means no load has succeeded yet; that, or a gap of 15
					// minutes or more, puts the header into its refreshing state and requests page
					// 1.
					if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0
							|| timevalve >= 15) { // 从未刷新过或者时间差值已经达到15分钟，重新加载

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
								String.valueOf(3), new MyHandler(this));
					} else {
						// Within the 15-minute window, a request is made only if the cache
						// returned no rows.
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
							HttpInterface.getNewsMsg(mContext,
									String.valueOf(page), String.valueOf(3),
									new MyHandler(this));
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
		// The application context is kept in a static field, so it is used rather than the
		// activity.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart(); // 推送消息统计
		initView();
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {
		mDialog = new LoadingDialog(getActivity(),
				getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		// The adapter starts on the shared list, which is then emptied; later code replaces msgs
		// with new lists and hands each one over through setQueryRes.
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
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId()); // 打开后值为1
			// Every row with the same title as the tapped one is marked, so duplicate titles show
			// as opened together.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "养生堂");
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
		// Reloads the cached rows each time the fragment starts, before the superclass call.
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
		// Offline, the refresh ends at once with a network error toast and no request.
		if (!Utils.isConnect(mContext)) { // 网络不可用
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
					"REFRESHTIME", openID));
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(3), new MyHandler(this));
			// Flag 2 makes the handler delete the cached rows before saving the new list.
			flag = 2;
			now = System.currentTimeMillis();
		}

	}

	@Override
	public void onLoadMore() {
		// OPENIDPAGE holds the last page loaded, and 0 is treated as page 1. The next request
		// asks for the stored page plus 1.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// For example, a stored page of 0 is first saved as 1, so page 2 is requested; with a
		// stored page of 4 and a total of 4, the branch below stops loading instead.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Loading stops only when a total page count is known (not 0) and the stored page has
		// reached it.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil
						.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(3), new MyHandler(this));
			flag = 1;
		}

	}

	private long exitTime = 0;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean confirm = false;
		// Any back key down is reported as handled, so the return value is true whether the press
		// exits or only shows the hint.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			confirm = true;
			// A first press, or one more than 2000 ms after the last, shows a hint and starts the
			// window; a second press within 2000 ms exits the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The image cache is cleared on exit only when the AUTOCLEARCACHE setting is 1.
				if (SharedPreferencesUtil.getInteger(mContext,
						"AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache(); // 清空缓存
				}
				getActivity().finish();
				System.exit(0);
			}
		}
		return confirm;
	}

	public static class MyHandler extends Handler {
		/**
		 * Weak reference to the fragment that started the request.
		 */
		WeakReference<YangshengFragment> mFragment;

		public MyHandler(YangshengFragment fragment) {
			mFragment = new WeakReference<YangshengFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only RESULT_GETNEWS_SUCCESS is handled; any other message code is ignored.
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------" + res);
					if (res == null) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else if (!"".equals(res)) {
						// An empty reply skips parsing but still falls through to dismiss the
						// dialog and stop the list's refresh and load-more states.
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						// A showapi_res_code of 0 means success; any other value shows a timeout
						// toast and leaves the list unchanged.
						if (Integer.parseInt(ret) == 0) {
							// Records the last-load time that setUserVisibleHint compares against
							// the 15-minute threshold.
							SharedPreferencesUtil.saveLong(mContext, openID,
									openID, now);
							JSONObject bodyobj = obj
									.getJSONObject("showapi_res_body");
							JSONObject pagebean = bodyobj
									.getJSONObject("pagebean");
							tatalpage = pagebean.getInt("allPages"); // 获取总页数
							SharedPreferencesUtil.saveInteger(mContext,
									"OPENIDTOTALPAGE", openID, tatalpage);
							// When arg1 is 1, the reply replaces the list; otherwise its rows are
							// appended to the current ones.
							if (msg.arg1 == 1) {
								msgs.clear();
							}
							JSONArray base = pagebean.getJSONArray("contentlist");
							for (int i = 0; i < base.length(); i++) {
								JSONObject item = base.getJSONObject(i);
								GzhMsgItem obj1 = new GzhMsgItem();
								obj1.setTitle(item.getString("title"));
								// contentImg is optional, but a missing title, id, url, date or
								// userName throws JSONException and lands in the catch block
								// below.
								if (item.has("contentImg"))
									obj1.setImgUrl(item
											.getString("contentImg"));
								obj1.setId(item.getString("id"));
								obj1.setUrl(item.getString("url"));
								obj1.setDate(item.getString("date"));
								obj1.setTag(item.getString("userName"));
								msgs.add(obj1);
							}
							if (flag == 2) {
								DBService.deletehuancunCustomGZHMsg(mContext,
										openID); // 刷新时删除缓存数据
							}
							// The whole in-memory list, not only the new page, is passed to the
							// cache.
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID,
									msg.arg1);
						} else {
							Toast.makeText(mContext, R.string.error_timeout,
									Toast.LENGTH_SHORT).show();
						}
					}
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();

					// 刷新时间
					String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒")
							.format(new Date());
					// The time is shown now and saved under REFRESHTIME, so later refreshes show
					// it as the last refresh time.
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME",
							openID, time);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout,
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

}
