/*
 * Tests the weather drawer fragment. Location comes from the location.city and location.district
 * system properties, which @After clears. Weather is fetched through the proxy. The last load time
 * is kept under MTABTIME/mtabtime and limits reloads. Several tests skip the network and hand
 * canned replies to menu.handler through weather(), so the PM2.5 bands and the background choice
 * can be checked one value at a time. Backgrounds are compared by the drawable resource id that
 * Robolectric's shadow records.
 */
package com.renlabex.weizixun.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlabex.weizixun.AppTestBase;
import com.renlabex.weizixun.MTabActivty;
import com.renlabex.weizixun.R;
import com.renlabex.weizixun.utils.SharedPreferencesUtil;

import java.io.File;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The weather drawer, against the replacement weather service. */
public class MenuLeftFragmentTest extends AppTestBase {
	MTabActivty activity;
	MenuLeftFragment menu;

	MenuLeftFragment open() {
		activity = Robolectric.setupActivity(MTabActivty.class);
		// The fragment lives in the framework FragmentManager, not the support one, under the tag
		// "menu_left".
		menu = (MenuLeftFragment) activity.getFragmentManager().findFragmentByTag("menu_left");
		return menu;
	}

	String text(int id) {
		return ((TextView) menu.getView().findViewById(id)).getText().toString();
	}

	int backgroundRes(View view) {
		// Robolectric's shadow drawable records which resource it was inflated from, so views can
		// be compared with R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Hours 7 to 17 count as day: 6 and 18 are both night.
	 */
	static boolean daytime() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hour > 6 && hour < 18;
	}

	/**
	 * Only arg1 is set, to MenuLeftFragment.succeed. pm25 and weather are pasted into the JSON
	 * unescaped, so they must not contain quotes. The reply carries one city and one day.
	 */
	void weather(String pm25, String weather) {
		Message msg = new Message();
		msg.arg1 = MenuLeftFragment.succeed;
		msg.obj = "{\"error\":0,\"status\":\"success\",\"date\":\"2015-08-11\",\"results\":[{\"currentCity\":\"北京\","
				+ "\"pm25\":\"" + pm25 + "\",\"weather_data\":[{\"date\":\"周二 08月11日 (实时：30℃)\",\"dayPictureUrl\":\"\","
				+ "\"nightPictureUrl\":\"\",\"weather\":\"" + weather + "\",\"wind\":\"微风\",\"temperature\":\"32 ~ 24℃\"}]}]}";
		menu.handler.handleMessage(msg);
	}

	@After
	public void noPlace() {
		System.clearProperty("location.city");
		System.clearProperty("location.district");
	}

	@Test
	public void unknownDistrictFallsBackToTheCityAndShowsItsWeather() throws Exception {
		System.setProperty("location.city", "上海市");
		// An unknown district makes the drawer fall back to the city, shown without 市. The
		// temperature, PM2.5 88 (the little band) and four forecast rows are what the replacement
		// reply for 上海 is expected to carry.
		System.setProperty("location.district", "火星区");
		open();
		waitFor(() -> "上海".equals(text(R.id.text_city)));
		assertEquals("31℃", text(R.id.temp));
		assertEquals("PM2.5:88", text(R.id.pm_tv));
		assertEquals(activity.getString(R.string.pollution_little), text(R.id.pm_img));
		assertEquals(R.drawable.ic_dl_c, backgroundRes(menu.getView().findViewById(R.id.pm_img)));
		assertEquals(4, ((ListView) menu.getView().findViewById(R.id.tianqi_listview)).getAdapter().getCount());
		assertEquals(daytime() ? R.drawable.duoyun_baitian : R.drawable.duoyun_wanshang,
				backgroundRes(MTabActivty.mDrawerLayout));
	}

	@Test
	public void noCityMeansBeijingWithAToast() throws Exception {
		open();
		waitFor(() -> "北京".equals(text(R.id.text_city)));
		// With no city property at all, Beijing is used and this toast is shown.
		assertTrue(ShadowToast.showedToast("未能获取城市信息，默认城市为北京"));
	}

	@Test
	public void aFailedRequestShowsAToast() throws Exception {
		// Binding and then closing a socket yields a port with no listener, so requests through
		// the proxy fail to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			open();
			waitFor(() -> ShadowToast.showedToast("获取天气信息出错"));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
	}

