/*
 * Shows a paged news list for one fixed feed key, drawing cached rows from the local database and
 * fetching fresh pages over HTTP. Requests are sent from visibility changes, pull-to-refresh and
 * load-more, and each reply comes back to MyHandler, which parses the JSON, rebuilds the shared
 * static list, stores it in the database and saves paging and timing values in shared preferences.
 * Fragment and handler share the static fields, so onCreateView must run first to set mContext,
 * mListView and adapter. The last refresh time, stored under openID, decides whether showing the
 * tab starts a request.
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
 * @desc : 媒体爱生活的新闻内容
 */
public class ShenghuoFragment extends Fragment implements 
	AdapterView.OnItemClickListener, XListView.IXListViewListener{
	private String title;
	/**
	 * Static so that the static handler can reach the list view, adapter, context and dialog
	 * without holding the fragment.
	 */
	private static XListView mListView;
	private View newslayout ;
	private static FragmentAdapter adapter ;
	private int page = 1;
	private static int tatalpage = 0;
	private static Context mContext;
	/**
	 * Shared row list that the adapter displays; handler, lifecycle methods and click handling all
	 * replace or change it.
	 */
	private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
	private static String openID;
	public static final int SET_NEWSLIST = 0;
	/**
	 * 1 marks a visibility or load-more request and 2 a pull refresh; the handler deletes cached
	 * rows only for 2.
	 */
	private static int flag = 0;
	/**
	 * Time the current request was started; the handler saves it as the last refresh time only
	 * when the reply's code is 0.
	 */
	private static long now;
	Activity activity;
	private static LoadingDialog mDialog;
	private long exitTime = 0;
	ImageView detail_loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed key under which every database row and preference value of this fragment is
		// stored.
		openID = "aishenghuo-32eds-364efa-bfdweqwq-325tewds";
	}
	
	@Override
	public void onAttach(Activity activity) {
	    this.activity = activity;
		super.onAttach(activity);
	}

	/**
	 * Reads and writes only the static fields, so a reply can update the list without using the
	 * fragment reference it keeps.
	 */
	public static class MyHandler extends Handler {
        WeakReference<ShenghuoFragment> mFragment;
        public MyHandler(ShenghuoFragment fragment) {
            mFragment = new WeakReference<ShenghuoFragment>(fragment);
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
                        if(mDialog!=null&&mDialog.isShowing())
                            mDialog.dismiss();
                    }else if(!"".equals(res)){
                        JSONObject obj = new JSONObject(res);
                        String ret = obj.getString("showapi_res_code");
                        // A code of 0 is the only success; any other code shows a timeout toast
                        // and leaves the list as it is.
                        if(Integer.parseInt(ret)==0){
                            SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
                            JSONObject object = obj.getJSONObject("showapi_res_body");
                            JSONObject object2 = object.getJSONObject("pagebean");
                            tatalpage = object2.getInt("allPages");
                            SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
                            // Page 1 replaces the list and later pages are appended to it.
                            if (msg.arg1 == 1){
                                msgs.clear();
                            }
                            JSONArray array = object2.getJSONArray("contentlist");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                GzhMsgItem msgItem = new GzhMsgItem();
                                msgItem.setTitle(item.getString("title"));
                                // Only contentImg may be missing; a missing title, id, url, date
                                // or userName throws JSONException and leads to the catch block.
                                if (item.has("contentImg")) {
                                    msgItem.setImgUrl(item.getString("contentImg"));
                                }
                                msgItem.setId(item.getString("id"));
                                msgItem.setUrl(item.getString("url"));
                                msgItem.setDate(item.getString("date"));
                                msgItem.setTag(item.getString("userName"));
                                msgs.add(msgItem);
                            }
                            if (flag == 2)
                            DBService.deletehuancunCustomGZHMsg(mContext, openID);
                            // The whole list is saved, so after a load-more the earlier pages are
                            // written again along with the new one.
                            DBService.saveCustomGZHMsg(mContext, openID, msgs);
                            // The page counter moves only once its page is stored.
                            SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
                        }else{
                            Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // These steps run for an empty reply and for a failure code as well, so the
                    // loading UI always stops.
                    if(mDialog!=null&&mDialog.isShowing())
                        mDialog.dismiss();
                    adapter.setQueryRes(msgs);
                    adapter.notifyDataSetChanged();
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");
                    String time= sdf.format(new Date());
                    mListView.setRefreshTime(time);
                    SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable reply shows the cached rows again and ends the loading state.
                    Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                    msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
                    adapter.setQueryRes(msgs);
                    adapter.notifyDataSetChanged();
                    if(mDialog!=null&&mDialog.isShowing())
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
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// The view may not exist yet when visibility is set, so nothing runs until onCreateView
		// has inflated it.
		if (newslayout != null && isVisibleToUser) {
			if(!Utils.isConnect(mContext)){// 不能链接网络 需要取出本地数据显示
				msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
				adapter.setQueryRes(msgs);
				adapter.notifyDataSetChanged();
			}else{
				displayLocalData();
				now = System.currentTimeMillis();
				System.out.println("now============"+now);
				// minutes elapsed since the last successful refresh
				long elapsed = now - SharedPreferencesUtil.getLong(mContext, openID, openID);
				// Days, hours and minutes are split and joined again, which gives whole minutes:
				// an elapsed time of 90061000 ms gives 1 day, 1 hour and 1 minute, so timdif3 =
				// 1440 + 60 + 1 = 1501.
				long timdif = elapsed/(24*3600*1000);
				long timdif1 = elapsed/(3600*1000)-24*timdif;
				long timdif2 = elapsed/(60*1000)-24*timdif*60-60*timdif1;
				long timdif3 = timdif*24*60+timdif1*60+timdif2;
				System.out.println("时间差==============="+timdif3);
				// A stored time of 0 means no refresh has succeeded yet; that case, or 15 or more
				// minutes since the last one, starts a page-1 request.
				if(SharedPreferencesUtil.getLong(mContext, openID, openID) == 0||timdif3 >= 15){
					mListView.setPullLoadEnable(true);
					mListView.setPullRefreshEnable(true);
					// Puts the header into its refreshing state by hand, so the user sees a
					// refresh that was not started by a pull.
					mListView.mPullRefreshing = true;
					mListView.mHeaderView.setVisiableHeight(140);
					mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
					mListView.resetHeaderHeight();
					flag = 1;
					page = 1;
					// Requests page 1 with a page size of 6, both passed as strings.
					HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(6), new MyHandler(this));
					
				}else{
					// A recent refresh starts a request only when no rows are cached to show.
					if(msgs.size() == 0){
						mListView.setPullLoadEnable(true);
						mListView.setPullRefreshEnable(true);
						mListView.mPullRefreshing = true;
						mListView.mHeaderView.setVisiableHeight(140);
						mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
						mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
						mListView.resetHeaderHeight();
						flag = 1;
						page = 1;
						HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(6), new MyHandler(this));
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);
		// The application context is kept because it lives longer than the activity and is stored
		// in a static field.
		mContext = getActivity().getApplicationContext();
		PushAgent.getInstance(mContext).onAppStart();
		initView();
		page = 1;
		// Resets paging for each new view; the stored page values in preferences are left
		// unchanged.
		tatalpage = 0;
		return newslayout;
	}

	private void initView() {
		mDialog = new LoadingDialog(getActivity(),getString(R.string.loading));
		mListView = (XListView)newslayout.findViewById(R.id.gzh_msg_listview);
		adapter = new FragmentAdapter(mContext,msgs);
		mListView.setPullLoadEnable(true);
		mListView.setAdapter(adapter);
		// The adapter already holds this same list, so clearing it empties the view until cached
		// rows are loaded.
		msgs.clear();
		adapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
			DBService.setCustomGZHMsgStatus(mContext, item.getId());
			// Rows are matched by title, so every row sharing the clicked title is marked as read.
			for (int i = 0; i < msgs.size(); i++) {
				if (item.getTitle().equals(msgs.get(i).getTitle())) {
					msgs.get(i).setStatus(1);
				}
			}
			final Intent it = new Intent();
			it.putExtra("url", item.getUrl());
			it.putExtra("title", "爱生活");
			it.putExtra("imgurl", item.getImgUrl());
			it.putExtra("titlecontent", item.getTitle());
			it.setClass(mContext, JingxuanDetailActivity.class);
			startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows cached rows at once, before the network reply arrives.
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
		// Reloads cached rows on every start; this depends on mContext and adapter, which
		// onCreateView sets before onStart runs.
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
        // Offline, the refresh header is closed and no request is made.
        if (!Utils.isConnect(mContext)) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
            mListView.stopRefresh();
        } else {
            mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
            // A refresh always starts again from page 1, and that page is stored on arrival so later
            // load-more calls continue from it.
            page = 1;
            HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(6), new MyHandler(this));
            // Value 2 makes the handler delete the cached rows before saving the new first page.
            flag = 2;
            now = System.currentTimeMillis();
        }
    }
    
    @Override
    public void onLoadMore() {
        // Seeds the stored page so the next line never reads an unset 0.
        if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0){
            SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
        }
        // The page stored under OPENIDPAGE is the last page loaded, and 0 means unset. It is
        // seeded to 1, so the first load-more asks for page 2.
        page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)+1;
        // Loading stops once the stored page reaches the stored total. A total of 0 means it
        // is not known yet and never stops loading.
        if(SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID)
                >= SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)
                && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID)!=0){
            mListView.stopLoadMore();
        }else{
            // Value 1 keeps the cached rows, and the appended list is saved over them.
            HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(6), new MyHandler(this));
            flag = 1;
        }
    }
	
	/**
	 * Two back presses within 2000 ms exit: a press 1500 ms after the first one exits, while a
	 * press after 2500 ms shows the toast again and restarts the timer.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local variable hides the static flag field; it is true whenever a back key-down was
		// handled.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				flag = true;
				Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// The image cache on external storage is cleared only when the stored
				// AUTOCLEARCACHE setting is 1.
				if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
					BitmapCache bc = new BitmapCache(mContext);
					bc.clearSdcardCache();
				}
				flag = true;
				getActivity().finish();
				// Ends the whole process after the activity finishes, so no other component keeps
				// running.
				System.exit(0);
			}
		}
		return flag;
	}
}
