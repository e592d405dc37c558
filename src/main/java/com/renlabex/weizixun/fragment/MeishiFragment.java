/*
 * Shows a pull-to-refresh list of articles and fills it from the local database and from paged
 * network requests. When the fragment becomes visible it shows the cached rows. If the device is
 * online it also fetches page 1, unless the last good fetch was under 15 minutes ago and the cache
 * has rows. Refresh and load-more send requests whose replies reach MyHandler, which parses the
 * JSON, replaces or extends the shared msgs list, stores it, and records the fetch time, page and
 * total pages in preferences. The handler uses only the static fields, so the view must already be
 * built when a reply arrives.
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

public class MeishiFragment extends Fragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener{
	Activity activity;
	ImageView detail_loading;
	private View newslayout;
	private static Context mContext;
	private static XListView mListView;
	/**
	 * Shared list behind the adapter; it is cleared, appended to or replaced by fragment methods
	 * and by the handler alike.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static FragmentAdapter adapter;
	/**
	 * Set to 1 for a first load or load-more and 2 for a pull refresh; the handler deletes the
	 * cached rows before saving only when it is 2.
	 */
	private static int flag= 0;
	private int page =1;
	/**
	 * Total page count from the last good reply; it is also saved to preferences, which is the
	 * copy onLoadMore reads.
	 */
	private static int tatalpage;
	public static final int SET_NEWSLIST =0;
	/**
	 * Time of the last back press that showed the exit toast, in milliseconds.
	 */
	private long exitTime =0;
	private String title;
    private static String openID;
    private static LoadingDialog mDialog;
	/**
	 * Start time of the latest request, saved by the handler as the last-success time only when
	 * the reply's result code is 0.
	 */
	private static long now;
	

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	 // This fixed value keys the cached rows and every per-list preference this fragment reads and
	 // writes.
	 openID = "6453dssa-vdsrws-765edss-sadwqcxz-32wasde";
  }
  
  public void onAttach(Activity activity) {
    this.activity = activity;
    super.onAttach(activity);
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
	  super.setUserVisibleHint(isVisibleToUser);
	  // The visibility hint can arrive before onCreateView, when the list and adapter don't exist
	  // yet, so nothing runs until the layout is inflated.
	  if(newslayout != null && isVisibleToUser){
		    if(!Utils.isConnect(mContext)){
		    	msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
		    }else{
		    	displayLocalData();
		    	now = System.currentTimeMillis();
		    	System.out.println("now============"+now);
			    // The next lines turn the time since the last good fetch into whole minutes. For
			    // 3,700,000 ms: day 0, hour 1, min 61 − 60 = 1, so timevalve is 61.
			    long elapsed = now-SharedPreferencesUtil.getLong(mContext, openID, openID);
			    long day = elapsed /(24*60*60*1000);
			    long hour = (elapsed/(60*60*1000) - day*24);
			    long min = ((elapsed/(60*1000) - day*24*60 - hour*60));
			    long timevalve = day*24*60+hour*60+min;
			    System.out.println("时间差===============" + timevalve);
			    // A stored time of 0 means no fetch has succeeded. Within 15 minutes a request
			    // goes out only if the cache is empty; otherwise the cached rows shown above stay.
			    if(SharedPreferencesUtil.getLong(mContext, openID, openID) !=0&&timevalve<15){
			    	if(msgs.size() ==0){
			    		mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						// Forces the header into its refreshing state so a spinner shows during
						// this automatic fetch; the handler's stopRefresh ends it.
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag =1;
						page =1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(15), new MyHandler(this));
			    	}
			    }
			    else{
			    	mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag =1;
					page =1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(15), new MyHandler(this));
			    }
		    }
		 }
	  }
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
    // Kept in a static field so the handler can reach it; the application context is used rather
    // than the activity.
    mContext = getActivity().getApplicationContext();
    PushAgent.getInstance(mContext).onAppStart();
    initView();
    page =1;
    tatalpage = 0;
    return newslayout;
  }

	private void initView() {
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		// The adapter starts on the same list object; later code hands it new lists through
		// setQueryRes, because msgs gets reassigned.
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try {
					GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
					DBService.setCustomGZHMsgStatus(mContext, item.getId());
					// Marks every loaded row with the clicked title as read in memory, while the
					// database is updated by id. Any exception here, such as a missing title, is
					// printed and no detail screen opens.
					for(int i = 0;i<msgs.size();i++){
						if(item.getTitle().equals(msgs.get(i).getTitle())){
							msgs.get(i).setStatus(1);
						}
					}
					Intent it = new Intent();
					// The detail screen gets the link, a fixed heading, the image link and the
					// article title.
					it.putExtra("url",item.getUrl());
					it.putExtra("title", "美食家");
					it.putExtra("imgurl", item.getImgUrl());
					it.putExtra("titlecontent", item.getTitle());
					it.setClass(mContext,JingxuanDetailActivity.class);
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
		// Reloads the cached rows from the database each time the fragment starts, so rows saved
		// while it was stopped appear.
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
	 * Holds the fragment only weakly so a pending reply does not keep it alive; the handling works
	 * only through the static fields.
	 */
	public static class  MyHandler extends Handler{
		WeakReference<MeishiFragment> mFragment;
		 
		public MyHandler(MeishiFragment fragment){
			mFragment = new WeakReference<MeishiFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:
				JSONArray array;
				try {
						String res = msg.obj.toString();
						System.out.println("res--------------"+res);
						if(res == null){
							if(mDialog!=null){
								if(mDialog.isShowing()){
									mDialog.dismiss();
								}
							}
						}else{
							if(!"".equals(res)){
								JSONObject obj = new JSONObject(res);
								String ret =obj.getString("showapi_res_code");
								// A result code of 0 means success; any other code shows the
								// timeout toast but still runs the cleanup below.
								if(Integer.parseInt(ret) ==0){
									SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
									JSONObject object2 =obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
									tatalpage =object2.getInt("allPages");
									SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
									// arg1 of 1 replaces the list with this reply; any other value
									// appends the reply to the rows already loaded.
									if(msg.arg1==1){
										msgs.clear();
									}
									array = object2.getJSONArray("contentlist");
									for(int i=0; i<array.length(); i++){
										JSONObject item = array.getJSONObject(i);
										GzhMsgItem msgItem = new GzhMsgItem();
										msgItem.setTitle(item.getString("title"));
										// contentImg is optional. Every other field is required: a
										// missing one throws JSONException, and the catch does the
										// dialog dismiss, the adapter update and
										// stopRefresh/stopLoadMore.
										if(item.has("contentImg")){
										msgItem.setImgUrl(item.getString("contentImg"));
										}
										msgItem.setId(item.getString("id"));
										msgItem.setUrl(item.getString("url"));
										msgItem.setDate(item.getString("date"));
										msgItem.setTag(item.getString("userName"));
										msgs.add(msgItem);
									}
										// A pull refresh drops the old cache first; then the whole
										// current list, not just this page, is saved.
										if(flag==2){
											DBService.deletehuancunCustomGZHMsg(mContext,openID);
										}
										DBService.saveCustomGZHMsg(mContext, openID,msgs);
										// The page counter moves only once its page is stored.
										SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
									}
									else{
										Toast.makeText(mContext,R.string.error_timeout, Toast.LENGTH_SHORT).show();
									}
							}
						}
						// Runs on success and on an error code alike: it closes the dialog, shows
						// the list, ends both loading states and stamps the refresh time.
						if(mDialog!=null){
							if(mDialog.isShowing()){
								mDialog.dismiss();
							}
						}
						adapter.setQueryRes(msgs);
						adapter.notifyDataSetChanged();
						mListView.stopRefresh();
						mListView.stopLoadMore();
						SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
						String time = format.format(new Date());
						mListView.setRefreshTime(time);
						SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time); 
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext,R.string.error_timeout, Toast.LENGTH_SHORT).show();
					msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					if(mDialog!=null){
						if(mDialog.isShowing()){
							mDialog.dismiss();
						}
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
		if(!Utils.isConnect(mContext)){
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		}else{
				// Shows the stored time of the previous refresh while the new request runs.
				mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
				page =1;
				HttpInterface.getNewsMsg(mContext, String.valueOf(page),String.valueOf(15), new MyHandler(this));
				// flag and now are set after the request call returns, so the reply reads them as
				// a refresh and saves this start time.
				flag = 2;
				now = System.currentTimeMillis();
		}
	}
	
	@Override
	public void onLoadMore() {
		// A stored page of 0 means nothing was loaded yet and is treated as page 1, so the next
		// request asks for page 2.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0){
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page =SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)+1;
		// Stops once the stored page reaches the total, and a total of 0 never stops. With a
		// total of 3 and a stored 2, page 3 is still requested; with a stored 3, loading ends.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)>=SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)&&SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) !=0){
			mListView.stopLoadMore();
		}else{
			HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(15), new MyHandler(this));
			// flag 1 keeps the handler from deleting the cached rows, so the new page is added to
			// them.
			flag = 1;
		}
	}
	
	  /** 连续按两次返回键就退出 */  
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	 {
		  boolean state = false;
		  if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) 
		  {
			  // A first press, or one more than 2000 ms after the last, only shows the toast and
			  // records the time; a second press within 2000 ms exits.
			  if (System.currentTimeMillis() - exitTime > 2000) 
			  {
				  Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				  exitTime = System.currentTimeMillis();
			   } 
			  else
			  {
				  // The image cache on external storage is cleared at exit only when the stored
				  // setting equals 1.
				  if(SharedPreferencesUtil.getInteger(mContext,"AUTOCLEARCACHE", "autoclearcache") == 1){
				  BitmapCache bitmapCache = new BitmapCache(mContext);
				  bitmapCache.clearSdcardCache();
				  }
				  getActivity().finish();
				  // After finishing the activity, the whole process is ended rather than left
				  // running in the background.
				  System.exit(0);
			  }
			  // Every back-key press is reported as consumed; other keys return false.
			  state = true;
		  }
		  return state;
	 }
}
