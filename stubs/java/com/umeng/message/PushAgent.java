// Stand-in for the push service SDK's agent. The app only reports that it started, which needs
// nothing here.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance = new PushAgent();

	public static PushAgent getInstance(Context context) {
		return instance;
	}

	public void onAppStart() {
	}
}
