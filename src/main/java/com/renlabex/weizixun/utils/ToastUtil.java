/*
 * Shows a short toast with the given text in the given context.
 */
package com.renlabex.weizixun.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	
	
	public static void showToast(Context context,String strings) {
		Toast.makeText(context, strings, Toast.LENGTH_SHORT).show();
	}

}
