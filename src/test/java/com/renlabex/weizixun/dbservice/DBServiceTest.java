/*
 * Exercises DBService's static methods as callers use them, for subscriptions (GridViewItem),
 * banners (BannerItem) and cached messages (GzhMsgItem) grouped by openid. Each test starts from a
 * new database, because the base class drops DBHelper's shared instance before every test. The
 * builders derive each field from the id, so any row read back shows which one it is.
 */
package com.renlabex.weizixun.dbservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.renlabex.weizixun.AppTestBase;
import com.renlabex.weizixun.entity.BannerItem;
import com.renlabex.weizixun.entity.GridViewItem;
import com.renlabex.weizixun.entity.GzhMsgItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** DBService as callers use it, on a database made from the schema asset. */
public class DBServiceTest extends AppTestBase {
	Context context = RuntimeEnvironment.getApplication();

	/**
	 * The fixed avatar bytes {1, 2} and type 3 let the test check that these fields survive a save
	 * and a read.
	 */
	static GridViewItem gzh(String openid) {
		GridViewItem item = new GridViewItem();
		item.setOpenID(openid);
		item.setTitle("公众号" + openid);
		item.setImg("http://img/" + openid);
		item.setAvatar(new byte[] { 1, 2 });
		item.setType(3);
		return item;
	}

	/**
	 * The date string is what banners are ordered by, so the tests can pass plain strings such as
	 * "1" to "4".
	 */
	static BannerItem banner(String id, String time) {
		BannerItem item = new BannerItem();
		item.setId(id);
		item.setTitle("banner" + id);
		item.setImgUrl("http://img/" + id);
		item.setContent("content" + id);
		item.setDate(time);
		return item;
	}

	/**
	 * Count starts at 0, so one addGZHMsgCommCount call must give exactly 1.
	 */
	static GzhMsgItem msg(String id, String title, String time) {
		GzhMsgItem item = new GzhMsgItem();
		item.setId(id);
		item.setTitle(title);
		item.setDate(time);
		item.setCount(0);
		return item;
	}

	static List<String> ids(List<BannerItem> banners) {
		List<String> ids = new ArrayList<String>();
		for (BannerItem banner : banners) {
			ids.add(banner.getId());
		}
		return ids;
	}

	@Test
	public void subscriptionsAreSavedOncePerOpenidListedAndDeleted() {
		DBService.saveGZH(context, gzh("a"));
		// Saving openid "a" twice still leaves one row, so the table holds 2 subscriptions, not 3.
		DBService.saveGZH(context, gzh("a"));
		DBService.saveGZH(context, gzh("b"));
		List<GridViewItem> saved = DBService.getGZHFromLocal(context);
		assertEquals(2, saved.size());
		assertEquals("公众号a", saved.get(0).getTitle());
		assertEquals("http://img/a", saved.get(0).getImg());
		assertArrayEquals(new byte[] { 1, 2 }, saved.get(0).getAvatar());
		assertEquals(3, saved.get(0).getType());
		// Deletion goes by openid: a newly built item with openid "a" removes the saved one.
		DBService.delGZH(context, gzh("a"));
		assertEquals("b", DBService.getGZHFromLocal(context).get(0).getOpenID());
		assertEquals(1, DBService.getGZHFromLocal(context).size());
	}

	@Test
	public void bannersAreSavedListedNewestFirstFetchedAndUpdated() {
		DBService.saveBanners(context, banner("1", "2015-08-01"));
		// A second save with the same id is ignored; getBannerItemById("1") still returns
		// 2015-08-01.
		DBService.saveBanners(context, banner("1", "2015-08-09"));
		DBService.saveBanners2(context, Arrays.asList(banner("2", "2015-08-03"), banner("3", "2015-08-02")));
		// Newest date first: 2 (08-03), 3 (08-02), 1 (08-01).
		assertEquals(Arrays.asList("2", "3", "1"), ids(DBService.getBanners(context)));
		assertEquals("2015-08-01", DBService.getBannerItemById(context, "1").getDate());
		assertNull(DBService.getBannerItemById(context, "9"));

		BannerItem changed = banner("1", "2015-08-10");
		changed.setTitle("新标题");
		// updateBanner also stores the new date 2015-08-10, so the order becomes 1, 2, 3 and index
		// 1 below is banner 2.
		DBService.updateBanner(context, changed);
		assertEquals("新标题", DBService.getBannerItemById(context, "1").getTitle());
		// Both overloads match the row by image URL; the byte[] form sets img and the String form
		// sets imgpath on the same row.
		DBService.updateBannerImg(context, "http://img/2", new byte[] { 7 });
		DBService.updateBannerImg(context, "http://img/2", "/sdcard/2.png");
		BannerItem second = DBService.getBanners(context).get(1);
		assertArrayEquals(new byte[] { 7 }, second.getImg());
		assertEquals("/sdcard/2.png", second.getImgpath());
	}

