/*
 * Holds one grid cell as plain fields with getters and setters: title, openID and img as strings,
 * the avatar as raw bytes, and an int type.
 */
package com.renlabex.weizixun.entity;

public class GridViewItem {
	private String title;
	private String openID;
	private String img;
	/**
	 * Stored and returned by reference, not copied.
	 */
	private byte[] avatar;
	private int type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOpenID() {
		return openID;
	}

	public void setOpenID(String openID) {
		this.openID = openID;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public byte[] getAvatar() {
		return avatar;
	}

	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
