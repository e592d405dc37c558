package com.renlabex.weizixun.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET through one shared client that honours the JVM's proxy settings (http.proxyHost,
 * http.proxyPort).
 */
public class HttpUtil {
	private static HttpClient httpClient = new SystemDefaultHttpClient();

	public static HttpResponse get(String url) throws IOException {
		return httpClient.execute(new HttpGet(url));
	}

	/**
	 * 返回应答正文（UTF-8）
	 */
	public static String getRequest(String url) throws IOException {
		return EntityUtils.toString(get(url).getEntity(), "UTF-8");
	}
}
