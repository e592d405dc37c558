/*
 * Shows a pull-to-refresh list of news items, cached in a local database and in shared preferences
 * under the fixed openID key. When the tab becomes visible it shows cached rows. If online, and no
 * refresh time is saved, 15 or more minutes have passed, or nothing is cached, it requests page 1
 * of 9 items. MyHandler parses the JSON reply into the static msgs list, writes it to the
 * database, stores the page, total pages and refresh time, and updates the list view. Before each
 * request, callers set page, flag and now, which the handler reads once the reply arrives.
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

public class KejiFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private View newslayout;
	/**
	 * Static so that the static MyHandler can reach it without going through a fragment instance;
	 * the same holds for the other static fields.
	 */
	private static FragmentAdapter adapter;
	/**
	 * Reassigned by every database read, so each reassignment is followed by setQueryRes to point
	 * the adapter at the new list.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static LoadingDialog mDialog;
	private static Context mContext;
	private int page = 1;
	private static String openID;
	private String title;
	public static final int SET_NEWSLIST = 0;
	/**
	 * Total page count from the last successful reply, also saved under "OPENIDTOTALPAGE" where
	 * onLoadMore reads it.
	 */
	private static int tatalpage;
	/**
	 * Start time of the current request; the handler saves it as the last refresh time only on a
	 * zero result code, so a failed request keeps the old time.
	 */
	private static long now;
	/**
	 * Request kind: 1 for the first page or load more, 2 for pull-to-refresh; only 2 makes the
	 * handler delete the cached rows before saving.
	 */
	private static int flag = 0;
	ImageView detail_loading;

	Activity activity;
	private static XListView mListView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Key for this fragment's database rows and preference entries.
		openID="324ds-743ref-vw3423-213asc-wetss";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}
	 @Override    
	    public void setUserVisibleHint(boolean isVisibleToUser) { 

	        super.setUserVisibleHint(isVisibleToUser);    

	        // The hint can arrive before onCreateView, when the list view and adapter do not exist
	        // yet.
	        if (newslayout != null && isVisibleToUser) {
	        		// Offline: show cached rows only and send no request.
	        		if(!Utils.isConnect(mContext)){
	        			
						msgs = DBService.getCustomGZHMsgBytime(mContext,openID);
						adapter.setQueryRes(msgs);
						adapter.notifyDataSetChanged();
	        		}else{
	        		
	        		displayLocalData();
	        		now = System.currentTimeMillis();
	        		
					System.out.println("now============" + now);
					long elapsed = now - SharedPreferencesUtil.getLong(mContext,
							openID, openID);
					// Whole minutes since the last saved refresh time. For example, elapsed = 5,400,000
					// ms gives day 0, hour 1, min 30, so timevalve = 90.
					long day = elapsed / (24 * 60 * 60 * 1000);
					long hour = (elapsed / (60 * 60 * 1000) - day * 24);
					long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
					long timevalve = day * 24 * 60 + hour * 60 + min;
					System.out.println("时间差===============" + timevalve);
					// 距上次刷新不足15分钟且已有数据时不重新请求
					if(SharedPreferencesUtil.getLong(mContext, openID, openID)==0||timevalve>=15){
						// Puts the header into the refreshing state so a spinner shows while page
						// 1 loads.
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
		        		mListView.mPullRefreshing = true;
		        		mListView.mHeaderView.setVisiableHeight(140);
		        		mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
		        		mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page),
								String.valueOf(9), new MyHandler(KejiFragment.this));
					}else{
					// Within 15 minutes but with an empty cache, the same page-1 request is made.
					if(msgs.size()==0){
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
		        		mListView.mPullRefreshing = true;
		        		mListView.mHeaderView.setVisiableHeight(140);
		        		mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
		        		mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page),
								String.valueOf(9), new MyHandler(KejiFragment.this));
					}
					}
	        	}
	        } 
	    } 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		newslayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.circlelistlayout, null);
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		// Resets paging whenever the view is rebuilt.
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {

		// Binds the adapter to msgs, which starts empty until onStart loads the cache.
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
			// Marks the item read in the database, then sets status 1 on every in-memory entry
			// with the same title. Any exception, such as a null title, is printed and the click
			// is ignored.
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
            // Opens the detail screen with the item's link, image and title plus a fixed header
            // label.
            Intent it=new Intent();
            it.putExtra("url", item.getUrl());
            it.putExtra("title","科技咖");
            it.putExtra("imgurl", item.getImgUrl());
            it.putExtra("titlecontent", item.getTitle());
            it.setClass(mContext, JingxuanDetailActivity.class);
            startActivity(it);
		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads cached rows for the key and rebinds the adapter.
	 */
	private void displayLocalData() {
		msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Static handler with a weak fragment reference; it works on the static fields, so it needs no
	 * live fragment.
	 */
	public static class MyHandler extends Handler {
		WeakReference<KejiFragment> mFragment;

		public MyHandler(KejiFragment fragment) {
			mFragment = new WeakReference<KejiFragment>(fragment);
		}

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
					} else {
						// An empty reply skips parsing but still dismisses the dialog and resets
						// the list view below.
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);

							String ret = obj.getString("showapi_res_code");
							// Result code 0 is success; any other code shows the timeout toast and
							// changes no data.
							if (Integer.parseInt(ret) == 0) {
								SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
								JSONObject object2 = obj.getJSONObject(
										"showapi_res_body").getJSONObject(
										"pagebean");
								tatalpage = object2.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
								// arg1, which is also stored as the page number, equal to 1 means
								// page 1 replaces the list instead of appending to it.
								if (msg.arg1 == 1) {
									msgs.clear();
								}
								JSONArray array = object2
										.getJSONArray("contentlist");
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
									// contentImg is optional; every other field is required, and a
									// missing one throws JSONException, which leads to the
									// cached-data path.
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
								// On pull-to-refresh the old cache is removed first, so the
								// database then holds only the freshly loaded page.
								if (flag == 2) {
									DBService.deletehuancunCustomGZHMsg(
											mContext, openID);
								}
								DBService.saveCustomGZHMsg(mContext, openID,
										msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);

							} else {
								Toast.makeText(mContext,
										R.string.error_timeout,
										Toast.LENGTH_SHORT).show();
							}

						}
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}

					}
					// Runs for success, error codes and empty replies alike: it rebinds the list,
					// closes the header and footer, and stamps the current time as the refresh
					// time.
					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					
					mListView.stopRefresh();
					mListView.stopLoadMore();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy年MM月dd日 HH时mm分ss秒");
					String time = sdf.format(new Date());
					mListView.setRefreshTime(time);
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME",
							openID, time);				
							
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply shows the cached rows again and ends the loading state.
					Toast.makeText(mContext,
							R.string.error_timeout,
							Toast.LENGTH_SHORT).show();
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
		// Reloads the cached rows on every start, before the visibility check decides whether to
		// fetch.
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

		// Offline, the pull gesture is ended at once with a network toast.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error,
					Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME",openID));
			// Pull-to-refresh always fetches page 1; flag 2 makes the handler clear the cache, and
			// now is recorded for the 15-minute check.
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(9), new MyHandler(this));
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {
		// A stored page of 0 means nothing was saved yet, so it is treated as 1 and the first
		// load-more asks for page 2.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)==0){
		
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Stops once the stored page reaches the saved total and a total is known. For
		// example, stored 5 with total 5 stops, while stored 3 with total 5 requests page 4 and
		// saves 4 once it arrives.
		if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)>=SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)&&SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0){
			mListView.stopLoadMore();
		}else{
		
		HttpInterface.getNewsMsg(mContext, String.valueOf(page),
				String.valueOf(9), new MyHandler(this));
		// Flag 1 keeps the cached rows, and the new page is appended because arg1 is not 1.
		flag = 1;
		}
	}
	/**
	 * Time of the last warning press; starting at 0 makes the first back press always warn.
	 */
	private long exitTime = 0;

	// 主页面双击退出程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Presses more than 2000 ms apart warn again. For example, presses at t and t+1500
			// exit, while t and t+2500 show the toast twice.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				
				/**
				 * 退出程序时，若开启了自动清理则清除图片缓存
				 */
					if (SharedPreferencesUtil.getInteger(mContext,
							"AUTOCLEARCACHE", "autoclearcache") == 1) {
						BitmapCache cache = new BitmapCache(mContext);
						cache.clearSdcardCache();
					}

				// Finishes the activity, then ends the whole process.
				getActivity().finish();
				System.exit(0);
			}
		} else {
			return false;
		}
		return true;
	}

}
