// Stand-in for the location service SDK's options. The stand-in client always gives the address,
// so the options change nothing.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode { Hight_Accuracy }

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
