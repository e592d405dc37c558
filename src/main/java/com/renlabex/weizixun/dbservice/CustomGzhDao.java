/*
 * Keeps followed subscriptions in the gzh table, keyed by openid, and their messages in
 * custom_gzh_msglist, keyed by message id and tagged with the owning openid. Subscription saves
 * skip openids already stored, while message saves update or insert each item by id. Reads map
 * cursor columns by position into GridViewItem or GzhMsgItem and close the cursor in a finally
 * block.
 */
package com.renlabex.weizixun.dbservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlabex.weizixun.entity.GridViewItem;
import com.renlabex.weizixun.entity.GzhMsgItem;

import java.util.ArrayList;
import java.util.List;

public class CustomGzhDao extends AbstractDao {

	public CustomGzhDao(Context context) {
		super(context);
	}
	
	public void delItem(GridViewItem item) {
		super.delete("gzh", "openid=?",
				new String[] { item.getOpenID() });
	}


	/**
	 * Returns null when the openid is absent. The id column is selected but not copied and imgurl
	 * is not read, so the item carries only title, openid, avatar and type.
	 */
	public GridViewItem getGZHByOpenID(String openID) {
		String sql = "select id, title, openid, avatar, type from gzh "
				+ "where openid = ?";

		Cursor c = query(sql, new String[] { openID });

		GridViewItem item = null;

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					item = new GridViewItem();
					item.setTitle(c.getString(1));
					item.setOpenID(c.getString(2));
					item.setAvatar(c.getBlob(3));
					item.setType(c.getInt(4));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
		return item;
	}

	/**
	 * Every subscription, with the columns that saveGzh writes; never returns null.
	 */
	public List<GridViewItem> getGZHs() {
		List<GridViewItem> gzhs = new ArrayList<GridViewItem>();
		Cursor c = query("select title, openid, imgurl, avatar, type from gzh", null);
		if (c != null) {
			// Unlike the other reads, exceptions are not caught here; they propagate after the
			// finally block closes the cursor.
			try {
				while (c.moveToNext()) {
					GridViewItem item = new GridViewItem();
					item.setTitle(c.getString(0));
					item.setOpenID(c.getString(1));
					item.setImg(c.getString(2));
					item.setAvatar(c.getBlob(3));
					item.setType(c.getInt(4));
					gzhs.add(item);
				}
			} finally {
				c.close();
			}
		}
		return gzhs;
	}

	/**
	 * Does nothing when the openid is already stored, so this call never refreshes an existing
	 * subscription's title or avatar.
	 */
	public void saveGzh(GridViewItem item) {
		GridViewItem gridItem = getGZHByOpenID(item.getOpenID());
		if (gridItem == null) {
			ContentValues values = new ContentValues();
			values.put("title", item.getTitle());
			values.put("openid", item.getOpenID());
			values.put("imgurl", item.getImg());
			values.put("avatar", item.getAvatar());
			values.put("type", item.getType());
			super.insert("gzh", null, values);
		}
	}
	
	/**
	 * Removes every cached message of one subscription; the subscription row in gzh stays.
	 */
	public void deletehuancunCustomGZHMsg(String openid) {

		try {
			String sql = "delete from custom_gzh_msglist where openid = ?";
			System.out.println("deletehuancunCustomGZHMsg=================" + sql);
			super.execute(sql, new Object[] { String.valueOf(openid) });
			

		} catch (Exception e) {
			e.printStackTrace();
			super.rollback();
		}
	}

	/**
	 * For each item, a lookup by id picks update or insert: an id already present is rewritten in
	 * place and a new id is inserted. Every row written gets the given openid, so an existing id
	 * is reassigned to it. A failure on one item is printed and the loop goes on to the next.
	 */
	public void saveGZHMsg(String openid, List<GzhMsgItem> data) {
		Cursor c = null;		
		for (int i = 0; i < data.size(); i++) {
				System.out.println("data.get(i).getId()================="
						+ data.get(i).getId());
				String sql1 = "select title from custom_gzh_msglist where id = ?";
				c = super.query(sql1, new String[] { data.get(i).getId() });
				if (c != null) {// 已存在则更新，否则插入
					try {
						if (c.moveToFirst()) {
							ContentValues values = new ContentValues();
							values.put("id", data.get(i).getId());
							values.put("openid", openid);
							values.put("title", data.get(i).getTitle());
							values.put("imglink", data.get(i).getImgUrl());
							values.put("time", data.get(i).getDate());
							values.put("count", data.get(i).getCount());
							values.put("url", data.get(i).getUrl());
							values.put("tag", data.get(i).getTag());
							super.update("custom_gzh_msglist", values, "id = ?",
									new String[] { data.get(i).getId() });
						} else {
							ContentValues values = new ContentValues();
							values.put("id", data.get(i).getId());
							values.put("openid", openid);
							values.put("title", data.get(i).getTitle());
							values.put("imglink", data.get(i).getImgUrl());
							values.put("time", data.get(i).getDate());
							values.put("count", data.get(i).getCount());
							values.put("url", data.get(i).getUrl());
							values.put("tag", data.get(i).getTag());
							super.insert("custom_gzh_msglist", null, values);
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (c != null)
							c.close();
					}
				
			}
		}
		
	}

	/**
	 * Returns newest first for one openid. Columns are read by their position in the select list,
	 * so the id comes from index 4. A read error is printed and the messages gathered so far are
	 * returned.
	 */
	public List<GzhMsgItem> getGZHMsgBytime(String openid) {
		List<GzhMsgItem> gzhmsgs = new ArrayList<GzhMsgItem>();
		String sql = "select title, imglink, time, status, id, count, url, tag from custom_gzh_msglist "
				+ "where openid = ? order by time desc";

		Cursor c = super.query(sql, new String[] { openid });
		if (c != null) {// 将数据全部取出来放到一个list集合中
			try {
				if (c.moveToFirst()) {
					do {
						GzhMsgItem msgItem = new GzhMsgItem();
						msgItem.setId(c.getString(4));
						msgItem.setTitle(c.getString(0));
						msgItem.setImgUrl(c.getString(1));
						msgItem.setDate(c.getString(2));
						msgItem.setStatus(c.getInt(3));
						msgItem.setCount(c.getInt(5));
						msgItem.setUrl(c.getString(6));
						msgItem.setTag(c.getString(7));
						gzhmsgs.add(msgItem);
					} while (c.moveToNext());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
		return gzhmsgs;
	}

	/**
	 * Changes only the status column of the message with this id; no row changes if the id is
	 * absent.
	 */
	public void setGZHMsgStatus(String id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		super.update("custom_gzh_msglist", values, "id = ?",
				new String[] { id });
	}

	public void addGZHMsgCommCount(String id) {
		// The increment runs inside SQL, so Java never reads the old count; a NULL count stays
		// NULL, since NULL + 1 is NULL in SQL.
		String sql = "update custom_gzh_msglist set count = count + 1 where id = ?";
		super.execute(sql, new Object[] { String.valueOf(id) });
	}
}
