/*
 * Creates the single cs table on first open.
 */
package com.raldebex.papersource.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：表 cs 保存联系过的客服。DBManager 按列的顺序插入，列顺序不能改。
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "papersource.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cs"
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id VARCHAR, service_id VARCHAR, name VARCHAR, info TEXT)");
	}

	/**
	 * Any version change drops the table and recreates it empty, so every stored customer-service
	 * row is lost when DATABASE_VERSION is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS cs");
		onCreate(db);
	}
}
