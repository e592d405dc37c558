/*
 * Shows a paged news list in a pull-to-refresh list view, backed by a local database cache and by
 * network requests. When the page becomes visible it shows the cached rows first. It then asks for
 * page 1 when the last successful load is unknown or at least 15 minutes old, or when the cache is
 * empty. Replies from first loads, pull refreshes and load-more requests all reach MyHandler,
 * which parses the JSON and fills the shared list. The handler then saves that list to the
 * database and records the total pages, last page, load time and refresh text in shared
 * preferences. The fragment and the static handler share state through static fields, so
 * onCreateView must have built the adapter and list view before any load or reply arrives.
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
 * Serves as the list's item-click listener and as its refresh and load-more listener.
 */
public class LamaFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	public static final int SET_NEWSLIST = 0;
	Activity activity;
	private View newslayout;
	/**
	 * These fields are static so the static MyHandler can reach the adapter, list, dialog and
	 * context without a fragment reference.
	 */
	private static FragmentAdapter adapter;
	private static XListView mListView;
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static Context mContext;
	/**
	 * Page number of the next request; a refresh or a first load sets it back to 1.
	 */
	private int page = 1;
	private static int tatalpage = 0;
	/**
	 * Time of the last back press, used for the two-press exit.
	 */
	private long exitTime = 0;
	private static LoadingDialog mDialog;
	/**
	 * Marks the kind of request in flight: 1 for a first load or load-more, 2 for a pull refresh,
	 * which makes the handler delete the cache before saving.
	 */
	private static int flag = 0;
	/**
	 * Start time of the current request; the handler stores it as the last success time when the
	 * reply code is 0.
	 */
	private static long now = 0;
	private static String openID;
	private String title;
	ImageView detail_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fixed value keys every preference and database call here, both as the preference
		// name and as the key.
		openID = "rtyui-cdsaq-54dew-76i8jm-cvbnme";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before onCreateView the view is null, so a visibility change that comes earlier does
		// nothing.
		if (newslayout != null) {
			if (isVisibleToUser) {
				// With no connection, only the cached rows are shown.
				if (!Utils.isConnect(mContext)) {
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
				} else {
					// Cached rows appear first so the list is not blank while the request runs.
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============" + now);
					// The check below treats a stored 0 as never loaded, in which case the request
					// is always sent.
					long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
					long day = elapsed / (24 * 60 * 60 * 1000);
					long hour = (elapsed / (60 * 60 * 1000) - day * 24);
					long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);

					// Whole minutes since the last successful load. For elapsed = 3,723,000 ms, day =
					// 0, hour = 1, min = 62 - 60 = 2, so timevalve = 62.
					long timevalve = day * 24 * 60 + hour * 60 + min;
					System.out.println("时间差===============" + timevalve);
					// 距上次刷新不足15分钟时，仅在本地缓存为空时才请求网络
					if (SharedPreferencesUtil.getLong(mContext, openID, openID) != 0 && timevalve < 15) {
						// Within the 15-minute window the network is used only when the cache has
						// no rows.
						if (msgs.size() == 0) {
							// Puts the header into its refreshing state in code, so the spinner
							// shows as if the user had pulled.
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
							mListView.resetHeaderHeight();
							// Flag 1 keeps the cached rows; only a pull refresh deletes them.
							flag = 1;
							page = 1;
							// Asks for page 1 with 11 items per page.
							HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(11),
							        new MyHandler(this));
						}
					} else {
						// Reached when there has been no successful load yet or the last one is 15
						// or more minutes old.
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(11), new MyHandler(this));
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// The application context is kept in a static field and is used by every database,
		// preference and toast call, including those in the handler.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	// 初始化view
	private void initView() {
		// Binds the adapter to the shared static list and registers this fragment for clicks,
		// refresh and load-more.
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
			// Marks the item as read in the database.
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// Also marks the in-memory rows by title, so every row with the same title shows as
			// read without a reload.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "辣妈帮");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示本地缓存
	private void displayLocalData() {
		// Points the static list at a new list read from the database, and the handler later
		// appends to that list.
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
		// Reloads the cache before super.onStart; the adapter already exists because onCreateView
		// runs before onStart.
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Holds the fragment only weakly, but its code works through the static fields, not through
	 * that reference.
	 */
	public static class MyHandler extends Handler {
		WeakReference<LamaFragment> mFragment;

		public MyHandler(LamaFragment fragment) {
			mFragment = new WeakReference<LamaFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the success code is handled; any other code leaves the list's refreshing state
			// as it is.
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
						// Code 0 is success; any other code shows a timeout toast.
						if (Integer.parseInt(ret) == 0) {
							SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
							JSONObject pageBeanObj = obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
							tatalpage = pageBeanObj.getInt("allPages");
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
							// The handler takes arg1 as the page number: page 1 replaces the list,
							// and later pages append to it.
							if (msg.arg1 == 1) {
								msgs.clear();
							}
							JSONArray array = pageBeanObj.getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								GzhMsgItem msgItem = new GzhMsgItem();
								msgItem.setTitle(item.getString("title"));
								// contentImg is optional; a missing title, id, url, date or
								// userName throws JSONException after earlier rows are already
								// added.
								if (item.has("contentImg"))
									msgItem.setImgUrl(item.getString("contentImg"));
								msgItem.setId(item.getString("id"));
								msgItem.setUrl(item.getString("url"));
								msgItem.setDate(item.getString("date"));
								msgItem.setTag(item.getString("userName"));
								msgs.add(msgItem);
							}
							// A pull refresh deletes the cached rows before the whole list is
							// saved again.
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
					// Runs for a success, an error code and an empty reply alike, ending the
					// dialog, the refresh and the load-more.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The formatted time is shown now and stored, so the header shows it on the
					// next refresh.
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
					String time = formatter.format(new Date());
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
			default:
				break;
			}
		}
	}

	@Override
	public void onRefresh() {
		// With no connection, a toast appears and the pull ends at once.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			page = 1;
			// The handler was created on this thread, so its reply is handled only after this
			// method returns, and flag and now are set in time.
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(11), new MyHandler(this));
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// OPENIDPAGE holds the last page loaded. A stored 0 is treated as page 1, so the first
		// load-more asks for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Loading stops once the stored page reaches a known total. For a total of 5 and a
		// stored page of 5 nothing is sent; a total of 0 means unknown and never stops it.
		if ((SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(
		        mContext, "OPENIDTOTALPAGE", openID))
		        && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
			// The last page is already loaded, so only the footer is stopped.
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(11), new MyHandler(this));
			// Flag 1 keeps the cache, so the next page is added to it.
			flag = 1;
		}
	}

	/**
	 * The first back press shows a toast and starts a 2000 ms window, and a second press inside
	 * that window exits.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The image cache on the SD card is cleared only when the auto-clear setting is 1.
				int clearcache = SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache");
				if (clearcache == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				// After finishing the activity, System.exit ends the whole process.
				System.exit(0);
			}
			// Returns true for a back-key down, whether it exits or not, and false for every other
			// key.
			status = true;
		}
		return status;
	}

}
