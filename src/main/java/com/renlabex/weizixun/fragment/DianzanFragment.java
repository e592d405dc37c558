/*
 * Shows a paged news list in a pull-to-refresh list, backed by a local database cache and by
 * preference values keyed by one fixed id. When the fragment becomes visible it shows the cached
 * rows. If the device is online and the last refresh is missing or at least 15 minutes old, it
 * requests page 1. Pull-down and pull-up request page 1 or the next page through HttpInterface,
 * and replies arrive at the static MyHandler. MyHandler parses them into the shared static list,
 * rewrites the cache, stores page counters and the refresh time, and stops the list animations;
 * tapping a row marks it read and opens a detail screen.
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
 * fragment点赞界面
 *
 */
public class DianzanFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    /**
     * Stays null until onCreateView runs, so setUserVisibleHint uses it to skip work before the
     * views exist.
     */
    private View newslayout;
    /**
     * These fields are static so that the static MyHandler can reach the dialog, list, context,
     * rows and adapter without going through a fragment reference.
     */
    private static LoadingDialog mDialog;
    private static XListView mListView;
    private static Context mContext;
    /**
     * Replaced by database results in several places and cleared or appended by MyHandler, so each
     * replacement is followed by adapter.setQueryRes to point the adapter at the new list.
     */
    private static List<GzhMsgItem> msgs = new ArrayList<GzhMsgItem>();
    private static FragmentAdapter adapter;
    private int page = 1;
    ImageView detail_loading;
    public static final int SET_NEWSLIST = 0;
    /**
     * Set to 1 for a first-page or next-page request and to 2 for a pull-down refresh; MyHandler
     * deletes the cached rows before saving only when it is 2.
     */
    private static int flag = 0;
    private String title;
    private long exitTime = 0;
    private static String openID;
    /**
     * Captured when a refresh starts and saved by MyHandler as the last successful refresh stamp,
     * which the 15-minute check reads back.
     */
    private static long now;
    private static int tatalpage;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This value is the owner id for cached rows and the key for every stored page, total and
        // timestamp value in this class.
        openID = "2erew-45rew-bsdfa-45yewdf-3rsqf";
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
        // Before onCreateView, adapter and mListView are not yet built, so visibility changes are
        // ignored.
        if (newslayout != null) {
            if (isVisibleToUser) {
                // 判断用户网络状况
                if (!Utils.isConnect(mContext)) {
                    // Offline, only the cached rows are shown and no request is made.
                    msgs = DBService.getCustomGZHMsgBytime(mContext, openID);
                    adapter.setQueryRes(msgs);
                    adapter.notifyDataSetChanged();
                } else {
                    displayLocalData();
                    now = System.currentTimeMillis();
                    System.out.println("now============" + now);
                    // Milliseconds since the stored refresh stamp; a stored 0 means no refresh has
                    // ever succeeded.
                    long elapsed = (now - SharedPreferencesUtil.getLong(mContext, openID, openID));
                    long day = elapsed / (24 * 60 * 60 * 1000);
                    long hour = (elapsed / (60 * 60 * 1000) - day * 24);
                    long min = ((elapsed / (60 * 1000)) - day * 24 * 60 - hour * 60);
                    // Day, hour and minute parts recombine into the total whole minutes, e.g.
                    // elapsed 3,725,000 ms gives day 0, hour 1, min 2, so timevalve is 62.
                    long timevalve = day * 24 * 60 + hour * 60 + min;
                    System.out.println("时间差===============" + timevalve);
                    // Refreshes when no stamp exists or at least 15 minutes have passed; otherwise
                    // a refresh happens only if the cache turned out empty.
                    if (SharedPreferencesUtil.getLong(mContext, openID, openID) == 0 || timevalve >= 15) {
                        // 刷新
                        mListView.setPullLoadEnable(true);
                        mListView.setPullRefreshEnable(true);
                        // 显示 上次刷新时间
                        mListView.mPullRefreshing = true;
                        mListView.mHeaderView.setVisiableHeight(140);
                        mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
                        mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
                        mListView.resetHeaderHeight();
                        flag = 1;
                        page = 1;
                        // Requests page 1 with 12 items; flag 1 makes MyHandler append to the list
                        // without deleting the cache first.
                        HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(12), new MyHandler(this));
                    } else {
                        if (msgs.size() == 0) {
                            mListView.setPullLoadEnable(true);
                            mListView.setPullRefreshEnable(true);
                            // 显示 上次刷新时间
                            mListView.mPullRefreshing = true;
                            mListView.mHeaderView.setVisiableHeight(140);
                            mListView.mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
                            mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
                            mListView.resetHeaderHeight();
                            flag = 1;
                            page = 1;
                            HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(12), new MyHandler(this));
                        }
                    }
                }
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned to the framework, which attaches it.
        newslayout = LayoutInflater.from(getActivity()).inflate(R.layout.circlelistlayout, null);

        // The application context is kept in a static field, so it stays valid after this
        // fragment's activity is gone.
        mContext = getActivity().getApplicationContext();
        // 自动增加应用启动数量统计接口
        PushAgent.getInstance(mContext).onAppStart();
        // 初始化list item
        initView();
        // 将页码置为1
        page = 1;
        // Resets the total-page count; onLoadMore reads the stored total from preferences instead.
        tatalpage = 0;
        return newslayout;
    }

    /*
     * 初始化
     */
    private void initView() {
        // 初始化加载数据框
        mDialog = new LoadingDialog(getActivity(), getString(R.string.loading));
        //初始化控件
        mListView = (XListView) newslayout.findViewById(R.id.gzh_msg_listview);
        // 初始化
        adapter = new FragmentAdapter(mContext, msgs);
        // 设置支持上拉加载的标志
        mListView.setPullLoadEnable(true);
        // 设置数据源
        mListView.setAdapter(adapter);
        // 清空数据源
        msgs.clear();
        adapter.notifyDataSetChanged();
        // 设置listview点击监听
        mListView.setOnItemClickListener(this);
        mListView.setXListViewListener(this);
    }

    /*
     * listview点击
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // 获取点击的条目
            GzhMsgItem item = (GzhMsgItem) parent.getAdapter().getItem(position);
            // Marks the row read in the cache by id, then marks every in-memory row with the same
            // title, so duplicates by title all show as read.
            DBService.setCustomGZHMsgStatus(mContext, item.getId());
            for (int i = 0; i < msgs.size(); i++) {
                if (item.getTitle().equals(msgs.get(i).getTitle()))
                    msgs.get(i).setStatus(1);
            }
            // 跳转到网页界面
            Intent it = new Intent();
            it.putExtra("url", item.getUrl());
            it.putExtra("title", "点赞党");
            it.putExtra("imgurl", item.getImgUrl());
            it.putExtra("titlecontent", item.getTitle());
            it.setClass(mContext, JingxuanDetailActivity.class);
            // Any failure in lookup, marking or navigation is printed and the tap is otherwise
            // ignored.
            startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 将本地缓存内容显示在列表listview中
     */
    private void displayLocalData() {
        // Shows the cached rows immediately so the list is not empty while a network reply is
        // pending.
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
        // 重新展示缓存内容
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
        // With no network, the refresh animation is stopped right away instead of waiting for a
        // reply.
        if (!Utils.isConnect(mContext)) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
            mListView.stopRefresh();
        } else {
            // 显示 上次刷新时间
            
            mListView.setRefreshTime(SharedPreferencesUtil.getString(mContext, "REFRESHTIME", openID));
            page = 1;
            HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(12), new MyHandler(this));
            // Flag 2 tells MyHandler to delete the cached rows before storing the new first page.
            flag = 2;
            
            now = System.currentTimeMillis();
        }
    }

    public void onLoadMore() {
        // A stored page of 0 means nothing was loaded yet; treating it as page 1 makes the next
        // request page 2.
        if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) == 0) {
            SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, 1);
        }
        // The next page is one past the stored page; e.g. stored 3 requests page 4, and with a
        // stored total of 3 the check below stops instead.
        page = SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) + 1;
        // Loading stops once the stored page reaches the stored total. A total of 0,
        // meaning none received yet, never stops it.
        if (SharedPreferencesUtil.getInteger(mContext, "OPENIDPAGE", openID) >= SharedPreferencesUtil.getInteger(
                mContext, "OPENIDTOTALPAGE", openID)
                && SharedPreferencesUtil.getInteger(mContext, "OPENIDTOTALPAGE", openID) != 0) {
            mListView.stopLoadMore();
        } else {
            HttpInterface.getNewsMsg(mContext, String.valueOf(page), String.valueOf(12), new MyHandler(this));
            flag = 1;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms exits; e.g. presses at t and t+1500 ms exit,
            // while t and t+2500 ms only show the hint again.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getActivity(), R.string.exist_again, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                handled = true;
            } else {
                // The image cache on the SD card is cleared on exit only when the stored
                // AUTOCLEARCACHE setting is 1.
                if (SharedPreferencesUtil.getInteger(mContext, "AUTOCLEARCACHE", "autoclearcache") == 1) {
                    BitmapCache bitmapCache = new BitmapCache(mContext);
                    bitmapCache.clearSdcardCache();
                }
                getActivity().finish();// 整个应用退出
                System.exit(0);
            }
        }
        return handled;
    }

    /*
     * 定义json数据处理handler方法
     * 
     */
    public static class MyHandler extends Handler {
        /**
         * handleMessage never reads this reference and works only on the static fields.
         */
        WeakReference<DianzanFragment> mFragment;

        public MyHandler(DianzanFragment fragment) {
            mFragment = new WeakReference<DianzanFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only the success message is handled; any other what value is dropped.
            switch (msg.what) {
            case Constant.RESULT_GETNEWS_SUCCESS:

                try {
                   

                    String res = msg.obj.toString();
                    System.out.println("res--------------" + res);
                    if (res == null) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    } else if ("".equals(res)) {
                        

                    } else {
                        JSONObject obj = new JSONObject(res);

                        String ret = obj.getString("showapi_res_code");
                        
                        // A result code of 0 means the body holds data; any other code shows the
                        // timeout message and still ends the loading state below.
                        if (Integer.parseInt(ret) == 0) {
                            // 保存刷新时间
                            // 设置当前系统时间为刷新时间
                            
                            SharedPreferencesUtil.saveLong(mContext, openID, openID, now);
                            // 提取json中数据并显示到listview上
                            JSONObject object2 = obj.getJSONObject("showapi_res_body").getJSONObject("pagebean");
                            // 解析总页数
                            tatalpage = object2.getInt("allPages");
                            SharedPreferencesUtil.saveInteger(mContext, "OPENIDTOTALPAGE", openID, tatalpage);
                            // arg1 is handled as the reply's page number: 1 replaces the rows and
                            // anything higher appends to them.
                            if (msg.arg1 == 1) {
                                // 清空数据源
                                msgs.clear();
                            }
                            JSONArray array = object2.getJSONArray("contentlist");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                GzhMsgItem msgItem = new GzhMsgItem();
                                msgItem.setTitle(item.getString("title"));
                                
                                // contentImg is optional. Any other missing key throws, which
                                // skips the rest of the batch and the updates below. The catch then
                                // shows the cached rows and ends the loading state.
                                if (item.has("contentImg")) {
                                    msgItem.setImgUrl(item.getString("contentImg"));
                                }
                                msgItem.setId(item.getString("id"));
                                msgItem.setUrl(item.getString("url"));
                                msgItem.setDate(item.getString("date"));
                                msgItem.setTag(item.getString("userName"));
                                msgs.add(msgItem);
                            }

                            // Only a pull-down refresh drops the old cache, so a first-page load
                            // that clears the list still saves over the existing cache.
                            if (flag == 2) {
                                // 删除原有缓存数据
                                DBService.deletehuancunCustomGZHMsg(mContext, openID);
                            }
                            // 写入缓存并更新status
                            DBService.saveCustomGZHMsg(mContext, openID, msgs);
                            // The page counter moves only once its page is stored.
                            SharedPreferencesUtil.saveInteger(mContext, "OPENIDPAGE", openID, msg.arg1);
                        } else {
                            Toast.makeText(mContext, R.string.error_timeout, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // 关闭加载框
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    adapter.setQueryRes(msgs);
                    adapter.notifyDataSetChanged();
                    // 停止跟新
                    // 关闭刷新和加载更多动画
                    mListView.stopRefresh();
                    mListView.stopLoadMore();

                    /*
                     * 获得当前系统时间，显示在上次刷新时间中
                     */
                    String time = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒").format(new Date());
                    mListView.setRefreshTime(time);
                    // 保存设置的刷新时间为新数据的刷新时间
                    SharedPreferencesUtil.saveString(mContext, "REFRESHTIME", openID, time);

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

}
