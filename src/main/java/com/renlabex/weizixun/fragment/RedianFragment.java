/*
 * Shows a pull-to-refresh list of articles. It reads cached rows from the local database first and
 * fetches pages from the network when the last fetch is 15 or more minutes old or the cache is
 * empty. View creation and becoming visible both run that check and start a request with a
 * MyHandler. The handler parses the JSON reply, replaces or extends the shared list, writes it to
 * the database, and records the fetch time, page number and total page count in shared
 * preferences. The list, adapter, flag and timestamps are static, so the handler and every
 * instance of this fragment share one state.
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

public class RedianFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	/**
	 * Static so the static MyHandler can update the displayed list; every instance of this
	 * fragment shares it.
	 */
	private static FragmentAdapter adapter;
	private static XListView mListView;
	public static final int SET_NEWSLIST = 0;
	/**
	 * Page number sent with the next request; set to 1 by create, refresh and the staleness fetch.
	 */
	private int page = 1;
	Activity activity;
	private static int flag = 0; //0表示刚进入，1表示加载数据，2表示刷新
	/**
	 * Total pages from the last successful reply; the handler also stores it under
	 * OPENIDTOTALPAGE, which onLoadMore reads.
	 */
	private static int tatalpage;
	/**
	 * Start time of the current request; the handler saves it as the last fetch time only on a
	 * successful reply, so a failed request keeps the old time and the next check fetches again.
	 */
	private static long now;
	private static Context mContext;
	/**
	 * Backing list for the adapter; database reads replace it and the handler clears or appends to
	 * it.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private View newslayout;
	private String title;
	/**
	 * Passed to every database and preference call to scope this list's cached rows, times and
	 * page counters.
	 */
	private static String openID;
	private static LoadingDialog mDialog;
	ImageView detail_loading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here because onCreateView reads the cache with it.
		openID= "redian-1237ef45-3rsc-432ewds-fseqy5w";
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can run before onCreateView, when the list and adapter do not exist yet, so it
		// waits for the inflated view.
		if(null != newslayout && isVisibleToUser){
			
			// Offline, only the cached rows are shown and no request is sent.
			if(!Utils.isConnect(mContext)){
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			} else {
				displayLocalData();
				now = System.currentTimeMillis();
				// Minutes since the last successful fetch. For example, elapsed = 3,723,000 ms gives
				// day 0, hour 1, min 2, so timevalve = 62.
				long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
				long day = elapsed / (24 * 60 * 60 * 1000);  
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);  
				long min = (elapsed / (60 * 1000) - day * 24 * 60 - hour * 60);
				long timevalve = (day*24*60 + hour*60 + min);
				System.out.println("时间差==============="+timevalve);
				// A stored time of 0 means no fetch has succeeded yet. The header is forced into
				// its refreshing state so the user sees the request running until the handler
				// calls stopRefresh.
				if(SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || timevalve >= 15){
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;  
					mListView.mHeaderView.setVisiableHeight(140); 
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);  
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
				} else if(msgs.size() == 0){
					mListView.setPullLoadEnable(true);  
					mListView.setPullRefreshEnable(true);  
					mListView.mPullRefreshing = true;  
					mListView.mHeaderView.setVisiableHeight(140); 
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);  
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
				}
			}
		}
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment machinery attaches the returned view.
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// The application context is kept statically so the handler can use it without the
		// activity.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		tatalpage = 0;
		return newslayout;
	}
	
	/**
	 * 初始化布局和控件
	 */
	private void initView() {
		// The handler dismisses this dialog whenever it is showing at the end of a reply.
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView)newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		
		// Clears the shared static list so rows from an earlier instance are not shown before the
		// cache is read.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		if(!Utils.isConnect(mContext)){
			msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
			adapter.notifyDataSetChanged();
		} else {
			
			displayLocalData();
			now = System.currentTimeMillis();
			System.out.println("now============"+now);
			// Same staleness rule as setUserVisibleHint; here page still holds its initial value
			// of 1.
			long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
			long day = elapsed / (24 * 60 * 60 * 1000);  
			long hour = (elapsed / (60 * 60 * 1000) - day * 24);  
			long min = (elapsed / (60 * 1000) - day * 24 * 60 - hour * 60);
			long timevalve = (day*24*60 + hour*60 + min);
			System.out.println("时间差==============="+timevalve);
			if(SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || timevalve >= 15){
				mListView.setPullLoadEnable(true);  
				mListView.setPullRefreshEnable(true);  
				mListView.mPullRefreshing = true;  
				mListView.mHeaderView.setVisiableHeight(140); 
				mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);  
				mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
				mListView.resetHeaderHeight();
				HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
				flag = 1;
			} else if(msgs.size() == 0){
				mListView.setPullLoadEnable(true);  
				mListView.setPullRefreshEnable(true);  
				mListView.mPullRefreshing = true;  
				mListView.mHeaderView.setVisiableHeight(140); 
				mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);  
				mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
				mListView.resetHeaderHeight();
				flag = 1;
				HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
			}
		}
	}
	
	/**
	 * Handles replies from HttpInterface.getNewsMsg. It holds the fragment only weakly and updates
	 * the shared static fields.
	 */
	public static class MyHandler extends Handler {
		WeakReference<RedianFragment> mFragment;   
		  
        public MyHandler(RedianFragment fragment) {  
        	mFragment = new WeakReference<RedianFragment>(fragment);  
        }
        
        @Override
		public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	switch (msg.what) {
        	case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res = msg.obj.toString();
					System.out.println("res--------------"+res);
					if(res == null){
						if(mDialog != null && mDialog.isShowing()){
							mDialog.dismiss();
						}
					} else if(!"".equals(res)){
						JSONObject obj = new JSONObject(res);
						String ret = obj.getString("showapi_res_code");
						// A result code of 0 means success; any other code shows the timeout toast
						// and leaves the list unchanged.
						if(Integer.parseInt(ret) == 0){
							
							SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
							
							JSONObject body = obj.getJSONObject("showapi_res_body");
							JSONObject pagebean = body.getJSONObject("pagebean");
							tatalpage = pagebean.getInt("allPages");
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
							// arg1 is treated as the reply's page number: page 1 replaces the list
							// and later pages append to it.
							if(msg.arg1 == 1){
								msgs.clear();
							}
							JSONArray contentlist = pagebean.getJSONArray("contentlist");
							for(int j = 0; j < contentlist.length(); j++){
								JSONObject conList = contentlist.getJSONObject(j);
								GzhMsgItem msgItem = new GzhMsgItem();
								msgItem.setTitle(conList.getString("title"));
								if (conList.has("contentImg")) {
									msgItem.setImgUrl(conList.getString("contentImg"));
								}
								msgItem.setId(conList.getString("id"));
								msgItem.setUrl(conList.getString("url"));
								msgItem.setDate(conList.getString("date"));
								msgItem.setTag(conList.getString("userName"));
								msgs.add(msgItem);
							}
							// On a pull-down refresh the cached rows are deleted first, so the
							// save below leaves only the fresh first page in the database.
							if(flag == 2){
								DBService.deletehuancunCustomGZHMsg(mContext, openID);
							}
							// Saves the entire current list, including rows from earlier pages,
							// not only this reply's rows.
							DBService.saveCustomGZHMsg(mContext, openID, msgs);
							// The page counter moves only once its page is stored.
							SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
						} else {
							Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
						}
					}
					
					// Reached after success, after a nonzero result code and after an empty reply,
					// so the header and footer stop loading in every case without an exception.
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();  
					mListView.stopLoadMore(); 
					// The refresh time is stamped and stored for every reply that parses, even one
					// carrying an error code.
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
					if(mDialog != null && mDialog.isShowing()){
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// Marks the item read in the database and in the in-memory list; the list match is by
			// title, so every row with that title is marked.
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for(int i = 0; i < msgs.size(); i++){
				if(item.getTitle().equals(msgs.get(i).getTitle())){
					msgs.get(i).setStatus(1);
				}
			}
			// Opens the detail screen with the item's link, image and title.
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "热点");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示本地缓存的数据
	 */
	private void displayLocalData(){
		// Hands the freshly read list to the adapter so the handler's later changes to msgs reach
		// the screen.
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
		// Rebuilds the list from the database on every start.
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
		// Offline, the refresh is cancelled with a toast and no request is sent.
		if(!Utils.isConnect(mContext)){
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
			// flag 2 makes the handler delete the cached rows before saving; now becomes the fetch
			// time stored on success.
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// OPENIDPAGE holds the last page loaded, and 0 is treated as 1.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0){
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		// For example, a stored page of 2 requests page 3, and the handler stores 3 only after
		// that page succeeds.
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// A total of 0 means unknown and never blocks. With a total of 3, loading stops once the
		// stored page reaches 3.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0){
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(0), new MyHandler(RedianFragment.this));
			flag = 1;
		}
	}
	
	/**
	 * Time of the last back press that showed the exit hint.
	 */
	private long exitTime = 0;   
    /**
     * A second back press within 2000 ms of the first finishes the activity and ends the process,
     * and the first press only shows a hint. When the auto-clear setting is 1, the bitmap cache is
     * cleared through clearSdcardCache before exit. Every back key-down returns true, so the
     * caller treats it as handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getAction() == KeyEvent.ACTION_DOWN) {   
            if ((System.currentTimeMillis() - exitTime) > 2000) {  
                Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();                                
                exitTime = System.currentTimeMillis();   
            } else {  
            	if(SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1){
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
