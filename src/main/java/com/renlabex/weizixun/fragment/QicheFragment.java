/*
 * Shows a paged news list in a pull-to-refresh list view, backed by a local database cache and
 * shared preferences. Cached rows are shown first, from onStart and from setUserVisibleHint. A
 * network fetch runs when the page becomes visible and the cache is empty, has no stored timestamp
 * or is at least 15 minutes old, and also on pull refresh and load more. Each fetch hands its
 * reply to the static MyHandler, which parses the JSON, replaces or appends rows, writes them to
 * the database and stores the page counter, total pages and refresh time. The handler reaches the
 * list, adapter, dialog and context through static fields set in onCreate and onCreateView.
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

public class QicheFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
    /**
     * Application context set in onCreateView; static so MyHandler can use it without going
     * through a fragment instance.
     */
    private static Context mContext;
	public static final int SET_NEWSLIST = 0;
	private View newslayout;;
	private static LoadingDialog mDialog;
	private static XListView mListView;
	private static FragmentAdapter adapter;
	private int page = 1;
	private long exitTime = 0;
	/**
	 * Rows shown by the adapter, static and shared by every instance and by the handler. Several
	 * methods swap in a fresh list from the database, so each one passes the new list to the
	 * adapter again.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	/**
	 * Key for this list's preferences and cached database rows.
	 */
	private static String openID;
	private static int tatalpage = 0;
	/**
	 * 2 marks a pull refresh, which makes the handler delete the cached rows before saving; 1
	 * marks the first visible load and load more.
	 */
	private static int flag = 0;
	/**
	 * Start time of the current fetch; it is stored as the last refresh time only when the reply
	 * succeeds.
	 */
	private static long now;
	ImageView  detail_loading;
	private String title;
	Activity activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "fg43-6h58-1w86-d3975d-12467fdsf";
	}
	
	@Override
	public void onAttach(Activity activities) {
		this.activity = activities;
		super.onAttach(activities);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// newslayout stays null until onCreateView runs, and a pager can call this earlier, before
		// the list and adapter exist.
		if (newslayout != null && isVisibleToUser) {
				// Offline, only cached rows are shown and no request is made.
				if (!Utils.isConnect(mContext)) {
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
				} else {
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============"+now);
					// minutes elapsed since the last successful refresh
					long elapsed = now-SharedPreferencesUtil.getLong(mContext,openID, openID);
					long day = elapsed/ (60 * 60 * 1000 * 24);
					long hour = elapsed/ (60 * 60 * 1000) - day * 24;
					long min = elapsed/ (60 * 1000) - day * 24 * 60 - hour * 60;
					// Adds the parts back up to whole minutes: 1 day, 2 hours and 5 minutes gives
					// 1440 + 120 + 5 = 1565, and 20 minutes gives 20, which passes the 15-minute
					// check below.
					long timevalve = day * 24 * 60 + hour * 60 + min ;
					System.out.println("时间差==============="+timevalve);
					// A stored time of 0 means no fetch has succeeded yet.
					if (SharedPreferencesUtil.getLong(mContext,openID, openID) == 0 || timevalve >= 15 || msgs.size() == 0) {
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						// Puts the header into its refreshing state by hand, as if the user had
						// pulled, so the spinner shows while the request runs.
						mListView.mPullRefreshing= true; 
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						// Starts again from page 1, asking for eight items per page.
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page) , String.valueOf(8),
								new MyHandler(QicheFragment.this));
					}
				}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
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
		adapter = new FragmentAdapter(mContext,msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// The list starts empty; onStart then loads the cached rows into the adapter.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// Every row with the same title is marked read, not just the tapped one, so duplicate
			// rows change together.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
 			it.putExtra("url",item.getUrl());
 			it.putExtra("title", "汽车迷");
 			it.putExtra("imgurl", item.getImgUrl());
 			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext,JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs each fetch reply on the thread that created it and updates the shared static list,
	 * adapter and preferences.
	 */
	public static class MyHandler extends Handler {
		WeakReference<QicheFragment> mFragment;

		public MyHandler(QicheFragment fragment) {
			mFragment = new WeakReference<QicheFragment>(fragment);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------"+res);
					if (res == null) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else if (!"".equals(res)) {
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						// 0 is the only success code; any other value shows a timeout toast and
						// leaves the list unchanged.
						if (Integer.parseInt(ret) == 0) {
							// Stores this fetch's start time, which setUserVisibleHint compares
							// with the 15-minute limit.
							SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
							JSONObject object2 = obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
							tatalpage = object2.getInt("allPages");
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
							// arg1 is read as the page of this reply: page 1 replaces the list and
							// later pages append to it.
							if (msg.arg1 == 1) {
								msgs.clear();
							}
							JSONArray array = object2.getJSONArray("contentlist");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								GzhMsgItem msgItem = new GzhMsgItem();
								msgItem.setTitle(item.getString("title"));
								// The image is optional, but a missing title, id, url, date or
								// userName throws and goes to the catch block.
								if (item.has("contentImg")) {
									msgItem.setImgUrl(item.getString("contentImg"));
								}
								msgItem.setId(item.getString("id"));
								msgItem.setUrl(item.getString("url"));
								msgItem.setDate(item.getString("date"));
								msgItem.setTag(item.getString("userName"));
								msgs.add(msgItem);
							}
							// A pull refresh replaces the cache, so the old rows are deleted
							// before the new list is saved.
							if (flag == 2) {
								DBService.deletehuancunCustomGZHMsg(mContext , openID);
							}
							// Saves the whole list in memory, not only the rows from this reply.
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
						}else {
							Toast.makeText(mContext,R.string.error_timeout, Toast.LENGTH_SHORT).show();
						}
					}
					// Reached after success, a non-zero code or an empty reply, so the list leaves
					// its loading state in each of these cases.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The formatted time is also stored, so later refreshes can show it in the
					// header before their reply arrives.
					String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext,R.string.error_timeout, Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				default:
					break;
			}
			
		}
	}

	@Override
	public void onRefresh() {
		// Offline, the pull ends at once without a request.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
			return;
		}
		mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
		page = 1;
		HttpInterface.getNewsMsg(mContext, String.valueOf(page) , String.valueOf(8),
				new MyHandler(this));
		flag = 2;
		now = System.currentTimeMillis();
	}

	@Override
	public void onLoadMore() {
		// A stored page of 0 means nothing has been loaded, so it is treated as page 1 and the
		// next request is for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// With a stored page of 3 and a total of 5, page 4 is requested; with a stored page of 5,
		// the check below stops loading.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Stop once the stored page reaches the known total. A total of 0 means it is not
		// known yet and never stops loading.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) && SharedPreferencesUtil.getInteger(mContext,"OPENIDTOTALPAGE", openID) != 0) {
			mListView.stopLoadMore();
			return ;
		}
		HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(8),new MyHandler(this));
		flag = 1;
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
		// Reloads the cached rows each time the fragment starts, replacing whatever the list held.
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
	 * Handles back: a first press shows a toast, and a second press within 2000 ms ends the
	 * process. It returns true when it has used the key.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
			if((System.currentTimeMillis()-exitTime) > 2000){
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();                                
                exitTime = System.currentTimeMillis();
	    	}else {
	    		// A stored setting of 1 clears the bitmap cache on the SD card before exiting.
	    		if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
	    		getActivity().finish();
	    		System.exit(0);
	    	}
	    	return true;
	    }
    	return false;
	}
}
