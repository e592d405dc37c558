/*
 * Holds constants shared by the database layer and its callers. AbstractDao opens DatabaseFile and
 * DBHelper reads schema scripts from the DBSchemaRoot assets folder; the rest are a separator
 * character and distinct integer codes.
 */
package com.renlabex.weizixun.dbservice;

public class Configuration {
	public static final String DatabaseFile = "TaxwenJX.db3";
	public static final String DBSchemaRoot = "schema";
	/**
	 * A char with code 5, not the digit character.
	 */
	public static final char SEPARATOR = 5;

	public final static int COMMONGROUP_REQUEST = 10002;
	public final static int GROUP_REQUEST_CODE = 10001;
	public final static int BATCHDELETE_REQUEST = 10003;
	public final static int ADDGROUP_REQUEST = 10004;
	public final static int REMOVEGROUP_REQUEST = 10005;
	public final static int OTHER_ADDGROUP_REQUEST = 10006;
	public final static int OTHER_REMOVEGROUP_REQUEST = 10007;
	public final static int OTHER_TRANSFERGROUP_REQUEST = 10008;

	public final static int SYNC_FINISH = 20000;

	public final static int FAVORITE_CHANGED = 20001;

	public final static int SETTINGS_PKFRIENDS_CARDS_REQUEST = 11111;
	public final static int SETTINGS_PKFRIENDS_COMMEND_REQUEST = 11112;
	public final static int SETTINGS_PKFLASH_REQUEST = 11113;
}
