// Stand-in for the location service SDK's listener, told each location found.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
