/*
 * Lists paged news items for one fixed key held in openID. It shows rows cached by DBService
 * first, then asks HttpInterface for pages whose replies reach MyHandler. The list, adapter,
 * context, dialog, fetch time and flag are static, so the static MyHandler works on them directly
 * and every instance of this class shares them. Becoming visible, pull-to-refresh and load-more
 * each start a fetch. The handler parses the JSON reply into msgs, stores it through DBService and
 * saves per-key values (last fetch time, page, total pages, refresh text) in
 * SharedPreferencesUtil. onCreateView must run before setUserVisibleHint or onStart touch the
 * adapter and list view.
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

public class XingzuoFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	public static final int SET_NEWSLIST=0;
	private String title;
	private static Context mContext;
	private static XListView mListView;
	private static FragmentAdapter adapter;
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private View newslayout;
	/**
	 * Total page count from the last successful reply, also saved under OPENIDTOTALPAGE, where
	 * onLoadMore reads it.
	 */
	private static int tatalpage;
	private int page=1;
	/**
	 * Set when a fetch is started; the handler saves it as the last fetch time only when the reply
	 * code is 0.
	 */
	private static long now;
	private static LoadingDialog mDialog;
	private static String openID;
	/**
	 * 1 for fetches from visibility or load-more, 2 for pull-to-refresh; only 2 makes the handler
	 * delete the cached rows for openID before saving.
	 */
	private static int flag = 0;
	Activity activity;
	ImageView detail_loading;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// openID is the key for the DBService rows and for every SharedPreferences entry this
		// class reads or writes.
		openID = "xingzuokong-232wes-vwqds-45tewd-ty754";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A null newslayout means onCreateView has not run yet, so adapter and mListView do not
		// exist; the hint is then ignored.
		if (newslayout != null && isVisibleToUser) {
				if (!Utils.isConnect(mContext)) {
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
				} else {
					// Online, the cached rows are shown at once while the code decides whether a
					// fetch is due.
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============"+now);
					long elapsed=now - SharedPreferencesUtil.getLong(mContext, openID, openID);
					long day=elapsed/(24*60*60*1000);
					long hour=(elapsed/(60*60*1000)-day*24);
					long min=((elapsed/(60*1000))-day*24*60-hour*60);
					long timevalve=day*24*60+hour*60+min;
					System.out.println("时间差==============="+timevalve);
					// The saved time is 0 on first run. Otherwise the day, hour and minute parts
					// add back up to whole minutes elapsed; for example, elapsed = 1,000,000 ms gives 0
					// days, 0 hours and 16 minutes, so timevalve is 16 and a refresh starts.
					if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0
							|| timevalve>=15) {
						// 首次或距上次刷新已满15分钟时刷新
						
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							// Setting mPullRefreshing and the header state by hand shows the
							// refreshing header as if the user had pulled.
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
									"REFRESHTIME", openID));
							mListView.resetHeaderHeight();
							flag = 1;
							// A reply whose arg1 is 1 clears msgs before adding items, so this
							// fetch replaces the list.
							page = 1;
							HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(18),new MyHandler(XingzuoFragment.this));
						
					}else if (msgs.size() == 0) {
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
								"REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(18),new MyHandler(XingzuoFragment.this));
					
					}
				}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout,
				null);
		// The application context is kept statically so the handler and later callbacks do not
		// hold the activity.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		// Paging restarts whenever the view is rebuilt.
		page=1;
		tatalpage=0;
		return newslayout;
	}

	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		// The adapter starts on the current msgs; since msgs is later reassigned, every update
		// passes the new list through setQueryRes.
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
			// Reading through parent.getAdapter() lets the list view's own adapter map the
			// position.
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter()
					.getItem(position); // 根据0-n的索引值获得ListView中的值
			DBService.setCustomGZHMsgStatus(mContext, item.getId()); // 置为已读
			// Matching is by title, so every loaded item with the same title is marked read.
			for (int i = 0; i < msgs.size(); i++) { // 更新内存中msgs集合中的读取状态属性
				if (item.getTitle().equals(msgs.get(i).getTitle()))
					msgs.get(i).setStatus(1);
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "星座控");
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
		// Each start reloads the cached rows; this needs the adapter made in onCreateView, which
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
	 * Static, so it holds no implicit reference to a fragment; it acts on the static fields.
	 */
	public static class MyHandler extends Handler {
		WeakReference<XingzuoFragment> mFragment;

		public MyHandler(XingzuoFragment fragment) {
			mFragment = new WeakReference<XingzuoFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only this code is handled; any other message does nothing.
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------"+res);
					if (res == null) {
						if (mDialog!=null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else {
						// An empty reply skips parsing but still ends the loading state below.
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);
							String ret=obj.getString("showapi_res_code");
							// Only code 0 counts as success; any other value shows the timeout
							// toast.
							if(Integer.parseInt(ret)==0){
								SharedPreferencesUtil.saveLong(mContext,
										openID, openID, now);
								JSONObject pagebean=obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
								tatalpage=pagebean.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE",openID, tatalpage);
								// arg1 is treated as the page fetched; page 1 replaces the list,
								// later pages are appended.
								if(msg.arg1==1){
									msgs.clear();
								}
								JSONArray array=pagebean.getJSONArray("contentlist");
								for (int i = 0; i < array.length(); i++) {
									JSONObject item=array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
									// contentImg is optional. Every other field is read with
									// getString, so a missing one throws JSONException, and the
									// catch shows the cached rows instead.
									if(item.has("contentImg"))msgItem.setImgUrl(item.getString("contentImg"));
									msgItem.setId(item.getString("id"));
									msgItem.setUrl(item.getString("url"));
									msgItem.setDate(item.getString("date"));
									msgItem.setTag(item.getString("userName"));
									msgs.add(msgItem);
								}
								if (flag == 2) {
									// 只删除公众号对应的数据
									DBService.deletehuancunCustomGZHMsg(
											mContext, openID);
								}
								// The whole msgs list is saved, including earlier pages when a
								// later page was appended.
								DBService.saveCustomGZHMsg(mContext, openID,
										msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
							}else{
								
								Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
							}
							
							
						}
					}
					// Runs after an empty reply, a success and a nonzero code alike, so the
					// spinner and header always stop.
					if (mDialog!=null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The formatted time is shown now and saved under REFRESHTIME for the next
					// header shown.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"yyyy年MM月dd日 HH时mm分ss秒");
					String time = simpleDateFormat.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME",
							openID, time);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if (mDialog!=null && mDialog.isShowing()) {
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
		// Offline, the pull is cancelled at once and no request is made.
		if(!Utils.isConnect(mContext)){
			Toast.makeText(mContext, R.string.network_error,
					Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		}else{
		mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
				"REFRESHTIME", openID));
		page=1;
		// Pull-to-refresh always asks for page 1, 18 items; flag 2 makes the handler clear the
		// cached rows before storing the fresh page.
		HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(18), new MyHandler(XingzuoFragment.this));
		flag = 2;
		now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// A stored page of 0 means no page was recorded yet, so it is treated as 1 and the first
		// load-more asks for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}

		// For example, a stored page of 3 with a total of 5 requests page 4; a stored page of 5
		// with a total of 5 stops.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Loading stops once the stored page reaches the total. A total of 0 means it is not
		// known yet, so loading goes on.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)&&SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(18),new MyHandler(XingzuoFragment.this));
			flag = 1;
		}

	}

	private long exitTime = 0;
	/**
	 * Fragment has no key callback, so this runs only if the hosting activity passes key events to
	 * it. A second back press within 2000 ms of the first exits; for example, presses 1500 ms
	 * apart exit, 2500 ms apart only show the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(),
						R.string.exist_again, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				if (SharedPreferencesUtil.getInteger(mContext,
						"AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				// After finishing the activity, System.exit ends the whole process.
				System.exit(0);
			}
			return true;
		}
		return false;
	}
	
	
	
}
