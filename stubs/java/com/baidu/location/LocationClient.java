// Stand-in for the location service SDK's client. The device's place is taken from system
// properties location.city and location.district (null when not set) and handed to each
// listener on the main thread, unless the client is stopped first.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		final BDLocation location = new BDLocation(System.getProperty("location.city"), System.getProperty("location.district"));
		Handler handler = new Handler(Looper.getMainLooper());
		for (final BDLocationListener listener : listeners) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						listener.onReceiveLocation(location);
					}
				}
			});
		}
	}

	public void stop() {
		started = false;
	}
}
