/*
 * Subclass of WXCallbackActivity that keeps the parent's handler setup unchanged and only prints a
 * console line when created.
 */
package com.renlabex.weizixun.wxapi;

import android.os.Bundle;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

	@Override
	protected void initWXHandler() {
		super.initWXHandler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("WXEntryActivity");
	}

}
