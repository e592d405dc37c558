/*
 * Shows a pull-to-refresh news list for one fixed feed key. Rows come first from the local
 * database and then from paged network requests. Each request is given a MyHandler, which parses
 * the JSON reply, replaces or extends the shared list, writes it to the database, and stores the
 * page counters, last fetch time and refresh label in shared preferences. The list view, adapter,
 * list, context and timing fields are static so the static handler can reach them, which means
 * onCreateView must have run before any visibility change, onStart or reply uses them.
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
import android.widget.AdapterView.OnItemClickListener;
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
import com.renlabex.weizixun.view.XListView.IXListViewListener;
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

public class TuijianFragment extends Fragment implements OnItemClickListener, IXListViewListener {
	/**
	 * Static so MyHandler can stop the refresh and load-more states after each reply.
	 */
	private static XListView mListView;
	private static FragmentAdapter adapter;
	Activity activity;
	private View newslayout;
	private static Context mContext;
	private static LoadingDialog mDialog; // 加载框
	/**
	 * Shared row list: the adapter shows it, the handler clears or appends to it, and several
	 * methods replace it with a database read.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	/**
	 * Total page count from the last successful reply; onLoadMore compares it with the stored page
	 * count.
	 */
	private static int tatalpage;
	private int page = 1;
	public static final int SET_NEWSLIST = 0;
	/**
	 * 1 for a first load or load-more and 2 for a pull refresh; the handler deletes cached rows
	 * only when it is 2.
	 */
	private static int flag = 0;
	/** 点击2次返回键退出 */
	private long exitTime = 0;
	/**
	 * Start time of the current request; the handler saves it as the last fetch time after a
	 * successful reply.
	 */
	private static long now;
	/**
	 * Fixed key used as the database owner, the preference key for timing and paging, and the
	 * refresh-label key.
	 */
	private static String openID;
	ImageView detail_loading;
	private String title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "tuijian-54321d-32453sad-befewc-64dsxd";
	}
	    @Override
	    public void onAttach(Activity activity) {
	        this.activity = activity;
	        super.onAttach(activity);	       
	    }
	    @Override	   
	    public void setUserVisibleHint(boolean isVisibleToUser) {
	        super.setUserVisibleHint(isVisibleToUser);
			//如果newslayout为空，表明当前的fragment还没有被初始化
			if (newslayout == null) {
				return;
			}
			//如果fragment不可见,停止加载
			if(!isVisibleToUser) {		
				return;
			}
				// Offline: only cached rows are shown and no request is made.
				if(!Utils.isConnect(mContext)){					
					//先从数据库加载该用户的所有新闻   
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);		
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					return;
				}else{   
					displayLocalData();
					now = System.currentTimeMillis();
					System.out.println("now============"+now);
					long before = SharedPreferencesUtil.getLong(mContext, openID, openID);
					// The day, hour and minute split adds back up to whole elapsed minutes; for
					// 90,061,000 ms, dd=1, hh=1 and mm=1, so allmm=1501.
					long dd = (now-before) / (1000 * 60 * 60 * 24);
					long hh = (now-before) / (1000 * 60 * 60) - dd * 24;
					long mm = (now-before) / (1000 * 60) - dd * 24 * 60 - hh * 60;
					long allmm = dd*24*60+hh*60+mm;					
					System.out.println("时间差==============="+allmm);
					// 距上次刷新不足15分钟时只在列表为空时请求网络
					if((SharedPreferencesUtil.getLong(mContext, openID, openID)!=0)&&allmm<15){
						if(msgs.size() == 0){   
							mListView.setPullLoadEnable(true);
							mListView.setPullRefreshEnable(true);
							// Puts the header into its refreshing state by hand so a spinner shows
							// while this load runs without a user pull.
							mListView.mPullRefreshing = true;
							mListView.mHeaderView.setVisiableHeight(140);
							mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
							mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));	
							mListView.resetHeaderHeight();
							flag = 1;
							page = 1;
							HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(1),new MyHandler(TuijianFragment.this));	
				        }else{
				        	return;
				        }		
					}else{   
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));	
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(1),new MyHandler(TuijianFragment.this));	
					}
				}
	    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// Inflated before initView, which looks up the list view inside this layout.
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout,null);
		mContext = getActivity().getApplicationContext();	
		PushAgent.getInstance(mContext).onAppStart();	
		initView();					
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	/**
	 * The adapter is built on the static list, which is then cleared, so a recreated view starts
	 * empty until onStart reloads it.
	 */
	private void initView() {   
		mDialog = new LoadingDialog(getActivity(),getString(R.string.loading));	
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);	
		adapter = new FragmentAdapter(mContext,msgs);		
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
		try{  
			// Every row sharing the clicked title is marked read in memory, matching the database
			// update by id, so the list shows it read without a reload.
			GzhMsgItem item=(GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for(int i=0;i<msgs.size();i++){
				if(item.getTitle().equals(msgs.get(i).getTitle())){
					msgs.get(i).setStatus(1);
				}
			}			
			Intent it=new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "推荐");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);					
			startActivity(it);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Holds only a weak reference and works through the static fields, so a pending reply does not
	 * keep the fragment alive.
	 */
	public static class MyHandler extends Handler {
		WeakReference<TuijianFragment> mFragment;

		public MyHandler(TuijianFragment fragment) {
			mFragment = new WeakReference<TuijianFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Any other message code is ignored.
			case Constant.RESULT_GETNEWS_SUCCESS:
				try {
					String res=msg.obj.toString();
					System.out.println("res--------------"+res);
					if(res==null){
						if (mDialog != null && mDialog.isShowing())
							mDialog.dismiss(); // 关闭等待对话框
					}else{
						if(res!=""&&!"".equals(res)){
							JSONObject obj=new JSONObject(res);
							String ret=obj.getString("showapi_res_code");
							int num=Integer.parseInt(ret);
							// A code of 0 means success; any other code shows the timeout toast
							// but still runs the common cleanup below.
							if(num==0){
								SharedPreferencesUtil.saveLong(mContext,openID,openID, now);
								JSONObject object2=obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
								tatalpage=object2.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
								// arg1 is used as the page number: page 1 replaces the list, and
								// later pages append to it.
								if(msg.arg1==1){
									msgs.clear();
								}
								JSONArray array=object2.getJSONArray("contentlist");
								for(int i=0;i<array.length();i++){  
									GzhMsgItem msgItem = new GzhMsgItem();
									JSONObject item=array.getJSONObject(i);
									msgItem.setTitle(item.getString("title"));
									// Only contentImg is optional. Any other missing field throws
									// JSONException, and the catch below then shows the cached rows,
									// dismisses the dialog and stops the header.
									if(item.has("contentImg")){
										msgItem.setImgUrl(item.getString("contentImg"));
									}
									msgItem.setId(item.getString("id"));
									msgItem.setUrl(item.getString("url"));
									msgItem.setDate(item.getString("date"));
									msgItem.setTag(item.getString("userName"));
									msgs.add(msgItem);
								}
								// A pull refresh deletes the cached rows before saving, so stale
								// rows are dropped; other loads save over what is already there.
								if(flag==2){
									DBService.deletehuancunCustomGZHMsg(mContext, openID);
								}
								//执行到这里，表明从网络中获取到了新的新闻列表，于是在这里将所有新闻写入数据库
								DBService.saveCustomGZHMsg(mContext, openID, msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
							}else{
								Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
							}
						}
					}
					if (mDialog != null && mDialog.isShowing())
						mDialog.dismiss(); // 关闭等待对话框
					// Runs for both success and error codes, so the dialog and the header and
					// footer states always end once parsing succeeds.
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
					String time = sdf.format(new Date());  
					mListView.setRefreshTime(time);
					// Stored so the next refresh can show when the list was last updated.
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if (mDialog != null && mDialog.isShowing())
						mDialog.dismiss();
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				break;			
			default:
				break;
			}
		}
	}

	/**
	 * @Title: displayLocalData
	 * @Description: 显示本地新闻列表的数据
	 * @return void    返回类型
	 */
	private void displayLocalData() {
		// 先从数据库加载该用户的所有新闻
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		return;			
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

		// Reads the adapter and context set in onCreateView, which runs before onStart.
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
			Toast.makeText(mContext, R.string.network_error,Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));	
			page = 1;
			// The flag and time are set after the request call and before any reply can be
			// handled, because the handler runs later on this thread.
			HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(1), new MyHandler(this));		        
			flag = 2;					
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		
		// A stored page of 0 is raised to 1, so the first load-more asks for page 2.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)==0){
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID,1);
		}
		// For example, with a stored page of 3 and a stored total of 3, loading stops; with a
		// stored page of 2, page 3 is requested.
		page=SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)+1;
		// Stops once the stored page reaches the stored total. A total of 0 means no response
		// has set it yet, so loading continues.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)>=SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0){
			mListView.stopLoadMore();;
		}else{			
			HttpInterface.getNewsMsg(mContext,String.valueOf(page),String.valueOf(1),new MyHandler(this));
			flag = 1;
		}
	}

	/**
	 * Not a Fragment callback; it returns true for every back-key press and false for all other
	 * keys.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first press, or a press more than 2000 ms after the previous one, only shows a
			// toast and records the time; a second press inside that window exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// 点击两次返回键退出应用的时候，如果设置了清理缓存，则清理缓存文件
				int autoclear = SharedPreferencesUtil.getInteger(mContext,
						"AUTOCLEARCACHE", "autoclearcache");
				// The image cache on external storage is cleared before exit only when the
				// autoclear setting is 1.
				if (autoclear == 1) {
					// 删除sdcard中的缓存
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				// Ends the whole process after the activity is finished, not just this screen.
				System.exit(0);
			}
			isExit = true;
		}
		return isExit;
	}
	
}
