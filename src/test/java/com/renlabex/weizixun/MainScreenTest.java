/*
 * Checks the main tabbed screen: the tab titles and their order, that each tab's list holds its
 * own article type, the two-press back exit, and the WeChat callback activity. Each tab's list is
 * taken from the view of the fragment that the pager's adapter returns. Expected titles are
 * computed from stubs/data/news.json. Page progress is read from the OPENIDPAGE preference. The
 * fragment's static openID field gives the key for that preference.
 */
package com.renlabex.weizixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renlabex.weizixun.entity.GzhMsgItem;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;
import com.renlabex.weizixun.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
	/**
	 * TITLES and TYPE_IDS are parallel, so tab i shows TITLES[i] and articles whose typeId is
	 * TYPE_IDS[i]; 5 is absent, so 爱生活 at index 5 maps to typeId 6.
	 */
	static final String[] TITLES = { "热点", "推荐", "段子手", "养生堂", "私房话", "爱生活", "财经迷", "汽车迷", "科技咖", "潮人帮",
			"辣妈帮", "点赞党", "旅行家", "职场人", "美食家", "古今迷", "学霸族", "星座控", "体育迷" };
	static final int[] TYPE_IDS = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

	/**
	 * Fails with a NullPointerException if the fragment returned for position has no view yet, so
	 * the page must already have been created.
	 */
	static ListView list(ViewPager pager, int position) {
		return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView()
				.findViewById(R.id.gzh_msg_listview);
	}

	@Test
	public void opensWithTabsFirstListAndWeatherDrawer() throws Exception {
		// The drawer is expected to show the city without its trailing 市, so "北京市" becomes "北京".
		System.setProperty("location.city", "北京市");
		MTabActivty activity = Robolectric.setupActivity(MTabActivty.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
		assertEquals(TITLES.length, pager.getAdapter().getCount());
		for (int i = 0; i < TITLES.length; i++) {
			assertEquals(TITLES[i], pager.getAdapter().getPageTitle(i));
		}
		ListView list = list(pager, 0);
		// The adapter holds two rows besides the articles, so a count of 7 means the first page of
		// five articles has arrived.
		waitFor(() -> list.getAdapter().getCount() == 5 + 2);
		TextView city = (TextView) MTabActivty.mDrawerLayout.findViewById(R.id.text_city);
		waitFor(() -> "北京".equals(city.getText().toString()));
		System.clearProperty("location.city");
	}

	@Test
	public void everyTabListsItsOwnType() throws Exception {
		// news.json is a JSON array of articles, each with a typeId and a title; it gives the
		// expected first title and the article count for each tab.
		JsonElement news = JsonParser.parseReader(new FileReader(new File("stubs/data/news.json")));
		MTabActivty activity = Robolectric.setupActivity(MTabActivty.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
		for (int i = 0; i < TYPE_IDS.length; i++) {
			// Selecting the page first makes the pager create it, so list(pager, i) finds a view.
			pager.setCurrentItem(i);
			ListView list = list(pager, i);
			// More than two adapter rows means at least one article has loaded.
			waitFor(() -> list.getAdapter().getCount() > 2);
			String expected = null;
			int articles = 0;
			for (JsonElement article : news.getAsJsonArray()) {
				if (article.getAsJsonObject().get("typeId").getAsInt() == TYPE_IDS[i]) {
					// expected keeps the first matching title and articles counts every match;
					// with 12 articles of the type, expected is the first title and articles ends
					// at 12.
					expected = articles++ == 0 ? article.getAsJsonObject().get("title").getAsString() : expected;
				}
			}
			// Adapter position 1 is the first article, because position 0 is one of the two extra
			// rows.
			assertEquals(TITLES[i], expected, ((GzhMsgItem) list.getAdapter().getItem(1)).getTitle());

			// load-more asks for page 2 only where there is one (five articles a page)
			list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
			// get(null) only works because openID is static; its value keys this tab's OPENIDPAGE
			// entry.
			Field openID = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass().getDeclaredField("openID");
			openID.setAccessible(true);
			String id = (String) openID.get(null);
			// More than five articles means a second page exists, so the counter must reach 2.
			// Otherwise settle() gives any stray request time to return, and the counter must
			// still read 1.
			if (articles > 5) {
				waitFor(() -> SharedPreferencesUtil.getInteger(activity, "OPENIDPAGE", id) == 2);
			} else {
				NewsListTest.settle();
				assertEquals(TITLES[i], 1, SharedPreferencesUtil.getInteger(activity, "OPENIDPAGE", id));
			}
		}
	}

	@Test
	public void backTwiceClearsImageCacheAndLeaves() throws Exception {
		MTabActivty activity = Robolectric.setupActivity(MTabActivty.class);
		File cached = cachedImageToClear();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and only shows the exist_again toast, so the activity
		// keeps running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(activity.getString(R.string.exist_again), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		// exitStatus is recorded by the base class's security manager when the app calls
		// System.exit.
		assertEquals(Integer.valueOf(0), exitStatus);
		// cachedImageToClear set AUTOCLEARCACHE to 1, so leaving is expected to delete the cached
		// image.
		assertFalse(cached.exists());
	}

	@Test
	public void weChatCallbackRunsItsHandlerAndCloses() {
		WXEntryActivity activity = Robolectric.setupActivity(WXEntryActivity.class);
		// The callback activity finishes during its own setup, with no user action.
		assertTrue(activity.isFinishing());
	}
}
