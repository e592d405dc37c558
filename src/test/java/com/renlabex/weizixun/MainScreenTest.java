package com.renlabex.weizixun;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

	@Test
	public void opensWithTabsListAndWeather() throws Exception {
		System.setProperty("location.city", "北京市");
		final MTabActivty activity = Robolectric.setupActivity(MTabActivty.class);
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
		assertEquals(19, pager.getAdapter().getCount());
		assertEquals("热点", pager.getAdapter().getPageTitle(0));
		final ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.gzh_msg_listview);
		waitFor(() -> list.getAdapter().getCount() > 2);
		final TextView city = (TextView) activity.findViewById(R.id.text_city);
		waitFor(() -> city.getText().length() > 0);
		System.out.println(list.getAdapter().getCount() + " " + city.getText());
	}
}
