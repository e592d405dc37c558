/*
 * Shows a pull-to-refresh list of news items for one fixed account key, filled from a local
 * database and from paged network requests. When the tab becomes visible and the device is online,
 * it shows cached rows first. It then requests page 1 if no fetch time is stored, 15 or more
 * minutes have passed, or the cache is empty. Pull-to-refresh and load-more also send requests
 * with a MyHandler, which parses the JSON reply, fills the list, saves rows to the database and
 * records the fetch time, page counters and refresh label in shared preferences. The list,
 * adapter, context, dialog and flag are static, so the static handler class reads and writes them
 * directly.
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

public class ChaorenFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	public static final int SET_NEWSLIST = 0;
	private View newslayout;
	private static XListView mListView;
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static Context mContext;
	private static FragmentAdapter adapter;
	private static String openID;
	private String title; 
	/**
	 * Value 1 is set for the automatic first load and for load-more, and 2 for pull-to-refresh;
	 * the handler deletes cached rows before saving only when it is 2.
	 */
	private static int flag = 0; //记录list滑动刷新状态
	private static LoadingDialog mDialog ;
	/**
	 * Filled from the reply's allPages; onLoadMore reads the saved preference copy instead of this
	 * field.
	 */
	private static int tatalpage;  //记录保存总页数
	private int page = 1;
	/**
	 * Time the latest request began; the handler stores this rather than the reply time, so the
	 * 15-minute check counts from the request's start.
	 */
	private static long now;
	ImageView detail_loading;
	
	private long exitTime = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same fixed key is passed as both arguments to the preference helpers and as the
		// database key for the cached rows.
		openID = "32df-7jnm-cxa2-4fvh-83dmtwds";
	}
	
	Activity activity;
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}
	
	public  void setUserVisibleHint(boolean isVisibleToUser) {   
		 super.setUserVisibleHint(isVisibleToUser);
		 // The view is null until onCreateView runs, so visibility hints that arrive earlier are
		 // ignored.
		 if(newslayout != null && isVisibleToUser){  
				// Offline, only cached rows are shown and no request is sent.
				if(!Utils.isConnect(mContext)){
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					
				}else{
					displayLocalData();
					
					now = System.currentTimeMillis();
					System.out.println("now============"+now);
					
					long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
					
					// The stored time is the last successful fetch, saved by the handler. This
					// turns the gap into whole minutes. For example, elapsed = 3,720,000 ms gives day
					// 0, hour 1, min 2, so timevalve is 62.
					long day = elapsed / (24 * 60 * 60 * 1000);
					long hour = (elapsed / (60 * 60 * 1000) - day * 24);
					long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
					long timevalve = day * 24 * 60  + hour * 60 + min;
					System.out.println("时间差==============="+timevalve);
					// A stored time of 0 means no successful fetch yet. With timevalve 14 and a
					// non-empty cache, neither branch runs and only cached rows show.
					if(SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || timevalve >= 15 ){
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						// Forces the header into its refreshing state so the automatic request
						// shows the same indicator as a pull; the handler's stopRefresh ends it.
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(10), new MyHandler(this));
					}else if(msgs.size() == 0){
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(10), new MyHandler(this));
					}
				}
		 }
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// mContext is set only here, so setUserVisibleHint and onStart depend on this view having
		// been created.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page=1;
		tatalpage = 0;
		return newslayout;
	}
	
	private void initView(){
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView)newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// Emptied after the adapter is attached, so the list starts blank until onStart loads the
		// cache.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		try {
			GzhMsgItem item = (GzhMsgItem)parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// The database is updated by id, but in memory every item with the same title is
			// marked read.
			for(int i=0;i<msgs.size();i++){
				if(item.getTitle().equals(msgs.get(i).getTitle())){
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "潮人帮");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**从本地数据库加载消息并刷新列表**/
	private void displayLocalData(){
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		super.onPause();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void onStart() {
		// Runs each time the fragment starts, replacing msgs with a fresh list from the database
		// before the adapter is told to redraw.
		msgs =  DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}
	

	
	
	/**
	 * Treats msg.arg1 as the page number of the reply: page 1 clears the list, and the value is
	 * saved as the last stored page.
	 */
	public static class MyHandler extends Handler {
		WeakReference<ChaorenFragment> mFragment;
 
		public MyHandler(ChaorenFragment fragment) {
			mFragment = new WeakReference<ChaorenFragment>(fragment);
		}
 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS: {
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------"+res);
					if(res == null){
						if(mDialog != null && mDialog.isShowing()){
							mDialog.dismiss();
						}
					}else{
							if(!"".equals(res)){
								JSONObject obj = new JSONObject(res);
								String ret = obj.getString("showapi_res_code");
								// Code 0 means success; any other code shows a timeout toast, but
								// the refresh and load indicators are still stopped below.
								if(Integer.parseInt(ret) == 0){
									
									SharedPreferencesUtil.saveLong(mContext, openID, openID,now);
									
									JSONObject object = obj.getJSONObject("showapi_res_body");
									JSONObject object2 = object.getJSONObject("pagebean");
									
									tatalpage = object2.getInt("allPages");
									SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
									// Page 1 replaces the list; later pages are appended to what
									// is already shown.
									if(msg.arg1 == 1){
										msgs.clear();
									}
									JSONArray array = object2.getJSONArray("contentlist");
									for(int i=0;i<array.length();i++){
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
									// After a pull-to-refresh the old cached rows are deleted
									// first; in every case the whole in-memory list is then saved.
									if(flag == 2){
										DBService.deletehuancunCustomGZHMsg(mContext, openID);
									}
									DBService.saveCustomGZHMsg(mContext, openID, msgs);
									// The page counter moves only once its page is stored.
									SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
									
								}else{
									Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
								}
						}
					}
					// Reached on success and on a non-zero result code alike, so the loading state
					// always ends here unless JSON parsing throws.
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();	
					
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// The label is stored so the next visit can show it in the header before its
					// own request returns.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
					String time = sdf.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);
				
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				break;
			}
			default:
				break;
			}
		}
	}

	public void onRefresh() {
		// Offline, the header is closed at once and the list is left as it was.
		if(!Utils.isConnect(mContext)){
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		}else{
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			// A refresh always restarts at page 1, so the handler clears the list when the reply
			// arrives.
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(10), new MyHandler(this));
			flag = 2;
			now = System.currentTimeMillis();
		}
		
	}

	public void onLoadMore() {
		// With no stored page, page 1 counts as loaded, so the first load-more asks for page 2.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0){
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// For example, stored page 2 and total 3 request page 3; stored page 3 and total 3 stop
		// with no request.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) +1;
		// Paging stops once the stored page reaches the total. A total of 0 (never
		// fetched) never stops it.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)  
				&&SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0){
			mListView.stopLoadMore();
		}else{
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(10), new MyHandler(this));
			flag = 1;
		}
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rlt = false;
		
		// A second back press within 2000 ms exits: presses at 0 ms and 1500 ms close the app,
		// while presses at 0 ms and 2500 ms only show the toast again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000){
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}else{
				if(SharedPreferencesUtil.getInteger(mContext,"AUTOCLEARCACHE", "autoclearcache") == 1){//程序关闭自动清理缓存 1为清理
					BitmapCache bitmapCache=new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				System.exit(0);
			}
			// Any back key-down is reported as handled, whether it shows the toast or exits.
			rlt = true;  
		}
		return rlt;
	}
}
