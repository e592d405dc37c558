/*
 * Exercises the first tab's XListView against the replacement server, and in two tests against
 * throwaway servers. It covers the first load, the database cache, the fifteen-minute refetch
 * rule, pull-to-refresh, load-more paging, opening an article, offline use and replies the app
 * cannot use. open() builds a new MTabActivty and repoints activity and list, so later helper
 * calls act on the newest screen. The database and preferences carry over between opens within a
 * test. The last fetch time is stored under OPENID/OPENID and the page counter under
 * OPENIDPAGE/OPENID.
 */
package com.renlabex.weizixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlabex.weizixun.dbservice.DBService;
import com.renlabex.weizixun.entity.GzhMsgItem;
import com.renlabex.weizixun.fragment.RedianFragment;
import com.renlabex.weizixun.utils.Constant;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;
import com.renlabex.weizixun.view.XListView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The first tab, 热点 (typeId 0, three pages of five, five, two rows on the replacement server). */
public class NewsListTest extends AppTestBase {
	/**
	 * Key under which the 热点 tab's messages are cached in DBService and its fetch time and page
	 * counter are stored in preferences.
	 */
	static final String OPENID = "redian-1237ef45-3rsc-432ewds-fseqy5w";

	MTabActivty activity;
	XListView list;

	XListView open() throws Exception {
		activity = Robolectric.setupActivity(MTabActivty.class);
		list = (XListView) MainScreenTest.list((ViewPager) activity.findViewById(R.id.content_pager), 0);
		return list;
	}

	/**
	 * Leaves out the two adapter rows that are not articles.
	 */
	int rows() {
		return list.getAdapter().getCount() - 2;
	}

