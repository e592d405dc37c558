/*
 * A plain Dialog with no title bar whose layout shows a spinner and the message passed in.
 */
package com.renlabex.weizixun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.renlabex.weizixun.R;

/**
 * 加载框：转圈和一行提示文字
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String msg) {
		super(context);
		// The no-title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_tips_loading);
		((TextView) findViewById(R.id.tips_loading_msg)).setText(msg);
	}
}
