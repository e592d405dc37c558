/*
 * Wraps one GET. sendhttpclient starts the Message at MenuLeftFragment.fail and switches it to
 * succeed only on HTTP 200. The entity is kept for any reply, so a 404 carries its body but still
 * reports fail, while an exception leaves the entity null.
 */
package com.renlabex.weizixun.entity;

import android.os.Message;

import com.renlabex.weizixun.fragment.MenuLeftFragment;
import com.renlabex.weizixun.utils.HttpUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * 一次 GET 的结果：应答的 HttpEntity（无应答时为 null）和交给 Handler 的 Message
 */
public class MHttpEntity {
	private HttpEntity hentity;
	private Message message = new Message();

	public static MHttpEntity sendhttpclient(String url) {
		MHttpEntity mhe = new MHttpEntity();
		mhe.message.arg1 = MenuLeftFragment.fail;
		try {
			HttpResponse response = HttpUtil.get(url);
			mhe.hentity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == 200) {
				mhe.message.arg1 = MenuLeftFragment.succeed;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mhe;
	}

	public HttpEntity getHentity() {
		return hentity;
	}

	public Message getMessage() {
		return message;
	}
}