	@Test
	public void bannersAreDeletedShownNotShownOrAll() {
		DBService.saveBanners2(context, Arrays.asList(banner("1", "1"), banner("2", "2"), banner("3", "3"), banner("4", "4")));
		// Empty lists delete nothing from either method.
		DBService.delNoDisplayImg(context, new ArrayList<BannerItem>());
		DBService.delDisplayImg(context, new ArrayList<BannerItem>());
		assertEquals(4, DBService.getBanners(context).size());
		// delNoDisplayImg keeps only the listed ids, so banner 4 goes; the list order 3, 2, 1
		// follows the date strings "3" > "2" > "1".
		DBService.delNoDisplayImg(context, Arrays.asList(banner("1", ""), banner("2", ""), banner("3", "")));
		assertEquals(Arrays.asList("3", "2", "1"), ids(DBService.getBanners(context)));
		// delDisplayImg deletes the listed ids, leaving only banner 2; only ids matter here, since
		// the dates are blank.
		DBService.delDisplayImg(context, Arrays.asList(banner("1", ""), banner("3", "")));
		assertEquals(Arrays.asList("2"), ids(DBService.getBanners(context)));
		DBService.delBannerImg(context);
		assertEquals(0, DBService.getBanners(context).size());
	}

	@Test
	public void deltableClearsMessagesAndSubscriptionsAndKeepsBanners() {
		DBService.saveGZH(context, gzh("a"));
		DBService.saveCustomGZHMsg(context, "a", Arrays.asList(msg("1", "t", "1")));
		DBService.saveBanners(context, banner("1", "1"));
		// deltable empties the subscription and message tables and leaves the banner table alone.
		DBService.deltable(context);
		assertEquals(0, DBService.getGZHFromLocal(context).size());
		assertEquals(0, DBService.getCustomGZHMsgBytime(context, "a").size());
		assertEquals(1, DBService.getBanners(context).size());
	}

	@Test
	public void messagesAreUpdatedOrInsertedListedMarkedCountedAndDeleted() {
		DBService.saveCustomGZHMsg(context, "a", Arrays.asList(msg("1", "旧", "2015-08-01"), msg("2", "二", "2015-08-03")));
		DBService.saveCustomGZHMsg(context, "b", Arrays.asList(msg("3", "三", "2015-08-02")));
		// Marks message 1 as read before the same id is saved again.
		DBService.setCustomGZHMsgStatus(context, "1");
		// Saving an existing id updates it in place: the title changes from 旧 to 新 and the read
		// status 1 is kept, so "a" still holds 2 rows.
		DBService.saveCustomGZHMsg(context, "a", Arrays.asList(msg("1", "新", "2015-08-01")));
		List<GzhMsgItem> a = DBService.getCustomGZHMsgBytime(context, "a");
		assertEquals(2, a.size());
		// Newest first: 二 (08-03) comes before 新 (08-01). Openid "b" stays separate.
		assertEquals("二", a.get(0).getTitle());
		assertEquals("新", a.get(1).getTitle());
		assertEquals(1, a.get(1).getStatus());
		assertEquals(0, a.get(0).getStatus());

		new CustomGzhDao(context).addGZHMsgCommCount("2");
		// Message 2 is first by date, so its count going from 0 to 1 shows the increment hit id
		// "2".
		assertEquals(1, DBService.getCustomGZHMsgBytime(context, "a").get(0).getCount());

		// Deleting the cache for "a" leaves "b"'s message in place.
		DBService.deletehuancunCustomGZHMsg(context, "a");
		assertEquals(0, DBService.getCustomGZHMsgBytime(context, "a").size());
		assertEquals(1, DBService.getCustomGZHMsgBytime(context, "b").size());
	}
}