	void pull() {
		// A 390-pixel downward drag, from y 10 to y 400, fed straight into onTouchEvent; the tests
		// expect it to start a refresh.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	void loadMore() {
		// The last adapter position is the load-more row, so clicking its view asks for the next
		// page.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	/** Points the app's proxy at a server that answers every request with body. */
	static HttpServer answering(String body) throws Exception {
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		broken.createContext("/", exchange -> {
			byte[] data = body.getBytes("UTF-8");
			// The content length is the length of the UTF-8 bytes, not of the string, so non-ASCII
			// bodies are sent whole.
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		broken.start();
		System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
		return broken;
	}

	/** Gives a request that should not have been sent the time to come back. */
	static void settle() throws Exception {
		// The 500 ms sleep lets a background request finish. The waitFor(() -> true) call then
		// idles the main looper once, so any reply it posted gets handled.
		Thread.sleep(500);
		waitFor(() -> true);
	}

	@Test
	public void showsRowsCachesThemAndFetchesAgainAfterFifteenMinutes() throws Exception {
		open();
		// Waiting for the refresh to end as well as for five rows keeps a late refresh from
		// changing later checks.
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		View row = list.getAdapter().getView(1, null, list);
		GzhMsgItem first = (GzhMsgItem) list.getAdapter().getItem(1);
		assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(first.getDate(), ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals(first.getTag(), ((TextView) row.findViewById(R.id.tag)).getText().toString());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.imglink);
		waitFor(() -> thumbnail.getDrawable() != null);
		// All five loaded rows are written to the cache under OPENID.
		assertEquals(5, DBService.getCustomGZHMsgBytime(activity, OPENID).size());

		DBService.deletehuancunCustomGZHMsg(activity, OPENID);
		// Leaves one cached row; reopening within fifteen minutes of the last fetch must show only
		// the cache, so rows() stays 1 after settle().
		DBService.saveCustomGZHMsg(activity, OPENID, Arrays.asList(first));
		open();
		settle();
		assertEquals(1, rows());

		long fetched = SharedPreferencesUtil.getLong(activity, OPENID, OPENID);
		// Moves the stored fetch time back by exactly 900 000 ms (15 × 60 × 1000); from T it
		// becomes T − 900000, and the next open fetches again.
		SharedPreferencesUtil.saveLong(activity, OPENID, OPENID, fetched - 15 * 60 * 1000);
		open();
		waitFor(() -> rows() == 5);
	}

	@Test
	public void pullToRefreshReplacesTheCache() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		GzhMsgItem old = new GzhMsgItem();
		old.setId("old");
		old.setTitle("old");
		old.setDate("2015-08-01 08:00:00");
		// An extra cached row; after the refresh the cache holds 5, not 6, so the refresh replaces
		// the cache instead of adding to it.
		DBService.saveCustomGZHMsg(activity, OPENID, Arrays.asList(old));
		TextView time = (TextView) list.mHeaderView.findViewById(R.id.xlistview_header_time);
		// Cleared so that a non-empty header time afterwards shows the refresh updated it.
		time.setText("");
		pull();
		assertTrue(list.mPullRefreshing);
		waitFor(() -> !list.mPullRefreshing);
		assertEquals(5, DBService.getCustomGZHMsgBytime(activity, OPENID).size());
		assertEquals(5, rows());
		assertTrue(time.getText().length() > 0);
	}

	@Test
	public void loadMoreAppendsPagesAndStopsAtTheLast() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		loadMore();
		// The replacement server gives pages of 5, 5 and 2, so the rows go 5, 10, 12.
		waitFor(() -> rows() == 10);
		loadMore();
		waitFor(() -> rows() == 12);
		loadMore();
		// A third load-more leaves the counter at 3, the last page, and settle() confirms that no
		// rows are added.
		assertEquals(3, SharedPreferencesUtil.getInteger(activity, "OPENIDPAGE", OPENID));
		settle();
		assertEquals(12, rows());
	}

	@Test
	public void openingARowMarksItReadAndShowsTheArticle() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		GzhMsgItem item = (GzhMsgItem) list.getAdapter().getItem(1);
		// Clicks adapter position 1, the first article. Its status becomes 1, its title turns
		// gray, and the cached copy, first in the database's order, is marked as read too.
		list.performItemClick(null, 1, 1);
		assertEquals(1, item.getStatus());
		assertEquals(Color.GRAY, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.title))
				.getCurrentTextColor());
		assertEquals(1, DBService.getCustomGZHMsgBytime(activity, OPENID).get(0).getStatus());

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(JingxuanDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(item.getTitle(), intent.getStringExtra("titlecontent"));
		// The detail screen is built from the started intent, so it sees the extras the list sent.
		JingxuanDetailActivity detail = Robolectric.buildActivity(JingxuanDetailActivity.class, intent).setup().get();
		assertEquals("热点", ((TextView) detail.findViewById(R.id.title_text)).getText().toString());
		assertEquals(item.getUrl(), shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
		// The fanhui view is the detail screen's back button and finishes the activity.
		detail.findViewById(R.id.fanhui).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void offlineKeepsCachedRowsAndSaysTheNetworkIsDown() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		offline();
		// Reopening offline still shows the five cached rows.
		open();
		assertEquals(5, rows());
		pull();
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// Offline, a pull only shows the toast and never enters the refreshing state.
		assertFalse(list.mPullRefreshing);
		// Without the reset, the earlier toast would satisfy the next check.
		ShadowToast.reset();
		loadMore();
		settle();
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows());
	}

	@Test
	public void aServiceErrorShowsATimeoutToastAndKeepsTheRows() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		Message msg = new Message();
		// Builds the message a first-page fetch would deliver, but with showapi_res_code −1. A
		// fresh handler must show error_timeout and leave the rows and the cache untouched.
		msg.what = Constant.RESULT_GETNEWS_SUCCESS;
		msg.arg1 = 1;
		msg.obj = "{\"showapi_res_code\":-1,\"showapi_res_error\":\"参数错误\"}";
		new RedianFragment.MyHandler(null).handleMessage(msg);
		assertEquals(activity.getString(R.string.error_timeout), ShadowToast.getTextOfLatestToast());
		assertEquals(5, rows());
		assertEquals(5, DBService.getCustomGZHMsgBytime(activity, OPENID).size());
	}

	@Test
	public void anUnreadableReplyKeepsTheRowsEndsLoadingAndKeepsThePage() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		// first the reply HttpInterface makes of a timeout, then a page whose second row has no url
		HttpServer broken = answering("{'errorcode':-1}");
		try {
			pull();
			waitFor(() -> !list.mPullRefreshing);
			assertEquals(5, rows());
			assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_timeout)));
			// The first server is stopped before broken is reassigned, so the finally block stops
			// whichever server is current.
			broken.stop(0);
			broken = answering("{\"showapi_res_code\":0,\"showapi_res_body\":{\"pagebean\":{\"allPages\":3,\"contentlist\":["
					+ "{\"title\":\"a\",\"id\":\"a\",\"url\":\"u\",\"date\":\"2015-08-01 08:00:00\",\"userName\":\"n\"},"
					+ "{\"title\":\"b\",\"id\":\"b\"}]}}}");
			ShadowToast.reset();
			// Even the first, complete row is not appended; the whole page is dropped because its
			// second row lacks fields.
			loadMore();
			waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.error_timeout)));
			assertEquals(5, rows());
		} finally {
			broken.stop(0);
			// Points the proxy back at the shared replacement server for the rest of the test and
			// for later tests.
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		loadMore();
		waitFor(() -> rows() == 10);
		// The failed load-more did not advance the counter, so this load fetches page 2.
		assertEquals(2, SharedPreferencesUtil.getInteger(activity, "OPENIDPAGE", OPENID));
	}

	@Test
	public void comingBackAfterFifteenMinutesStartsAgainFromPageOne() throws Exception {
		open();
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		loadMore();
		waitFor(() -> rows() == 10);
		long fetched = SharedPreferencesUtil.getLong(activity, OPENID, OPENID);
		// Ages the fetch time by fifteen minutes, as in the first test.
		SharedPreferencesUtil.saveLong(activity, OPENID, OPENID, fetched - 15 * 60 * 1000);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
		// Passing false switches without smooth scrolling, so leaving and returning to tab 0
		// happen at once.
		pager.setCurrentItem(1, false);
		pager.setCurrentItem(0, false);
		waitFor(() -> rows() == 5 && !list.mPullRefreshing);
		loadMore();
		// The list starts again from page one, so load-more reaches 10 rows again instead of
		// asking for page 3.
		waitFor(() -> rows() == 10);
	}
}
