/*
 * Calls HttpInterface.getWeiixinMsg with a handler on the main looper that keeps a copy of every
 * message it gets; waitFor runs the looper until one arrives. Online, the reply carries the
 * success code, the page number in arg1 and a JSON page of PAGENUM items. Offline, the handler
 * still gets a message, with an empty body, the same page and a network_error toast.
 */
package com.renlabex.weizixun.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renlabex.weizixun.AppTestBase;
import com.renlabex.weizixun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HttpInterfaceTest extends AppTestBase {
	Context context = RuntimeEnvironment.getApplication();
	List<Message> got = new ArrayList<Message>();
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the message, because the looper recycles the original
			// once handleMessage returns.
			got.add(Message.obtain(msg));
		}
	};

	@Test
	public void weixinPicksReachTheHandlerWithTheirPage() throws Exception {
		// The page is passed as the string "2" and comes back as the int 2 in arg1.
		HttpInterface.getWeiixinMsg(context, "2", handler);
		waitFor(() -> got.size() == 1);
		assertEquals(Constant.RESULT_GETWEIXIN_SUCCESS, got.get(0).what);
		assertEquals(2, got.get(0).arg1);
		JSONObject reply = new JSONObject(got.get(0).obj.toString());
		assertEquals(0, reply.getInt("showapi_res_code"));
		JSONObject pagebean = reply.getJSONObject("showapi_res_body").getJSONObject("pagebean");
		assertEquals(Constant.PAGENUM, pagebean.getJSONArray("contentlist").length());
	}

	@Test
	public void offlineTheHandlerGetsAnEmptyReplyAndAToast() throws Exception {
		offline();
		HttpInterface.getWeiixinMsg(context, "2", handler);
		waitFor(() -> got.size() == 1);
		// Offline, the handler still gets a message, with an empty string as obj and not null.
		assertEquals("", got.get(0).obj);
		assertEquals(2, got.get(0).arg1);
		assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
