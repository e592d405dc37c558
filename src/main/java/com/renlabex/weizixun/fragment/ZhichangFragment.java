/*
 * Shows a paged list of news rows in a pull-to-refresh list, backed by a local database cache and
 * a remote fetch. When the tab becomes visible, it shows the cached rows and then asks for page 1
 * in any of three cases: no fetch has succeeded yet, the last success was 15 or more minutes ago,
 * or the cache is empty. Pull-to-refresh asks for page 1, and load-more asks for the page after
 * the stored page counter. MyHandler parses each reply, merges the rows into the shared list,
 * writes them to the database and stores the page, total and refresh time. The adapter, list view,
 * dialog, context, list and flags are static, so the handler reaches them directly, and initView
 * must run before any reply or visibility callback uses them.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhichangFragment extends Fragment implements AdapterView.OnItemClickListener,
		XListView.IXListViewListener {
	public static final int SET_NEWSLIST = 0;
	/**
	 * Next page to request; reset to 1 on view creation and on refresh, while load-more derives it
	 * from the stored OPENIDPAGE.
	 */
	private int page = 1;
	private static FragmentAdapter adapter;
	private static Context mContext;
	private View newslayout;
	private static LoadingDialog mDialog;

	/**
	 * Start time of the latest visibility fetch or refresh; the handler stores it as the
	 * last-success time only when the reply code is 0.
	 */
	private static long now;

	/**
	 * Acts only on RESULT_GETNEWS_SUCCESS messages, where obj carries the reply text and arg1 is
	 * used as the page number the reply answers.
	 */
	public static class MyHandler extends Handler {
		WeakReference<ZhichangFragment> mFragment;

		public MyHandler(ZhichangFragment fragment) {
			mFragment = new WeakReference<ZhichangFragment>(fragment);
		}

		@SuppressWarnings("unused")
		@Override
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
					} else if (!"".equals(res)) {
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						// A code of 0 counts as success; any other code shows the timeout toast
						// and leaves the stored page, total and rows unchanged.
						if (Integer.parseInt(ret) == 0) {
							// This time stamp is what setUserVisibleHint reads for its 15-minute
							// rule.
							SharedPreferencesUtil.saveLong(mContext, openID,
									openID, now);
							JSONObject object2 = obj.getJSONObject(
									"showapi_res_body").getJSONObject(
									"pagebean");
							// Stored as OPENIDTOTALPAGE so onLoadMore can stop at the last page.
							tatalpage = object2.getInt("allPages");

							SharedPreferencesUtil.saveInteger(mContext,
									"OPENIDTOTALPAGE", openID, tatalpage);

							// Page 1 replaces the list, while later pages append to it.
							if (msg.arg1 == 1) {
								msgs.clear();
							}
							JSONArray array = object2.getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								// Every field except contentImg is required. A missing key throws
								// JSONException, which ends the loop; the catch then shows the
								// cached rows and makes the stop calls.
								JSONObject item = array.getJSONObject(i);
								GzhMsgItem msgItem = new GzhMsgItem();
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
							// Only onRefresh sets flag to 2, so a pull-to-refresh drops the cached
							// rows before saving. Visibility and load-more fetches set 1 and save
							// without deleting.
							if (flag == 2) {
								DBService.deletehuancunCustomGZHMsg(mContext,
										openID);
							}
							// Saves the whole in-memory list, including rows from earlier pages.
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID,
									msg.arg1);
						} else {
							Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT)
									.show();
						}

					}

					// Runs after both success and error-code replies, so the dialog is hidden and
					// the loading header and footer always end.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The formatted time is both shown in the header and stored as REFRESHTIME,
					// which later refreshes show before their own reply arrives.
					SimpleDateFormat sdf = new java.text.SimpleDateFormat(
							"yyyy年MM月dd日 HH时mm分ss秒");
					String time = sdf.format(new java.util.Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME",
							openID, time);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT)
							.show();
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

	};

	private static XListView mListView;
	private String title;
	/**
	 * Set to 1 by visibility and load-more fetches and 2 by pull-to-refresh; the handler reads it
	 * to decide whether to clear the cache.
	 */
	private static int flag = 0;
	/**
	 * One list shared by the adapter, the handler and the database reads. Database reads replace
	 * the list object, so each is followed by setQueryRes to keep the adapter pointing at it.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static int tatalpage;
	/**
	 * Key for both preference entries and database rows; set in onCreate before any read.
	 */
	private static String openID;
	Activity activity;
	ImageView detail_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "zhichangren-653fds-vwqre3-75dsf-sdre3r3";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The view may not exist yet when visibility changes, and without it the adapter and list
		// view are not ready.
		if (newslayout != null && isVisibleToUser) {
			// Offline, only the cache is shown and no request is made.
			if (!Utils.isConnect(mContext)) {

				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			} else {

				displayLocalData();
				now = System.currentTimeMillis();
				System.out.println("now============" + now);
				// minutes elapsed since the last successful fetch
				long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
				// Converts the gap to whole minutes. For example, elapsed = 3,723,000 ms gives day 0,
				// hour 1, min 2, so timevalve is 62.
				long day = elapsed / (24 * 60 * 60 * 1000);
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);
				long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
				long timevalve=day*24*60+hour*60+min;
				System.out.println("时间差===============" + timevalve);
				// A stored time of 0 means no fetch has ever succeeded. For example, a gap of 14
				// minutes skips the fetch unless the cache is empty.
				if (SharedPreferencesUtil.getLong(mContext, openID, openID)==0||timevalve >= 15) {
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					// Puts the header into its refreshing state by hand, so the spinner shows as
					// if the user had pulled.
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(
							mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					// Pages hold 14 rows. The same size is used by refresh and load-more.
					HttpInterface.getNewsMsg(mContext, String.valueOf(page),
							String.valueOf(14), new MyHandler(this));
				} else {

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
								String.valueOf(14), new MyHandler(this));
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
		// The application context goes into a static field, so the handler can use it without a
		// fragment instance.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		// A total of 0 lets load-more keep paging until a reply sets the real total.
		tatalpage=0;
		return newslayout;
	}

	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);

		adapter = new FragmentAdapter(mContext, msgs);

		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// Empties the shared list so a new view starts blank until onStart or a visibility change
		// loads cached rows.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Any failure while opening the row is caught and only printed, so a tap that fails
			// does nothing visible.
			GzhMsgItem item = (GzhMsgItem) (parent.getAdapter())
					.getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());

			// Matches by title, so every row sharing this title gets status 1 in memory, mirroring
			// the database update made by id.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			// The detail screen receives a fixed title plus this row's url, image and headline.
			it.putExtra("title", "职场人");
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
		// Reloads the cache on every start. mContext is already set, because onCreateView runs
		// before onStart.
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
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
					"REFRESHTIME", openID));
			// Resets the page in memory, and OPENIDPAGE once page 1 is stored, so the next load-more
			// continues from page 2.
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(14), new MyHandler(this));
			// flag and now are set after the request call; the handler reads them when it
			// processes the reply message.
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {

		// A stored page of 0 means nothing is stored, so it is treated as page 1 and the next
		// request asks for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// Example: stored page 3 and total 5 request page 4, while stored page 5 and total 5 stop
		// loading.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Stops once the stored page reaches the known total. A total of 0 means it is not
		// yet known, so paging continues.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)
				&& SharedPreferencesUtil.getInteger(mContext,
						"OPENIDTOTALPAGE", openID) != 0) {

			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(14), new MyHandler(this));
			// flag 1 makes the handler append these rows and save them without deleting the cache.
			flag = 1;
		}
	}

	private long exitTime = 0;

	/**
	 * Fragment has no key callback of its own, so this runs only when a caller passes key events
	 * to it. A first back press shows a toast, and a second one within 2000 ms exits. For example,
	 * presses 1500 ms apart exit, while presses 2500 ms apart only show the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();

			} else {
				// When the stored setting equals 1, the image cache on external storage is cleared
				// before the app exits.
				if (SharedPreferencesUtil.getInteger(mContext,
						"AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				ZhichangFragment.this.getActivity().finish();
				System.exit(0);
			}
			return true;

		}
		return result;
	}
}
