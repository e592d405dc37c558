/*
 * Holds one banner entry as plain fields with getters and setters and no checks: id, title,
 * content and date as strings, and the picture as a URL, raw bytes or a path.
 */
package com.renlabex.weizixun.entity;

public class BannerItem {
	private String id;
	private String title;
	private String imgUrl;
	/**
	 * The getter and setter pass this array by reference, so a caller that edits it changes the
	 * stored picture too.
	 */
	private byte[] img;
	private String content;
	private String date;
	private String imgpath;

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

	public byte[] getImg() {
		return img;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}
}
