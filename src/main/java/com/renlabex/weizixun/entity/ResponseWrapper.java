package com.renlabex.weizixun.entity;

/**
 * 天气接口返回的外层结构，Gson 只需读出 error：0 成功，-3 表示该地点无结果
 */
public class ResponseWrapper {
	private int error;

	public int getError() {
		return error;
	}
}
