/*
 * Gives the rest of the app static entry points for database work. Each one builds a fresh
 * CustomGzhDao or BannerImgDao from the given context and delegates one call to it. Every DAO
 * construction asks DBHelper for its shared instance and a writable database, so these methods can
 * be called in any order without setup.
 */
package com.renlabex.weizixun.dbservice;

import android.content.Context;

import com.renlabex.weizixun.entity.BannerItem;
import com.renlabex.weizixun.entity.GridViewItem;
import com.renlabex.weizixun.entity.GzhMsgItem;

import java.util.List;

public class DBService {
	/**
	 * 保存关注公众号信息
	 * 
	 * @param item
	 */
	public static void saveGZH(Context context, GridViewItem item) {
		CustomGzhDao gzhDao = new CustomGzhDao(context);
		gzhDao.saveGzh(item);
	}

	public static void delGZH(Context context, GridViewItem item) {
		CustomGzhDao gzhDao = new CustomGzhDao(context);
		gzhDao.delItem(item);
	}

	public static List<GridViewItem> getGZHFromLocal(Context context) {
		CustomGzhDao gzhDao = new CustomGzhDao(context);
		return gzhDao.getGZHs();
	}

	/**
	 * 删除订阅号信息记录
	 * **/
	public static void deletehuancunCustomGZHMsg(Context context,String openid) {
		CustomGzhDao customGzhdao = new CustomGzhDao(context);
		customGzhdao.deletehuancunCustomGZHMsg(openid);
	}

	// [公众号信息]
	public static void saveCustomGZHMsg(Context context, String openid,
			List<GzhMsgItem> data) {
		CustomGzhDao customGzhdao = new CustomGzhDao(context);
		customGzhdao.saveGZHMsg(openid, data);
	}

	// [获取相应的公众号里面的信息]
	public static List<GzhMsgItem> getCustomGZHMsgBytime(Context context,
			String openid) {
		CustomGzhDao customGzhdao = new CustomGzhDao(context);
		return customGzhdao.getGZHMsgBytime(openid);
	}

	/**
	 * 设置以阅读微资讯的状态 0 未读 1，读过
	 * **/
	public static void setCustomGZHMsgStatus(Context context, String title) {
		CustomGzhDao customGzhdao = new CustomGzhDao(context);
		// The argument is passed as the message id, and the status is always set to 1.
		customGzhdao.setGZHMsgStatus(title, 1);
	}

	/** 保存幻灯片的图片 **/
	public static void saveBanners(Context context, BannerItem item) {
		// Saves only when the banner id is new; saveBanners2 below inserts a whole list without
		// that check.
		BannerImgDao dao = new BannerImgDao(context);
		dao.saveBannerImg(item);
	}

	public static void saveBanners2(Context context, List<BannerItem> baners) {
		BannerImgDao dao = new BannerImgDao(context);
		dao.saveBannerImg2(baners);

	}

	/** 获取幻灯片 */
	public static List<BannerItem> getBanners(Context context) {
		BannerImgDao dao = new BannerImgDao(context);
		return dao.getBanners();
	}

	/** 更新 */
	public static void updateBanner(Context context, BannerItem item) {
		BannerImgDao dao = new BannerImgDao(context);
		dao.updateBanner(item);
	}

	/**
	 * Stores image bytes, while the String overload below stores a local file path; both match
	 * rows by image URL.
	 */
	public static void updateBannerImg(Context context, String imgUrl,
			byte[] img) {
		BannerImgDao dao = new BannerImgDao(context);
		dao.updateBannerImg(imgUrl, img);
	}

	public static void updateBannerImg(Context context, String imgUrl,
			String img) {
		BannerImgDao dao = new BannerImgDao(context);
		dao.updateBannerImg(imgUrl, img);
	}

	/*** 根据id获得幻灯片属性数据 **/
	public static BannerItem getBannerItemById(Context context, String id) {
		BannerImgDao dao = new BannerImgDao(context);
		return dao.getBannerItemByID(id);
	}

	/**
	 * 删除滚动条里面不包括于展示的banner容器中id的数据
	 * **/
	public static void delNoDisplayImg(Context context,
			List<BannerItem> baners) {
		// Keeps only the banners whose ids are in the list; an empty list deletes nothing.
		BannerImgDao dao = new BannerImgDao(context);
		dao.delNoDisplayBannerImg(baners);
	}

	/**
	 * 删除滚动条里面包括于展示的banner容器中id的数据
	 * **/
	public static void delDisplayImg(Context context, List<BannerItem> baners) {
		BannerImgDao dao = new BannerImgDao(context);
		dao.delDisplayBannerImg(baners);
	}

	/**
	 * 删除所有滚动条数据
	 * **/
	public static void delBannerImg(Context context) {
		// Empties banner_img completely, unlike delNoDisplayImg with an empty list.
		BannerImgDao dao = new BannerImgDao(context);
		dao.delBannerImg();
	}

	/**
	 * 删除数据表
	 * **/
	public static void deltable(Context context) {
		// Although it goes through BannerImgDao, this clears the custom_gzh_msglist and gzh
		// tables, not the banners.
		BannerImgDao dao = new BannerImgDao(context);
		dao.deltable();
	}
}
