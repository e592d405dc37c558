/*
 * Creates and opens the app database through SQLiteOpenHelper, shared as one instance, and builds
 * the tables on first creation from a SQL script in the assets folder.
 */
package com.renlabex.weizixun.dbservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {
	private Context mContext;
	private static DBHelper mInstance = null;

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * The first call's name, factory and version fix the instance; arguments passed on later calls
	 * are ignored.
	 */
	public static synchronized DBHelper getInstance(Context context,
			String name, SQLiteDatabase.CursorFactory factory, int version) {
		if (mInstance == null)
			mInstance = new DBHelper(context, name, factory, version);
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSchema(db, "schema.sql");// 创建表
	}

	/**
	 * Raising the version reaches this method, which leaves existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private void execSchema(SQLiteDatabase db, String schemaName) {
		// BufferedReader是对Reader的一种包装,其作用是使将读入的字符具有缓冲功能以提高效率。
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(mContext.getAssets()
					.open(Configuration.DBSchemaRoot + "/" + schemaName)));
			String line;
			String buffer = "";
			// Lines are joined without separators until one ends in ";", then every semicolon is
			// removed and the statement runs, e.g. "create table t (" and "id text);" become
			// "create table t (id text)". A read error stops the script silently.
			while ((line = in.readLine()) != null) {
				buffer += line;
				if (line.trim().endsWith(";")) {
					db.execSQL(buffer.replace(";", ""));
					buffer = "";
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}
}