	@Test
	public void reloadsAtMostEveryFifteenMinutes() throws Exception {
		open();
		waitFor(() -> "北京".equals(text(R.id.text_city)));
		// Fourteen minutes ago is inside the fifteen-minute window, so onResume must not reload
		// and the stored time stays unchanged.
		long loaded = System.currentTimeMillis() - 14 * 60 * 1000;
		SharedPreferencesUtil.saveLong(activity, "MTABTIME", "mtabtime", loaded);
		menu.onPause();
		menu.onResume();
		// The 1.5 s wait gives an unwanted request time to finish and update the stored time.
		Thread.sleep(1500);
		waitFor(() -> true);
		assertEquals(loaded, SharedPreferencesUtil.getLong(activity, "MTABTIME", "mtabtime"));
		// One more minute makes fifteen, so the next onResume reloads and writes a newer time.
		SharedPreferencesUtil.saveLong(activity, "MTABTIME", "mtabtime", loaded - 60 * 1000);
		menu.onResume();
		waitFor(() -> SharedPreferencesUtil.getLong(activity, "MTABTIME", "mtabtime") > loaded);
	}

	@Test
	public void pmBandsSetTheWordAndBadge() {
		open();
		// Band edges: 74 none; 75–99 little; 100–149 mild; 150–199 moderate; 200 severe. For
		// example 99 gives little with ic_dl_c, and 100 gives mild with ic_dl_d.
		String[] values = { "74", "75", "99", "100", "149", "150", "199", "200" };
		int[] words = { R.string.pollution_no, R.string.pollution_little, R.string.pollution_little,
				R.string.pollution_mild, R.string.pollution_mild, R.string.polltion_moderate, R.string.polltion_moderate,
				R.string.polltion_severe };
		int[] badges = { R.drawable.ic_dl_b, R.drawable.ic_dl_c, R.drawable.ic_dl_c, R.drawable.ic_dl_d,
				R.drawable.ic_dl_d, R.drawable.ic_dl_e, R.drawable.ic_dl_e, R.drawable.ic_dl_f };
		for (int i = 0; i < values.length; i++) {
			weather(values[i], "晴");
			assertEquals(values[i], activity.getString(words[i]), text(R.id.pm_img));
			assertEquals(values[i], badges[i], backgroundRes(menu.getView().findViewById(R.id.pm_img)));
		}
		// An empty pm25 leaves the label as "PM2.5:" and shows no_data.
		weather("", "晴");
		assertEquals("PM2.5:", text(R.id.pm_tv));
		assertEquals(activity.getString(R.string.no_data), text(R.id.pm_img));
	}

	@Test
	public void theFirstDaysWeatherAndTheHourPickTheBackground() {
		open();
		// A compound forecast follows its first part: 晴转多云 maps like 晴 and 阴转小雨 like 阴.
		String[] weathers = { "晴", "晴转多云", "雾", "多云", "阴", "阴转小雨", "雷阵雨", "中雨", "特大暴雨", "雨夹雪", "霾" };
		int[] day = { R.drawable.qing_baitian, R.drawable.qing_baitian, R.drawable.wu_baitian, R.drawable.duoyun_baitian,
				R.drawable.bg_overcast, R.drawable.bg_overcast, R.drawable.bg_thunder_storm, R.drawable.xiaoyu_baitian,
				R.drawable.tedabaoyu_baitian, R.drawable.xue_baitian, R.drawable.shachenbao_baitian };
		int[] night = { R.drawable.bg_fine_night, R.drawable.bg_fine_night, R.drawable.wu_wanshang,
				R.drawable.duoyun_wanshang, R.drawable.yin_wanshang, R.drawable.yin_wanshang, R.drawable.leizhenyu_wanshang,
				R.drawable.xiaoyu_wanshang, R.drawable.tedabaoyu_wanshang, R.drawable.xue_wanshang,
				R.drawable.shachenbao_wanshang };
		for (int i = 0; i < weathers.length; i++) {
			weather("45", weathers[i]);
			assertEquals(weathers[i], daytime() ? day[i] : night[i], backgroundRes(MTabActivty.mDrawerLayout));
		}
		// 冰雹 is in no listed group and gets the same sand-storm background as 霾.
		weather("45", "冰雹");
		assertEquals(daytime() ? R.drawable.shachenbao_baitian : R.drawable.shachenbao_wanshang,
				backgroundRes(MTabActivty.mDrawerLayout));
	}

	@Test
	public void exitDialogStaysOrLeavesClearingTheImageCache() throws Exception {
		open();
		menu.getView().findViewById(R.id.menu_exit).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// confirm_button only closes the dialog; the activity keeps running.
		dialog.findViewById(R.id.confirm_button).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		File cached = cachedImageToClear();
		menu.getView().findViewById(R.id.menu_exit).performClick();
		try {
			// cancel_button leaves the app: exit status 0, the activity finishing and the image
			// cache cleared. The SecurityException thrown by the base class's trapped System.exit
			// may surface from this click and is swallowed.
			ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		} catch (SecurityException exit) {
		}
		assertEquals(Integer.valueOf(0), exitStatus);
		assertTrue(activity.isFinishing());
		assertFalse(cached.exists());
	}
}
