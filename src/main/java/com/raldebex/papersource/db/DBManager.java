/*
 * Keeps one writable SQLite database, opened through DBHelper, and offers insert, update, delete
 * and query calls on table "cs", turning rows into CustomerService objects and back. The
 * constructor opens the database at once and every method uses that shared db field until closeDB
 * closes it. The single-record add first calls queryByService and inserts only when no row with
 * that service_id exists. Both query methods copy each column into new objects and close their
 * cursor before returning the list.
 */
package com.raldebex.papersource.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	public DBManager(Context context){
		helper = new DBHelper(context);
		//因为getWritableDatabase内部调用了mContext.openOrCreateDatabase(mName, 0, mFactory);
		//所以要确保context已初始化,我们可以把实例化DBManager的步骤放在Activity的onCreate里
		db = helper.getWritableDatabase();
	}
	
	/** add customerservice
	 * 此方法适用于cs初始化时调用
	 * @param css
	 */
	private void add(List<CustomerService> css){
		db.beginTransaction();	//开始事务
		try {
			// All inserts share one transaction: if any row throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back the whole batch.
			for (CustomerService cs : css) {
				// The leading null fills the first column, which query reads back as _id; the four
				// values must follow the table's column order.
				db.execSQL("INSERT INTO cs VALUES(null, ?, ?, ?,?)",
						new Object[]{
						cs.group_id,
						cs.service_id,
						cs.name,
						cs.info
				});	
			}
			db.setTransactionSuccessful();	//设置事务成功完成
		} finally {
			db.endTransaction();	//结束事务
		}
	}
	
	/** add customerservice
	 * 此方法适用于新增cs时调用，表中已存在该service_id时不插入
	 * @param cs
	 */
	public void add(CustomerService cs){
			db.beginTransaction();	//开始事务
			try {
				//先查询此service是否存在
				List<CustomerService> css = queryByService(cs.service_id);
				// Only an empty result inserts; for a duplicate service_id the transaction is left
				// unmarked, so endTransaction rolls back a transaction that changed nothing.
				if (css != null&&css.size()<=0) {
					db.execSQL("INSERT INTO cs VALUES(null, ?, ?, ?,?)",
							new Object[]{
							cs.group_id,
							cs.service_id,
							cs.name,
							cs.info
					});
					db.setTransactionSuccessful();	//设置事务成功完成
				}
			} finally {
				db.endTransaction();	//结束事务
			}
	}
	
	/**
	 * 更新某个 service的信息
	 * @param cs 根据此cs的service_id更改服务信息
	 */
	public void updateCS(CustomerService cs) {
		ContentValues cv = new ContentValues();
		cv.put("group_id", cs.group_id);
		cv.put("service_id", cs.service_id);	
		cv.put("name", cs.name);
		cv.put("info", cs.info);	
		// Every row with this service_id gets all four values; if none match, nothing is written
		// and no row is added.
		db.update("cs", cv, "service_id = ?", new String[]{cs.service_id});
	}
	
	/** delete customerservice
	 * 删除cs中该group_id对应的记录
	 * @param groupid
	 */
	public void deleteCSByGroup(String groupid) {
		// In SQLite "==" means the same as "=", so only exact group_id matches are removed; an
		// unknown id deletes nothing.
		db.delete("cs", "group_id == ?", new String[]{groupid});
	}
	/** delete customerservice
	 * 删除cs中该serviceid对应的记录
	 * @param serviceid
	 */
	public void deleteCSByService(String serviceid) {
		db.delete("cs", "service_id == ?", new String[]{serviceid});
	}
	
	/** delete All customerservice*/
	public void deleteAllCS() {
		// A null where clause matches every row, so the table is emptied but kept.
		db.delete("cs", null, null);
	}
	
	/**
	 * query all customerservice, return list
	 * @return List<CustomerService>
	 */
	public List<CustomerService> query() {
		ArrayList<CustomerService> css = new ArrayList<CustomerService>();
		Cursor c =queryTheCursor();
		while (c.moveToNext()) {
			CustomerService cs = new CustomerService();
			cs._id=c.getInt(c.getColumnIndex("_id"));
			cs.group_id=c.getString(c.getColumnIndex("group_id"));
			cs.service_id=c.getString(c.getColumnIndex("service_id"));
			cs.name=c.getString(c.getColumnIndex("name"));
			cs.info=c.getString(c.getColumnIndex("info"));
			css.add(cs);
		}
		// The cursor is closed here because the caller only receives the copied list.
		c.close();
		return css;
	}
	
	/**
	 * query all customerservice, return cursor
	 * @return	Cursor
	 */
	private Cursor queryTheCursor() {
		return db.rawQuery("SELECT * FROM cs", null);
	}
	
	/**
	 * query customerservice by serviceid,
	 * @param serviceid
	 * @return List<CustomerService>
	 */
	public List<CustomerService> queryByService(String serviceid) {
		ArrayList<CustomerService> css = new ArrayList<CustomerService>();
		Cursor c =queryTheCursorByService(serviceid);
		while (c.moveToNext()) {
			CustomerService cs = new CustomerService();
			cs._id=c.getInt(c.getColumnIndex("_id"));
			cs.group_id=c.getString(c.getColumnIndex("group_id"));
			cs.service_id=c.getString(c.getColumnIndex("service_id"));
			cs.name=c.getString(c.getColumnIndex("name"));
			cs.info=c.getString(c.getColumnIndex("info"));
			css.add(cs);
		}
		c.close();
		return css;
	}
	
	private Cursor queryTheCursorByService(String serviceid) {
		return db.rawQuery("SELECT * FROM cs WHERE service_id == ?", new String[]{serviceid});
	}
	/** close database */
	public void closeDB() {
		// Closes the shared connection, so any later call on this instance would use a closed
		// database.
		db.close();
	}
}
