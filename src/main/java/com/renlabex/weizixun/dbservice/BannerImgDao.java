/*
 * Stores banner entries in the banner_img table through the SQL helpers inherited from
 * AbstractDao, each instance working on the database that AbstractDao opens in its constructor.
 * Rows are keyed by the id column. A single save skips ids already present, a list save inserts
 * every item, and updates match either by id or by imgurl. Reads turn each cursor row into a
 * BannerItem by column position and close the cursor before returning.
 */
package com.renlabex.weizixun.dbservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renlabex.weizixun.entity.BannerItem;

import java.util.ArrayList;
import java.util.List;

public class BannerImgDao extends AbstractDao {

	public BannerImgDao(Context context) {
		super(context);
	}

	/**
	 * Looks the id up first and inserts only when no row has it, so saving an existing banner
	 * changes nothing; updateBanner is the call that overwrites.
	 */
	public void saveBannerImg(BannerItem item) {
		BannerItem bannerItem = getBannerItemByID(item.getId());
		if (bannerItem == null) {
			ContentValues values = new ContentValues();
			values.put("title", item.getTitle());
			values.put("id", item.getId());
			values.put("imgurl", item.getImgUrl());
			values.put("img", item.getImg());
			values.put("content", item.getContent());
			values.put("time", item.getDate());
			super.insert("banner_img", null, values);
		}
	}

	/**
	 * Unlike saveBannerImg, this inserts every item without checking for an existing id.
	 * insertOrThrow lets a failed insert throw out of the loop, so items after it are not written.
	 */
	public void saveBannerImg2(List<BannerItem> baners) {
		if (baners.size() != 0) {
			for (int i = 0; i < baners.size(); i++) {
				ContentValues values = new ContentValues();
				values.put("title", baners.get(i).getTitle());
				values.put("id", baners.get(i).getId());
				values.put("imgurl", baners.get(i).getImgUrl());
				values.put("img", baners.get(i).getImg());
				values.put("content", baners.get(i).getContent());
				values.put("time", baners.get(i).getDate());
				super.insert("banner_img", null, values);
			}
		}

	}

	/**
	 * Returns newest first by the time column. This is the only read that also fills the local
	 * image path from imglocalpath. If reading throws, the exception is printed and the rows
	 * gathered so far are returned.
	 */
	public List<BannerItem> getBanners() {
		String sql = "select id, title, imgurl, content, time, img, imglocalpath from banner_img "
				+ "order by time desc";

		List<BannerItem> gzhs = new ArrayList<BannerItem>();
		Cursor c = super.query(sql, null);
		if (c != null) {// 将数据全部取出来放到一个list集合中
			try {
				if (c.moveToFirst()) {
					do {
						BannerItem item = new BannerItem();
						item.setId(c.getString(0));
						item.setTitle(c.getString(1));
						item.setImgUrl(c.getString(2));
						item.setContent(c.getString(3));
						item.setDate(c.getString(4));
						item.setImg(c.getBlob(5));
						item.setImgpath(c.getString(6));
						gzhs.add(item);
					} while (c.moveToNext());
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null)
					c.close();
			}
		}
		return gzhs;
	}

	public void delNoDisplayBannerImg(List<BannerItem> baners) {
		String sql;
		// 每个id一个占位符
		String id = "";
		// Builds one placeholder per banner and binds the ids separately, e.g. three banners give
		// "not in (?,?,?)" once the trailing comma is cut.
		String[] args = new String[baners.size()];
		for (int i = 0; i < baners.size(); i++) {
			id = id + "?,";
			args[i] = String.valueOf(baners.get(i).getId());
		}

		// An empty list deletes nothing here rather than clearing the table.
		if (baners.size() > 0) {
			id = id.substring(0, id.length() - 1);
			sql = "delete from banner_img where id not in (" + id + ")";
			System.out.println("delNoDisplayBannerImg=============" + sql);
			super.execute(sql, args);
		}

	}

	/**
	 * Uses the same placeholder building as delNoDisplayBannerImg, but removes the listed ids
	 * instead of keeping them.
	 */
	public void delDisplayBannerImg(List<BannerItem> baners) {
		String sql;
		// 每个id一个占位符
		String id = "";
		String[] args = new String[baners.size()];
		for (int i = 0; i < baners.size(); i++) {
			id = id + "?,";
			args[i] = String.valueOf(baners.get(i).getId());
		}

		if (baners.size() > 0) {
			id = id.substring(0, id.length() - 1);
			sql = "delete from banner_img where id in (" + id + ")";
			System.out.println("delDisplayBannerImg=================" + sql);
			super.execute(sql, args);
		}
	}

	public void delBannerImg() {
		String sql;
		sql = "delete from banner_img";
		super.execute(sql);
	}

	public void delItem(BannerItem item) {
		super.delete("banner_img", "id=?", new String[] { item.getId() });
	}

	/**
	 * Returns null when no row has the id. The query leaves out imglocalpath, so the returned item
	 * has no local path set.
	 */
	public BannerItem getBannerItemByID(String id) {
		String sql = "select id, title, imgurl, content, time, img from banner_img "
				+ "where id = ?";

		Cursor c = query(sql, new String[] { id });

		BannerItem item = null;

		if (c != null) {
			try {
				if (c.moveToFirst()) {
					item = new BannerItem();
					item.setId(c.getString(0));
					item.setTitle(c.getString(1));
					item.setImgUrl(c.getString(2));
					item.setContent(c.getString(3));
					item.setDate(c.getString(4));
					item.setImg(c.getBlob(5));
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
	 * Rewrites every column that saveBannerImg writes for the row with this id, leaving
	 * imglocalpath as it is.
	 */
	public void updateBanner(BannerItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("id", item.getId());
		values.put("imgurl", item.getImgUrl());
		values.put("img", item.getImg());
		values.put("content", item.getContent());
		values.put("time", item.getDate());
		this.update("banner_img", values, "id = ?", new String[] { item.getId() });
	}
	
	/**
	 * Matches by imgurl, so every row sharing the URL gets the same image bytes.
	 */
	public void updateBannerImg(String imgUrl,byte[] img) {
		ContentValues values = new ContentValues();
		
		values.put("img",img);
		this.update("banner_img", values, "imgurl=?",new String[]{imgUrl});
	}
	
	/**
	 * Uses the same match by imgurl, but stores a local file path in imglocalpath instead of the
	 * bytes.
	 */
	public void updateBannerImg(String imgUrl,String img) {
		ContentValues values = new ContentValues();
		
		values.put("imglocalpath",img);
		this.update("banner_img", values, "imgurl=?",new String[]{imgUrl});
	}

	/**
	 * Clears the custom_gzh_msglist and gzh tables, in that order, and leaves banner_img
	 * untouched.
	 */
	public void deltable() {
		String sql = "delete from custom_gzh_msglist";
		String sql2 = "delete from gzh";
		super.execute(sql);
		super.execute(sql2);
	}
}
