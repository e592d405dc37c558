/*
 * One entry of a news list as plain fields with getters and setters; FragmentAdapter shows title,
 * date and tag, loads imgUrl as the thumbnail and greys the title when status is 1.
 */
package com.renlabex.weizixun.entity;

import java.io.Serializable;

/**
 * Serializable, so an item can be put in a Bundle or Intent extra; the fixed serialVersionUID
 * keeps saved forms readable after compatible field changes.
 */
public class GzhMsgItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String imgUrl;
	private String date;
	/**
	 * 1 means read; a new item starts at 0.
	 */
	private int status;
	private int count;
	private String url;
	private String tag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
