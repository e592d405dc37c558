/*
 * Builds the weather request URL from a city kept in a static field, so the last setCity call
 * applies to every later getData.
 */
package com.renlabex.weizixun.entity;

import com.renlabex.weizixun.utils.Constant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 天气请求：百度天气接口，按地点（区或城市）查询
 */
public class SendDataBean {
	public static final String WEATHER_SERVERPATH = "http://api.map.baidu.com/telematics/v3/weather";
	private static String city;

	public static void setCity(String city) {
		SendDataBean.city = city;
	}

	public static String getData() {
		String location = "";
		try {
			// A null city leaves location empty; otherwise it is percent-encoded as UTF-8, e.g.
			// "New York" becomes "New+York".
			if (city != null) {
				location = URLEncoder.encode(city, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return WEATHER_SERVERPATH + "?location=" + location + "&output=json&ak=" + Constant.BAIDUAK;
	}
}
