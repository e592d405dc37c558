/*
 * Shows a sports news list that first draws rows cached by DBService and then fetches pages of 19
 * items through HttpInterface.getNewsMsg, whose replies arrive on MyHandler. The fragment and the
 * handler share state through static fields: msgs, adapter, mListView, mDialog, openID, now, flag
 * and tatalpage. onCreate must set openID and onCreateView must build the list and adapter before
 * the visibility, refresh or load-more code runs. The handler parses the JSON reply, replaces or
 * appends rows, writes them to the database, and stores the fetch time, the total pages and the
 * last page in SharedPreferencesUtil. onLoadMore reads that stored page to choose its next
 * request.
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

public class TiyuFragment extends Fragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	/**
	 * Time the latest request was started. The handler saves it as the last-update time only after
	 * a successful reply, so the 15-minute check measures from the start of the request.
	 */
	private static long now;
	private static Context mContext;
	private static XListView mListView;
	private static LoadingDialog mDialog;
	private View newslayout;
	public static final int SET_NEWSLIST = 0;
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	
	private static FragmentAdapter adapter;

	private String title;
	private int page = 1;

	/**
	 * A value of 2 marks a pull-to-refresh, which makes the handler delete the cached rows before
	 * saving. A value of 1 marks a first-page load or a load-more, which keeps the cached rows.
	 */
	private static int flag = 0;
	/**
	 * Time of the last back press that showed the warning toast, used by onKeyDown's two-second
	 * double-press check.
	 */
	private long exitTime = 0;
	private static String openID;
	

	/**
	 * Total page count from the last good reply, and 0 until a reply arrives.
	 */
	private static int tatalpage;
	
	ImageView detail_loading;

	public TiyuFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "tiyumi-23dwq-hdgfuywd-vf64f-32wew";
	}

	Activity activity;

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// setUserVisibleHint can run before onCreateView, so nothing happens until the layout
		// exists and the page is visible.
		if ((newslayout == null) || (!isVisibleToUser)) {
			return;
		}

		if (!Utils.isConnect(mContext)) {
			msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
			adapter.setQueryRes(msgs);
			adapter.notifyDataSetChanged();

		} else {
			displayLocalData();
			now = System.currentTimeMillis();
			System.out.println("now============" + now);
			// Turns the elapsed milliseconds into whole minutes. For example, 3,900,000 ms gives
			// day 0, hour 1 and min 65 - 60 = 5, so timevalve is 65.
			long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
			long day = elapsed / (24 * 60 * 60 * 1000);
			long hour = (elapsed / (60 * 60 * 1000) - day * 24);
			long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
			long timevalve = (day * 24 * 60) + hour * 60 + min;
			System.out.println("时间差===============" + timevalve);
			// A stored time of 0 means no fetch has ever succeeded, so a request is forced.
			if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0
					|| timevalve >= 15) {// 超过15分钟就连接网络更新
				// Puts the header into its refreshing state so a load shows as running, then asks
				// for page 1. Because flag is 1, cached rows are not deleted first.
				mListView.setPullLoadEnable(true);
				mListView.setPullRefreshEnable(true);
				mListView.mPullRefreshing = true;
				mListView.mHeaderView.setVisiableHeight(
						140);
				mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);

				mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
				
				mListView.resetHeaderHeight();

				flag = 1;
				page = 1;
				HttpInterface.getNewsMsg(mContext, String.valueOf(page),
						String.valueOf(19), new MyHandler(this));

			} else {// 数据仍新，仅在本地无数据时刷新

				// Within 15 minutes a request is made only when the cache loaded by
				// displayLocalData was empty.
				if (msgs.size() == 0) {
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(
							140);
					mListView.mHeaderView
							.setState(XListViewHeader.STATE_REFRESHING);

					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					
					mListView.resetHeaderHeight();

					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext, String.valueOf(page),
							String.valueOf(19), new MyHandler(this));
				}

			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		newslayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.circlelistlayout, null);

		// The application context is kept in a static field so the handler can use it without
		// holding the Activity.
		mContext = getActivity().getApplicationContext();

		PushAgent.getInstance(mContext).onAppStart();

		initView();
		page = 1;// 第一页是加载最新的
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {

		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);

		// The adapter wraps msgs. msgs is static and gets reassigned elsewhere, so each
		// reassignment is followed by setQueryRes to point the adapter at the current list.
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		msgs.clear();
		adapter.notifyDataSetChanged();

		mListView.setOnItemClickListener(this);

		mListView.setXListViewListener(this);

	}

	/**
	 * Static, with only a weak reference, so a pending reply does not keep the fragment alive. The
	 * handler never reads mFragment and works only through the static fields.
	 */
	public static class MyHandler extends Handler {
		WeakReference<TiyuFragment> mFragment;

		public MyHandler(TiyuFragment fragment) {
			mFragment = new WeakReference<TiyuFragment>(fragment);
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
						// An empty reply skips parsing but still reaches the code below, which
						// dismisses the dialog and stops the refresh.
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);
							String ret = obj.getString("showapi_res_code");
							// A result code of 0 means success, and any other code shows the
							// timeout toast without touching the rows.
							if (Integer.parseInt(ret) == 0) {
								SharedPreferencesUtil.saveLong(mContext, openID,
										openID, now);
								JSONObject object2 = obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
								tatalpage = object2.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
								// msg.arg1 is also stored as the current page. An arg1 of 1
								// replaces the rows, and any later page is appended after them.
								if (msg.arg1 == 1) {
									msgs.clear();
								}
								JSONArray array = object2
										.getJSONArray("contentlist");
								for (int i = 0; i < array.length(); i++) {

									JSONObject item = array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
									// Only contentImg is optional. A missing title, id, url, date
									// or userName throws JSONException, which is handled by the
									// catch block.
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
								
								// The whole msgs list is saved, so a refresh first clears the
								// cache and then writes the new first page.
								if (flag == 2) {
									DBService.deletehuancunCustomGZHMsg(mContext,
											openID);
								}
								DBService.saveCustomGZHMsg(mContext, openID,
										msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
								
							}else {
								Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
							}
						}

					}
					// Runs after a success, an error code or an empty reply. It ends both the
					// refresh and load-more states and stamps the refresh time.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}

					adapter.setQueryRes(msgs);
					adapter.notifyDataSetChanged();
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// 刷新时间的处理
					String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒")
							.format(new Date());

					mListView.setRefreshTime(time);
					// The stored time is what setUserVisibleHint and onRefresh show in the header
					// later.
					SharedPreferencesUtil.saveString(mContext, "REFRESHTIME",
							openID, time);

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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Marks the row as read in the database, and also marks every in-memory row with the
			// same title as status 1, so the list shows it read without reloading. Any exception
			// is printed and the click does nothing.
			GzhMsgItem item = ((GzhMsgItem) (parent.getAdapter()).getItem(position));
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			for (int i = 0; i < msgs.size(); i++) {
				if(item.getTitle().equals(msgs.get(i).getTitle())){
					msgs.get(i).setStatus(1);
				}
			}

			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			// The detail page always gets this fixed title, and the article's own title is passed
			// as titlecontent.
			it.putExtra("title", "体育迷");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces msgs with the cached rows for this openID and redraws the list.
	 */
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
		// Reloads the cached rows each time the fragment starts. This relies on onCreateView
		// having already built the adapter.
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

		// With no connection, the user sees a toast and the pull-to-refresh header closes without
		// a request.
		if (!Utils.isConnect(mContext))// 网络连接状态
		{
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			mListView.stopRefresh();
		} else {

			// 刷新时间的处理
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
			

			page = 1;// 刷新的时候显示第一页
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(19), new MyHandler(this));
			// flag 2 tells the handler to delete the cached rows before saving the new first page,
			// and now becomes the last-update time if the reply succeeds.
			flag = 2; // 加载最新的

			now = System.currentTimeMillis();
			

		}
	}

	@Override
	public void onLoadMore() {
		// A stored page of 0 means nothing was loaded, so it is treated as 1 and the next request
		// is for page 2. For example, a stored page of 3 requests page 4.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
		// Stops once the stored page reaches the total. A total of 0 means unknown and never
		// stops. For example, with a total of 5 and a stored page of 5, no request is made.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
			mListView.stopLoadMore();
		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(19), new MyHandler(this));
			// flag 1 keeps the cached rows, so the appended page is saved together with the
			// earlier ones.
			flag = 1;
		}
	}
	
	// 单击系统键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				if(SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache")==1){
					BitmapCache bitmapcache=new BitmapCache(mContext);
					bitmapcache.clearSdcardCache();
				}
				getActivity().finish();
				System.exit(0);
			}
			ret = true;
		}
		return ret;
	}
	
}
