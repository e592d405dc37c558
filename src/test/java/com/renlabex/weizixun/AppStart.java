package com.renlabex.weizixun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlabex.weizixun.entity.GzhMsgItem;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: does the host's part for the launcher activity with the replacement
 * server behind the proxy, prints what the main screen shows and writes target/main-screen.png
 * and target/drawer.png. Run as the README says.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	/** Hides AppTestBase's exit trap: the start leaves System.exit to the app, and native graphics fail under a security manager. */
	@BeforeClass
	public static void trapExit() {
	}

	static void screenshot(View view, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote " + file);
	}

	@Test
	public void start() throws Exception {
		// The native graphics runtime sets itself up on its first call, and fails when that call comes
		// from an image thread (JniConstants: Class not found): one decode here makes it the main thread.
		BitmapFactory.decodeFile("stubs/data/img/qing.png");
		MTabActivty activity = Robolectric.setupActivity(MTabActivty.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.content_pager);
		ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
				.findViewById(R.id.gzh_msg_listview);
		TextView city = (TextView) activity.findViewById(R.id.text_city);
		TextView temp = (TextView) activity.findViewById(R.id.temp);
		waitFor(() -> list.getAdapter().getCount() > 2 && temp.getText().length() > 0);
		Thread.sleep(1000);
		waitFor(() -> true);

		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(pager.getAdapter().getPageTitle(i)).append(' ');
		}
		System.out.println("tabs: " + tabs);
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			GzhMsgItem item = (GzhMsgItem) list.getAdapter().getItem(i);
			System.out.println("row: " + item.getTitle() + " | " + item.getDate() + " | " + item.getTag());
		}
		System.out.println("drawer: " + city.getText() + " " + temp.getText() + " "
				+ ((TextView) activity.findViewById(R.id.pm_tv)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.pm_img)).getText());
		screenshot(activity.getWindow().getDecorView(), "target/main-screen.png");

		MTabActivty.mDrawerLayout.openDrawer(Gravity.LEFT);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screenshot(activity.getWindow().getDecorView(), "target/drawer.png");
	}
}
