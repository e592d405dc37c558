package com.renlabex.weizixun.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each call opens the named preferences file in private mode. Writes use commit, which blocks the
 * calling thread until the data is on disk.
 */
public class SharedPreferencesUtil {
	
	public static void deleteAll(Context con,String configName){
		SharedPreferences sp = con.getSharedPreferences(configName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Removes every key in this file only; other files are untouched.
		editor.clear();
		editor.commit();
	}
	/** 
	 * 描述：保存字符串到SharedPreferences.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @param info 字符串
	 */
	public static void saveString(Context con, String configName, String itemName,
			String info) {
		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(itemName, info);
		editor.commit();

	}

	/** 
	 * 描述：从SharedPreferences获取字符串.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @return 字符串，不存在时为空字符串
	 */
	public static String getString(Context con, String configName,
			String itemName) {

		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		// A missing key and a stored empty string both return an empty string.
		return sp.getString(itemName, "");

	}
	
	/** 
	 * 描述：保存Long到SharedPreferences.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @param obj Long值
	 */
	public static void saveLong(Context con, String configName, String itemName,
			long obj) {
		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(itemName, obj);
		editor.commit();

	}

	/** 
	 * 描述：从SharedPreferences获取Long.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @return Long值，不存在时为0
	 */
	public static long getLong(Context con, String configName,
			String itemName) {

		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		// A missing key returns 0, the same as a saved 0. Reading a key saved with another type
		// throws ClassCastException.
		return sp.getLong(itemName, 0);

	}
	
	/** 
	 * 描述：保存Integer到SharedPreferences.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @param obj Integer值
	 */
	public static void saveInteger(Context con, String configName, String itemName,
			int obj) {
		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(itemName, obj);
		editor.commit();

	}

	/** 
	 * 描述：从SharedPreferences获取Integer.
	 * 
	 * @param con Context对象
	 * @param configName 配置文件名称
	 * @param itemName 配置项名称
	 * @return Integer值，不存在时为0
	 */
	public static int getInteger(Context con, String configName,
			String itemName) {

		SharedPreferences sp = con.getSharedPreferences(configName,
				Context.MODE_PRIVATE);
		// Same 0 default as getLong; use this method only for keys saved with saveInteger.
		return sp.getInt(itemName, 0);

	}
}
