/*
 * Builds the main screen: a DrawerLayout whose left drawer sits beside a ViewPager of
 * news-category fragments. The titles and fragments arrays are matched by index, so a tab's name
 * and its page must stay at the same position in both. Sliding the drawer shifts the pager
 * sideways, and the Back key is offered first to the fragment on the current page, found through
 * reflection.
 */
package com.renlabex.weizixun;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.renlabex.weizixun.fragment.CaijingFragment;
import com.renlabex.weizixun.fragment.ChaorenFragment;
import com.renlabex.weizixun.fragment.DianzanFragment;
import com.renlabex.weizixun.fragment.DuanziFragment;
import com.renlabex.weizixun.fragment.GujinFragment;
import com.renlabex.weizixun.fragment.KejiFragment;
import com.renlabex.weizixun.fragment.LamaFragment;
import com.renlabex.weizixun.fragment.LvxingFragment;
import com.renlabex.weizixun.fragment.MeishiFragment;
import com.renlabex.weizixun.fragment.QicheFragment;
import com.renlabex.weizixun.fragment.RedianFragment;
import com.renlabex.weizixun.fragment.ShenghuoFragment;
import com.renlabex.weizixun.fragment.SifangFragment;
import com.renlabex.weizixun.fragment.TiyuFragment;
import com.renlabex.weizixun.fragment.TuijianFragment;
import com.renlabex.weizixun.fragment.XingzuoFragment;
import com.renlabex.weizixun.fragment.XuebaFragment;
import com.renlabex.weizixun.fragment.YangshengFragment;
import com.renlabex.weizixun.fragment.ZhichangFragment;

/**
 * 主界面：左侧抽屉是天气（MenuLeftFragment），内容是按 typeId 排列的 19 个资讯分类页
 */
public class MTabActivty extends FragmentActivity {
	/**
	 * Public and static, so code outside the activity can open or close the drawer without an
	 * activity reference; each onCreate overwrites it with the newest activity's layout.
	 */
	public static DrawerLayout mDrawerLayout;
	private ViewPager mViewPager;
	private String[] titles = { "热点", "推荐", "段子手", "养生堂", "私房话", "爱生活", "财经迷", "汽车迷", "科技咖", "潮人帮",
			"辣妈帮", "点赞党", "旅行家", "职场人", "美食家", "古今迷", "学霸族", "星座控", "体育迷" };
	/**
	 * Created once per activity instance; the pager adapter hands out these same objects instead
	 * of building new ones.
	 */
	private Fragment[] fragments = { new RedianFragment(), new TuijianFragment(), new DuanziFragment(),
			new YangshengFragment(), new SifangFragment(), new ShenghuoFragment(), new CaijingFragment(),
			new QicheFragment(), new KejiFragment(), new ChaorenFragment(), new LamaFragment(),
			new DianzanFragment(), new LvxingFragment(), new ZhichangFragment(), new MeishiFragment(),
			new GujinFragment(), new XuebaFragment(), new XingzuoFragment(), new TiyuFragment() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cehuamainlayout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		mViewPager = (ViewPager) findViewById(R.id.content_pager);
		// 侧滑：内容随抽屉右移，抽屉后面露出按天气设置的背景
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Moves the pages by the part of the drawer already shown: a 300 px wide drawer at
				// offset 0.5 pushes the content 150 px right.
				mViewPager.setTranslationX(drawerView.getWidth() * slideOffset);
			}
		});
		// 分类页只在 setUserVisibleHint 里取数据，且要它的视图已建好：所有页一次建好，切到哪页都能加载
		mViewPager.setOffscreenPageLimit(fragments.length - 1);
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter asks for a page only when it has not added it yet, and
				// after that it reuses the fragment it holds.
				return fragments[position];
			}

			@Override
			public int getCount() {
				return fragments.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
	}

	/**
	 * 返回键交给当前页的分类 fragment：两秒内按两次退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Fragment fragment = fragments[mViewPager.getCurrentItem()];
		try {
			// getMethod finds only a public onKeyDown(int, KeyEvent), inherited ones included.
			// When the fragment has none, or the call throws, the exception is caught and the key
			// goes to the activity's default handling. A true result means the fragment consumed
			// the key.
			if ((Boolean) fragment.getClass().getMethod("onKeyDown", int.class, KeyEvent.class)
					.invoke(fragment, keyCode, event)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyDown(keyCode, event);
	}
}
