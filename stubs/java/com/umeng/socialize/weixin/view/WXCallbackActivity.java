// Stand-in for the share SDK's WeChat callback screen. There is no WeChat here, so it has no
// handler to set up and closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	protected void initWXHandler() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWXHandler();
		finish();
	}
}
