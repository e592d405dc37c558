/*
 * Shows a pull-to-refresh list of articles for one fixed openID, backed by a local database cache.
 * When the fragment becomes visible it shows cached rows first. If online, it then fetches page 1
 * when no fetch has been recorded, when 15 minutes have passed, or when the list is empty.
 * Pull-to-refresh asks for page 1 and load-more asks for the next stored page. Replies go to
 * MyHandler, which parses the JSON into the shared static list, writes it to the database and
 * stores page counters and the refresh time in SharedPreferences.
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

public class XuebaFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	public static final int SET_NEWSLIST = 0;
	private View newslayout;
	/**
	 * Static like the fields below, so the static MyHandler can reach the list, adapter, dialog
	 * and keys directly.
	 */
	private static XListView mListView;
	private static FragmentAdapter adapter;
	private static Context mContext;
	/**
	 * Often replaced by a new list from the database, so each reassignment is followed by
	 * adapter.setQueryRes to point the adapter at it.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	/**
	 * One-based page number of the next request; refresh and first load set it back to 1.
	 */
	private int page = 1;
	/**
	 * Total page count from the last successful reply, also stored under OPENIDTOTALPAGE.
	 */
	private static int tatalpage;
	/**
	 * Set to 1 for a first load or load-more and 2 for pull-to-refresh; the handler clears the
	 * cache only when it is 2.
	 */
	private static int flag = 0;
	/**
	 * Start time of the latest request; the handler stores it as the last-fetch time only on a
	 * success code.
	 */
	private static long now;
	private static String openID;
	private static LoadingDialog mDialog;

	private String title;
	/**
	 * Time of the last back press, used for the press-twice-to-exit check in onKeyDown.
	 */
	private long exitTime = 0;
	ImageView detail_loading;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Key for this list's database rows and for all its preference entries.
		openID ="xuebazu-542wfd-efdv3-br3rfe4-uytrew";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	Activity activity;

	// 通过这个来判断最开始显示的是第几个 Fragment
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before onCreateView, newslayout is null and the list is not set up, so nothing is done.
		if (newslayout != null && isVisibleToUser) {
			// Offline: only cached rows are shown.
			if (!Utils.isConnect(mContext)) {
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();

			} else {
				// Online: cached rows are shown at once, then a fetch may follow.
				displayLocalData();

				now = System.currentTimeMillis();
				System.out.println("now============" + now);
				// A stored last-fetch time of 0 means no fetch has succeeded yet, which the
				// condition below checks.
				long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
				long day = elapsed / (24 * 60 * 60 * 1000);
				// 计算差多少小时
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);
				// 计算差多少分钟
				long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
				// timevalve is the total number of whole minutes since the last successful fetch.
				// For example, elapsed = 3,720,000 ms gives day 0, hour 1, min 2, so timevalve is 62.
				long timevalve = day * 24 * 60 + hour * 60 + min;
				System.out.println("时间差===============" + timevalve);
				if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || (timevalve >= 15)) { // 大于15分钟刷新一次
					// Puts the header into its refreshing state so a spinner shows while page 1
					// loads.
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(17), new MyHandler(this));
				} else {
					// Less than 15 minutes have passed but nothing is cached, so the same
					// first-page fetch runs.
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
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(17),
								new MyHandler(XuebaFragment.this));
					}
				}

			}
		}
	}

	// Fragment被创建时调用
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// The application context is kept in a static field and used by the handler after replies
		// arrive.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {

		// Builds the dialog, binds the adapter to the shared list and registers this fragment for
		// clicks, refresh and load-more.
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);

		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// The adapter holds this same list, so clearing it empties the view until onStart loads
		// the cache.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			// Marks the row read in the database and in memory, matching by title, so every row
			// with the same title is marked.
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}

			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "学霸族");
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
		// Runs after onCreateView, so mContext and adapter are already set when the cache is
		// loaded.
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

		// Offline: shows a toast and ends the refresh animation without a request.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(17), new MyHandler(this));
			// Tells the handler to clear the cached rows before it saves the new first page.
			flag = 2;

			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {

		// A stored page of 0 means nothing has loaded yet. It is treated as 1, so the first
		// load-more asks for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// For example, a stored page of 2 gives a request for page 3.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// A stored total of 0 means the total is not known yet, so loading goes on. Loading stops
		// once the stored page reaches the stored total. For example, stored page 3
		// with total 3 stops.
		if ((SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0)) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(17), new MyHandler(this));
			flag = 1;
		}
	}

	/**
	 * Handles only RESULT_GETNEWS_SUCCESS messages; other message codes are ignored.
	 */
	public static class MyHandler extends Handler {
		WeakReference<XuebaFragment> mFragment;

		public MyHandler(XuebaFragment fragment) {
			mFragment = new WeakReference<XuebaFragment>(fragment);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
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
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);
							String ret = obj.getString("showapi_res_code");
							// A showapi_res_code of 0 means success; any other code shows a
							// timeout toast, and the list is still reset below.
							if (Integer.parseInt(ret) == 0) {

								// Restarts the 15-minute timer that setUserVisibleHint checks.
								SharedPreferencesUtil.saveLong(mContext, openID, openID, now);

								JSONObject object = obj.getJSONObject("showapi_res_body");
								JSONObject object2 = object.getJSONObject("pagebean");

								tatalpage = object2.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
								// arg1 is treated as the page number: page 1 replaces the list,
								// and later pages are appended to it.
								if (msg.arg1 == 1) {
									msgs.clear();
								}
								JSONArray array = object2.getJSONArray("contentlist");

								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
									// contentImg is optional. The other fields are required, and a
									// missing one throws JSONException, which leads to the catch.
									if (item.has("contentImg")) {
										msgItem.setImgUrl(item.getString("contentImg"));
									}
									msgItem.setId(item.getString("id"));
									msgItem.setUrl(item.getString("url"));
									msgItem.setDate(item.getString("date"));
									msgItem.setTag(item.getString("userName"));
									msgs.add(msgItem);
								}

								// Only a pull-to-refresh drops old cached rows, so a refresh does
								// not leave stale entries next to the new page.
								if (flag == 2) {
									DBService.deletehuancunCustomGZHMsg(mContext, openID);// 刷新时清空缓存数据
																							// 第一页数据
								}
								// Saves the whole in-memory list, not just the page that arrived.
								DBService.saveCustomGZHMsg(mContext, openID, msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
							} else {
								Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
							}
						}
					}

					// These lines run after every reply, including an empty one or an error code,
					// so the refresh header and load-more footer are always reset. After a
					// JSONException the catch resets them.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The formatted time is shown in the header now and stored for the next
					// refresh header.
					String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(new Date());
					mListView.setRefreshTime(time);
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
			}
		}
	}

	/**
	 * The first back press, or one more than 2000 ms after the last, shows a toast and records its
	 * time. A second press within 2000 ms exits. For example, presses 1500 ms apart exit the app,
	 * while presses 2500 ms apart show the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {

			if ((System.currentTimeMillis() - exitTime) > 2000) {

				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The image cache on storage is cleared only when AUTOCLEARCACHE is 1.
				if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				System.exit(0);// 退出程序，释放缓存
			}
			// Returns true so the back press is consumed.
			return true;
		}

		// Other keys are not handled here.
		return false;
	}

}
