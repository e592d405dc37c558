package com.renlabex.weizixun.dbservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base for all DAOs here: each instance takes the process-wide DBHelper and keeps its writable
 * database, so every helper below runs on that one shared connection.
 */
public class AbstractDao {
	private Context mContext;
	private SQLiteDatabase db;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes DBHelper.onUpgrade run on databases already
	 * stored on the device.
	 */
	public static final int DATABASE_VERSION = 15;
	public static boolean mTransaction = false;

	public AbstractDao(Context context) {
		mContext = context;

		// Only the first call creates the helper, so the file name and version given by the first
		// DAO built apply to every later DAO.
		DBHelper mDBHelper = DBHelper.getInstance(mContext,
				Configuration.DatabaseFile, null, DATABASE_VERSION);
		db = mDBHelper.getWritableDatabase();

	}

	/**
	 * 执行SQL语句
	 * 
	 * @param sql
	 *            sql语句
	 * @throws SQLException
	 */
	protected void execute(String sql) throws SQLException {
		db.execSQL(sql);
	}

	/**
	 * 执行带参数的SQL语句
	 * 
	 * @param sql
	 *            sql语句
	 * @param bindArgs
	 *            sql参数
	 * @throws SQLException
	 */
	protected void execute(String sql, Object[] bindArgs) throws SQLException {
		db.execSQL(sql, bindArgs);
	}

	/**
	 * 删除
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	protected int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * 插入
	 * 
	 * @param table
	 * @param values
	 * @return
	 */
	protected long insert(String table, String nullColumnHack,
			ContentValues values) throws SQLException {
		// insertOrThrow raises SQLException when the row is rejected, instead of returning -1.
		return db.insertOrThrow(table, nullColumnHack, values);
	}

	/**
	 * 更新
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	protected int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * 使用SQL语句进行查询
	 * 
	 * @param sql
	 *            sql语句
	 * @param selectionArgs
	 *            sql参数
	 * @return Cursor
	 */
	protected Cursor query(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	/**
	 * 简单查询
	 * 
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	protected Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs) {
		return db.query(table, columns, selection, selectionArgs, null, null,
				null);
	}

	/**
	 * 找一个字段唯一的值，主要是执行count,sum,avg之类
	 * 
	 * @param sql
	 * @param selectionArg
	 * @return
	 */
	protected int getScalarValue(String sql, String[] selectionArg) {
		// A query with no rows returns 0, so "no row" and a real zero look the same to callers.
		int ret = 0;
		Cursor c = this.query(sql, selectionArg);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = c.getInt(0);
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Returns 1 if a table with exactly this name exists, otherwise 0.
	 */
	public int isCreateTable(String tableName) {
		String sql = "Select Count(*) From sqlite_master Where type='table' And name=?";

		return getScalarValue(sql, new String[] { String.valueOf(tableName) });
	}

	protected void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Without setTransactionSuccessful, endTransaction discards every change made since
	 * beginTransaction.
	 */
	protected void commit() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	protected void rollback() {
		db.endTransaction();
	}

	/**
	 * 将数据库连接关闭，释放掉
	 */
	public void dispose() {
		// The database comes from the shared helper, so closing it here also closes it for every
		// other DAO.
		synchronized (db) {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
}
