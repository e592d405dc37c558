/*
 * Shows a pull-to-refresh list of articles for one fixed account id, filled first from the local
 * database and then from network pages of 13 items. The views, the adapter, the item list, the
 * context and the request state are all static, so the static MyHandler can update them when a
 * reply arrives. When the fragment becomes visible it shows the cached rows and asks for page 1 if
 * there has been no fetch, the last one is at least 15 minutes old, or the list is empty. The
 * handler parses each reply, stores the rows, the fetch time, the total page count and the page
 * number, and then ends the loading state. onCreateView must run before setUserVisibleHint or
 * onStart does any work, because it builds the adapter and sets the context.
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
 * This one instance handles both taps on an article and the XListView pull-to-refresh and
 * load-more gestures.
 */
public class LvxingFragment extends Fragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {
	public static final int SET_NEWSLIST = 0;
	/**
	 * This is the list shared with the adapter and the handler; several methods replace it with a
	 * new database query, so each of them passes the new list back through setQueryRes.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	ImageView detail_loading;
	private int page = 1;
	/**
	 * Holds the total page count from the last successful reply; onCreateView resets it to 0.
	 */
	private static int tatalpage;
	Activity activity;
	private static LoadingDialog mDialog;
	private static FragmentAdapter adapter;
	private static XListView mListView;
	private static Context mContext;
	private View newslayout;
	private String title;
	private long exitTime = 0;
	/**
	 * The value 1 marks first-page and load-more requests and 2 marks a pull refresh; only 2 makes
	 * the handler delete the cached rows before it saves.
	 */
	private static int flag = 0;
	/**
	 * Used as the owner id for database rows and as the preference key for the fetch time, the
	 * page, the total pages and the refresh label.
	 */
	private static String openID;
	/**
	 * Holds the start time of the request in flight; the handler stores it as the last fetch time
	 * only when the reply code is 0.
	 */
	private static long now;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openID = "4332ewd-221qd-9765ef-23rwef-frew32";
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);
	}

	// 根据是否可见的状态值分别做处理
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility hint can arrive before onCreateView; while the layout is null, the
		// adapter and list view do not exist yet, so nothing is done.
		if (newslayout == null) {

		} else if (isVisibleToUser) {
			// When offline, the cached rows are shown and no request is made.
			if (!Utils.isConnect(mContext)) {
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			} else {
				displayLocalData();
				now = System.currentTimeMillis();
				System.out.println("now============" + now);
				long elapsed = now
						- SharedPreferencesUtil
								.getLong(mContext, openID, openID);
				// Elapsed time since the last successful fetch is split into days, hours and
				// minutes, and then recombined into whole minutes. For example, elapsed = 3,723,000 ms
				// gives day 0, hour 1 and min 2, so timevalve is 62.
				long day = elapsed / (24 * 60 * 60 * 1000);
				long hour = (elapsed / (60 * 60 * 1000) - day * 24);
				long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
				long timevalve = (day * 24 * 60 + hour * 60 + min);
				System.out.println("时间差===============" + timevalve);
				// For example, timevalve 62 passes the 15-minute test and starts a fetch;
				// timevalve 10 starts one only through the empty-list branch below.
				if (SharedPreferencesUtil
						.getLong(mContext, openID, openID)==0||timevalve>=15) {
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					// Puts the header into the refreshing state by code, so a spinner shows as if
					// the user had pulled.
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(
							mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					// flag 1 keeps the cached rows, so the reply is saved alongside them.
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext,
							String.valueOf(page), String.valueOf(13),
							new MyHandler(this));
				}else if(msgs.size() == 0){
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(
							mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					HttpInterface.getNewsMsg(mContext,
							String.valueOf(page), String.valueOf(13),
							new MyHandler(this));
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		newslayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.circlelistlayout, null);
		// Kept as the application context in a static field, so the handler can still use it after
		// this view is gone.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		// 默认从第一页开始
		page = 1;
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {
		// ListView加载时出现的dialog
		mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
		mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext, msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// Clears any rows left in the static list by an earlier view before the adapter is
		// refreshed.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}

	// 点击列表时跳转到详情页
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 本地数据库保存公众号文章的状态值，点击后是1，默认是0
		GzhMsgItem item = null;
		// If the item lookup, the database update or the activity start fails, the error is
		// printed and the tap has no further effect.
		try {
			item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// Marks every in-memory item with the same title as read, so the list matches the
			// database without a reload.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "旅行家");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 获取数据库中的相关数据
	private void displayLocalData() {
		msgs = DBService.getCustomGZHMsgBytime(mContext,
				openID);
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
		// Reloads the cached rows each time the fragment starts; this runs after onCreateView, so
		// the adapter exists.
		msgs = DBService.getCustomGZHMsgBytime(mContext,
				openID);
		adapter.setQueryRes(msgs);
		adapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Static, with only a weak reference to the fragment, so a pending message does not keep the
	 * fragment alive; it works on the static fields.
	 */
	public static class MyHandler extends Handler {
		// 当前LvxingFragment的实例
		WeakReference<LvxingFragment> mFragment;

		public MyHandler(LvxingFragment fragment) {
			mFragment = new WeakReference<LvxingFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only the success code is handled; any other message is ignored.
			switch (msg.what) {
			case Constant.RESULT_GETNEWS_SUCCESS:

				try {
					String res = msg.obj.toString();
					System.out.println("res--------------" + res);
					JSONObject object2;
					if (res == null) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
					} else {
						// An empty reply skips parsing but still reaches the list update and the
						// refresh-time stamp below.
						if (!"".equals(res)) {
							JSONObject obj = new JSONObject(res);
							String ret = obj.getString("showapi_res_code");
							// Code 0 means success; saving now here is what resets the 15-minute
							// check in setUserVisibleHint.
							if (Integer.parseInt(ret) == 0) {
								SharedPreferencesUtil.saveLong(mContext, openID, openID,
										now);
								object2 = obj.getJSONObject(
										"showapi_res_body").getJSONObject(
										"pagebean");
								tatalpage = object2.getInt("allPages");
								SharedPreferencesUtil.saveInteger(mContext,
										"OPENIDTOTALPAGE", openID,
										tatalpage);
								// A reply with arg1 equal to 1 replaces the list; any other page
								// is appended to it.
								if(msg.arg1 == 1){
									msgs.clear();
								}
								JSONArray array = object2
										.getJSONArray("contentlist");
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);
									GzhMsgItem msgItem = new GzhMsgItem();
									msgItem.setTitle(item.getString("title"));
									// contentImg is optional; if any other field is missing, a
									// JSONException is thrown and handled by the catch block
									// below.
									if(item.has("contentImg")){
									msgItem.setImgUrl(item.getString("contentImg"));
									}
									msgItem.setId(item.getString("id"));
									msgItem.setUrl(item.getString("url"));
									msgItem.setDate(item.getString("date"));
									msgItem.setTag(item.getString("userName"));
									msgs.add(msgItem);
								}
								// After a pull refresh, the old cached rows are deleted, so the
								// whole in-memory list saved next becomes the cache.
								if (flag == 2) {
									DBService.deletehuancunCustomGZHMsg(
											mContext, openID);
								}
								DBService.saveCustomGZHMsg(mContext,
										openID, msgs);
								// The page counter moves only once its page is stored.
								SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
							} else {
								// A nonzero code shows the timeout toast and leaves the list and
								// the stored state as they were.
								Toast.makeText(mContext, R.string.error_timeout,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
					// This runs after success, an error code or an empty reply: the list is
					// redrawn, the header and footer stop, and the current time becomes the
					// refresh label used next time.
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
					Toast.makeText(mContext, R.string.error_timeout,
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

	// 继承IXListViewListener的方法
	@Override
	public void onRefresh() {
		// When offline, a pull only shows a toast and closes the header.
		if (!Utils.isConnect(mContext)) {
			Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
			mListView.stopRefresh();
		} else {
			mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext,
					"REFRESHTIME", openID));
			// A refresh always restarts at page 1 and resets the stored page once it arrives.
			page = 1;
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(13), new MyHandler(this));
			// The handler reads flag and now when the reply is handled.
			flag = 2;
			now = System.currentTimeMillis();
		}
	}

	@Override
	public void onLoadMore() {

		// A stored page of 0 is treated as 1, so the first load-more asks for page 2.
		if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
			SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
		}
		page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;

		// 要加载的页大于总页数时就不加载了

		if ((SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil
				.getInteger(mContext, "OPENIDTOTALPAGE", openID)) && ( SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0)) {
			mListView.stopLoadMore();

		} else {
			HttpInterface.getNewsMsg(mContext, String.valueOf(page),
					String.valueOf(13), new MyHandler(this));
			// flag 1 appends the new rows and keeps the cache.
			flag = 1;
		}
	}

	// 按返回键时完全退出程序 第一次按返回键提醒用户一次，第二次按限制时间内则退出程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press shows a toast and records the time; a second press within 2000 ms
		// exits, and the method returns true for either press.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT)
						.show();
				exitTime = System.currentTimeMillis();
			} else {
				// 看是否需要自动清除
				if (SharedPreferencesUtil.getInteger(mContext,
						"AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bitmapCache = new BitmapCache(mContext);
					bitmapCache.clearSdcardCache();
				}
				getActivity().finish();
				// The process is ended right after the activity is finished.
				System.exit(0);
			}
			return true;
		}
		return false;
	}
}
