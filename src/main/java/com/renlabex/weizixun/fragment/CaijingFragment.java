/*
 * Keeps a paged news list in step between the local database, shared preferences and a remote
 * feed. When the fragment starts or becomes visible, it shows cached rows from DBService. A fetch
 * through HttpInterface.getNewsMsg follows when no fetch time is stored, when 15 minutes or more
 * have passed, or when the cache is empty. Pull-to-refresh restarts at page 1, and load-more asks
 * for the page after the one stored in preferences. Replies reach the static MyHandler, which
 * parses the JSON, fills the shared static list, writes the database and preferences, and ends the
 * header and footer loading states.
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
 * Shows a pageable list of GzhMsgItem rows. It reads them from the local database first, then
 * fetches them through HttpInterface.getNewsMsg with pull-to-refresh and load-more.
 */
public class CaijingFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

	public static final int SET_NEWSLIST = 0;
	/**
	 * Static so that the static MyHandler can reach it. It is set to the application context in
	 * onCreateView, and every DBService and preference call depends on it.
	 */
	private static Context mContext; // 上下文环境

	private static LoadingDialog mDialog; // 加载对话框

	private static XListView mListView;
	
	private static FragmentAdapter adapter;

	private String title;
	/**
	 * The shared list behind the adapter. It is replaced by each database read and appended to by
	 * MyHandler, so every change is followed by adapter.setQueryRes.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	
	private static int tatalpage; //列表总页数
	/**
	 * 1 marks a first-page or load-more fetch and 2 marks a pull refresh. MyHandler deletes the
	 * cached database rows only when it reads 2.
	 */
	private static int flag = 0;   //列表刷新标示

	private int page=1; //网络请求参数
	/**
	 * Used as both the preference name and the key for the fetch time, and as the database key for
	 * cached rows.
	 */
	private static String openID; //身份ID，用作缓存和数据库的键
	private View newslayout;
	/**
	 * MyHandler stores this value as the last fetch time after a successful reply.
	 */
	private static long now; //发起请求的时间
	Activity activity;
	
	ImageView detail_loading;
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Every instance gets the same fixed value, so all of them share one set of cache rows and
        // preference entries.
        openID = "2wee-45ew-ndfs-876f-2wdsdf";
  
    }  
	
	@Override  
    public void onAttach(Activity activity) {  
        this.activity = activity;  
        super.onAttach(activity);  
    }  
	
	@Override  
    public void setUserVisibleHint(boolean isVisibleToUser) {  
        super.setUserVisibleHint(isVisibleToUser);  
        // The check waits until onCreateView has built the view, because the adapter and list view
        // must exist here.
        if(newslayout!=null&&isVisibleToUser){  

			// When offline, only the cached rows are shown and no request is made.
			if (!Utils.isConnect(mContext)) {
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();

			} else {
				displayLocalData(); //从数据库拿到数据，然后刷新界面
				now = System.currentTimeMillis();
				
				System.out.println("now============"+now);
				// Time since the last successful fetch. A stored value of 0 is treated below as
				// never fetched.
				long elapsed = now-SharedPreferencesUtil.getLong(mContext,openID , openID); //得到时间距离
				
				long day = elapsed / (24 * 60 * 60 * 1000);
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);
				long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
				
				// The parts add back up to whole minutes. For example, 3,720,000 ms gives day 0,
				// hour 1 and min 2, which is 62 minutes.
				long timevalve = day*24*60+hour*60+min;
				System.out.println("时间差==============="+timevalve);
				if(SharedPreferencesUtil.getLong(mContext,openID , openID)!=0){
					// Under 15 minutes, a fresh cache is trusted and a fetch is made only when no
					// cached rows exist.
					if(timevalve<15){
						if(msgs.size()==0){
							// Shows the header in its refreshing state at height 140 and sets flag
							// 1, so the handler keeps the cached rows. The same steps repeat in
							// the two branches below.
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,"REFRESHTIME" , openID));
							mListView.resetHeaderHeight();
							flag = 1;
							page = 1;
							HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(7), new MyHandler(this));
						}
					}else{
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,"REFRESHTIME" , openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(7), new MyHandler(this));
					}
				}else{
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,"REFRESHTIME" , openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(7), new MyHandler(this));
				}
				
			}
        }  
    }   
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The view and mContext must both be set before initView, which builds the adapter from
		// mContext and looks up the list view in this layout.
		newslayout =  LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		mContext  = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page=1;
		// A new view resets the paging state, and the total is read again from the next reply.
		tatalpage = 0;
		return newslayout;
		
	}

	private void initView() {

		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));

		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true); // 可以加载更多

		mListView.setAdapter(adapter);
		// The list starts empty, and onStart fills it from the database.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this); // 条目监听
		mListView.setXListViewListener(this); // 下拉刷新监听

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, // 列表点击
			long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent
					.getAdapter().getItem(position);

			// The row is marked read in the database by id. In memory, every row with the same
			// title is marked with status 1.
			DBService.setCustomGZHMsgStatus(mContext, item.getId());

			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}

			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "财经迷");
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

		// onStart runs after onCreateView, so the adapter already exists when cached rows reload
		// each time the fragment starts.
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
		// 下拉刷新
			
		if(!Utils.isConnect(mContext)){
			// Without a network, the header is closed at once so it does not stay in its
			// refreshing state.
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		}else{
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,"REFRESHTIME" , openID));
			// Pull-to-refresh always starts again from page 1. Once it arrives, the next load-more will
			// ask for page 2.
			page = 1;
			
				HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(7), new MyHandler(this));
				// flag 2 tells MyHandler to delete the cached rows before it saves the new list.
				flag =2;
				
				// Only this path and setUserVisibleHint update now. A load-more reply saves
				// whatever earlier value now holds.
				now = System.currentTimeMillis();
				
			 
		}
	}

	@Override
	public void onLoadMore() {
		
		// A stored page of 0 is seeded to 1, so the first load-more asks for page 2.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)==0){
			SharedPreferencesUtil.saveInteger(mContext,"OPENIDPAGE" , openID, 1);
		}
		
		// Asks for the page after the stored one. With stored 3 and total 5, page 4 is requested
		// and stored once it arrives.
		page = (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)+1);
		// A stored total of 0 means no reply has reported a total yet, so the request is still
		// made. For example, with stored 5 and total 5, no request is made and the footer stops.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) < SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) || 
				SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)==0 ) {

				HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(7), new MyHandler(this));
			
				flag=1;
				
			} else {
				mListView.stopLoadMore();
			}

	}
	//处理回调
	public static class  MyHandler extends Handler {
       

		/**
		 * This reference is never read here. All state is reached through the static fields.
		 */
		WeakReference<CaijingFragment> mFragment; 
        public MyHandler(CaijingFragment fragment) {        
            mFragment = new WeakReference<CaijingFragment>(fragment);       
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Only successful news replies are handled, and any other message.what is ignored.
            case Constant.RESULT_GETNEWS_SUCCESS:
            	try {
                    String res = msg.obj.toString();
                    System.out.println("res--------------"+res);
                   
                 
    				if (res == null) {
    					if (mDialog != null && mDialog.isShowing()) {
    						mDialog.dismiss();
    					}
    				} else if(!"".equals(res)){
                       		 JSONObject obj = new JSONObject(res);
	                       	 String ret = obj.getString("showapi_res_code");
	                           // A result code of 0 means success. Any other code shows a timeout
	                           // toast, but the steps below still stop loading and update the
	                           // refresh time.
	                           if(Integer.parseInt(ret)==0){
	                        	   // setUserVisibleHint reads this stored time for its 15-minute
	                        	   // check.
	                        	   SharedPreferencesUtil.saveLong(mContext,openID , openID, now);
	                        	   JSONObject objjson = obj.getJSONObject("showapi_res_body");
	                           	   JSONObject bean = objjson.getJSONObject("pagebean");
	                           	   
			                       tatalpage = bean.getInt("allPages");
			                       SharedPreferencesUtil.saveInteger(mContext,"OPENIDTOTALPAGE" , openID, tatalpage);
			                       // An arg1 of 1 clears the list, so the first page replaces the
			                       // rows rather than being added to them.
			                       if(msg.arg1==1){
			                       	msgs.clear();
			                       }
			                       JSONArray array = bean.getJSONArray("contentlist");
									for (int i = 0; i < array.length(); i++) {
										JSONObject item = array.getJSONObject(i);
										GzhMsgItem msgItem = new GzhMsgItem();
										msgItem.setTitle(item.getString("title"));
										// contentImg is optional. A missing title, id, url, date
										// or userName throws a JSONException and falls to the
										// catch block.
										if(item.has("contentImg")){
											msgItem.setImgUrl(item.getString("contentImg"));
										}
										msgItem.setId(item.getString("id"));
										msgItem.setUrl(item.getString("url"));
										msgItem.setDate(item.getString("date"));
										msgItem.setTag(item.getString("userName"));
										msgs.add(msgItem);

									}
									if(flag==2){
										DBService.deletehuancunCustomGZHMsg(mContext, openID);
									}
									// The whole in-memory list is passed, not only the rows from
									// this reply.
									DBService.saveCustomGZHMsg(mContext, openID,  msgs);
									// The page counter moves only once its page is stored.
									SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
									
	                           }else{
	                        	   Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
	                           }
    				}
                    
    				// These steps also run for an empty reply and for a non-zero result code, so
    				// the list never stays in a loading state.
    				if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					
					// The same timestamp is shown now and saved under REFRESHTIME, where later
					// refreshes read it for the header.
					SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
				    String time = format.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext,"REFRESHTIME" , openID, time);
                   }catch (JSONException e) {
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

	private long exitTime = 0;
	/**
	 * 定义两次点击时间,判断是否为双击事件
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local variable hides the static refresh flag.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Presses more than 2000 ms apart only show the toast. For example, a second press
			// 1500 ms after the first exits, while one after 2500 ms shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The image cache on the SD card is cleared on exit only when the AUTOCLEARCACHE
				// setting is 1.
				if(SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache")==1){
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				System.exit(0);
			}
			// Every back-key press is reported as handled, including the first one that only shows
			// the toast.
			flag = true;
		}
		return flag;
	}
  
}
