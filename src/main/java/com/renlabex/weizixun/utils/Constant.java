/*
 * Shared constants: showapi credentials and the two endpoint URLs that HttpInterface puts into its
 * request URLs, the page size, and the Message.what codes that HttpInterface's replies carry.
 */
package com.renlabex.weizixun.utils;

public class Constant {
	public final static String showapi_appid = "YOUR_SHOWAPI_APPID";
	public final static String showapi_sign = "YOUR_SHOWAPI_SIGN";
	public final static String BAIDUAK = "YOUR_BAIDU_AK";
	public final static String BAIDUAKCESHI = "YOUR_BAIDU_TEST_AK";
	
	public final static String versionCode = "1.0.1";
	public final static String versionTime = "2015-8-11";
	
	public final static String MAIN_SERVERPATH = "http://route.showapi.com/582-2";
	public final static String WEIIXNJINGXUAN_SERVERPATH = "http://route.showapi.com/181-1";
	/**
	 * Sent as the num query value, so each getWeiixinMsg request asks for 20 items per page.
	 */
	public final static int PAGENUM = 20;

	public final static int RESULT_GETCUSTOM_SUCCESS = 1;
	public final static int RESULT_GETWEIXIN_SUCCESS = 9;
	public final static int RESULT_GETNEWS_SUCCESS = 10;
	
	public final static int CONNECT_ERROR = -3;
}
