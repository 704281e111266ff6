/*
 * Stores measurement records in a SQLite database with one table per face name, all five tables
 * sharing the same columns. A single shared DBadapter comes from getInstance. Each insert or query
 * opens the database and closes it again in a finally block. Reads turn each row into a record
 * bean and collect the records in a container bean. getALLTestResult() nests one such container
 * per table.
 */
package com.melsalio.weimi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsalio.weimi.bean.ResultBean;

public class DBadapter
{
	public static final String DB_NAME = "weimi2.0.db";//数据库名字
	public static final int DB_VERSION = 1;

	/**
	 * Each name is both a table name and the face name that callers pass to choose a table.
	 */
	public static final String FACE1_TABLE_NAME = "额头";
	public static final String FACE2_TABLE_NAME = "脸颊";
	public static final String FACE3_TABLE_NAME = "鼻子";
	public static final String FACE4_TABLE_NAME = "手部";
	public static final String FACE5_TABLE_NAME = "身体";

	public static final String ID = "_id";
	public static final String FACE_TYPE = "face_type_name";
	public static final String TEST_TIME = "test_time";
	public static final String TEST_RESULT = "test_result";

	private SQLiteDatabase db;
	private Context context;
	private static DBadapter dbAdapter = null; // 分离一个静态变量来存储他

	private DBadapter(Context context) {
		this.context = context;
	}

	/**
	 * Creates the five tables on first open. Raising DB_VERSION makes onUpgrade drop all five and
	 * rebuild them empty, so stored records are lost.
	 */
	private class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context) 
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql;

			// The tables differ only in name: _id is an autoincrement key and the other three
			// columns hold text.
			sql = "create table " + FACE1_TABLE_NAME + "(_id integer primary key AUTOINCREMENT,"
					+ FACE_TYPE + " text," + TEST_TIME + " text,"
					+ TEST_RESULT + " text)";

			db.execSQL(sql);

			sql = "create table " + FACE2_TABLE_NAME
					+ "(_id integer primary key AUTOINCREMENT," + FACE_TYPE
					+ " text," + TEST_TIME + " text," + TEST_RESULT + " text)";

			db.execSQL(sql);

			sql = "create table " + FACE3_TABLE_NAME
					+ "(_id integer primary key AUTOINCREMENT," + FACE_TYPE
					+ " text," + TEST_TIME + " text," + TEST_RESULT + " text)";

			db.execSQL(sql);

			sql = "create table " + FACE4_TABLE_NAME
					+ "(_id integer primary key AUTOINCREMENT," + FACE_TYPE
					+ " text," + TEST_TIME + " text," + TEST_RESULT + " text)";

			db.execSQL(sql);

			sql = "create table " + FACE5_TABLE_NAME
					+ "(_id integer primary key AUTOINCREMENT," + FACE_TYPE
					+ " text," + TEST_TIME + " text," + TEST_RESULT + " text)";

			db.execSQL(sql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			db.execSQL("drop table if exists " + FACE1_TABLE_NAME);
			db.execSQL("drop table if exists " + FACE2_TABLE_NAME);
			db.execSQL("drop table if exists " + FACE3_TABLE_NAME);
			db.execSQL("drop table if exists " + FACE4_TABLE_NAME);
			db.execSQL("drop table if exists " + FACE5_TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Open DataBase
	 */
	private DBadapter openDataBase() 
	{
		// Any open handle is closed before a new writable one is taken, so db keeps at most one.
		// Returning the shared instance lets getInstance open and return in one call.
		DbHelper dbHelper = new DbHelper(context);
		if (db != null && db.isOpen()) 
		{
			db.close();
		}
		db = dbHelper.getWritableDatabase();
		return dbAdapter;
	}

	/**
	 * 插入一条測量记录
	 * 
	 * @param face_name
	 *            面名称
	 * @param test_type_name
	 *            面下测量类型
	 * @param time
	 *            时间
	 * @param result
	 *            结果
	 */
	public void addTestResult(String face_name  , String test_type_name, String time, String result)
	{
		try
		{
			// The row goes into the table named by face_name. The -1 that insert returns on
			// failure is ignored and any exception is swallowed, so the caller cannot tell whether
			// the row was stored.
			openDataBase();
			ContentValues mContentValues = new ContentValues();
			mContentValues.put(FACE_TYPE, test_type_name);
			mContentValues.put(TEST_TIME, time);
			mContentValues.put(TEST_RESULT, result);
			db.insert(face_name, null, mContentValues);
		}
		catch (Exception e) 
		{
		}
		finally 
		{
			closeDataBase();
		}
	}

	/**
	 * 获取测量信息
	 * 
	 * @param face_name 第一个参数面名称
	 * @return 返回一个存放各个元素的 结果对象
	 */
	public ResultBean getALLTestResult(String face_name)
	{
		ResultBean mResultBean = new ResultBean();
		// Called before the try, so an exception while opening reaches the caller. Past that
		// point, a failure returns the bean with whatever rows were read so far.
		openDataBase();
		try
		{
			Cursor cursor = db.query(face_name, null, null, null, null, null,
					null);
			while (cursor.moveToNext()) 
			{
				ResultBean mBean = new ResultBean();
				// Rows do not store the face name, so each record takes it from the table being
				// read.
				mBean.face_name = face_name;
				mBean.face_type_name = cursor.getString(cursor
						.getColumnIndex(FACE_TYPE));
				mBean.test_time = cursor.getString(cursor
						.getColumnIndex(TEST_TIME));
				mBean.test_result = cursor.getString(cursor
						.getColumnIndex(TEST_RESULT));
				
				mResultBean.mResultBeans.add(mBean);
			}
			cursor.close();
		} 
		catch (Exception e)
		{
		}
		finally 
		{
			closeDataBase();
		}
		return mResultBean;
	}
	
	/**
	 * 获取测量信息
	 * 
	 * @param face_name     第一个参数面名称
	 * @param typeName  第二个参数 面下测量类型
	 * @return 返回一个存放各个元素的 结果对象
	 */
	public ResultBean getALLTestResult(String face_name ,String typeName)
	{
		ResultBean mResultBean = new ResultBean();
		openDataBase();
		try
		{
			StringBuilder selection = new StringBuilder();
			String[] whereArgs = new String[1];
			// typeName is bound as a parameter and must match face_type_name exactly.
			selection.append("face_type_name=?");
			whereArgs[0] = typeName;
			Cursor cursor = db.query(face_name, null, selection.toString(),
					whereArgs, null, null, null);
			while (cursor.moveToNext()) 
			{
				ResultBean mBean = new ResultBean();
				mBean.face_name = face_name ;
				mBean.face_type_name = cursor.getString(cursor.getColumnIndex(FACE_TYPE));
				mBean.test_time = cursor.getString(cursor.getColumnIndex(TEST_TIME));
				mBean.test_result = cursor.getString(cursor.getColumnIndex(TEST_RESULT));
				mResultBean.mResultBeans.add(mBean);
			}
			cursor.close();
		} 
		catch (Exception e)
		{
		}
		finally 
		{
			closeDataBase();
		}
		
		return mResultBean;
	}
	
	/**
	 * 获取所有测量记录
	 * 
	 * @return 返回一个存放各个元素的 结果对象
	 */
	public ResultBean getALLTestResult()
	{
		ResultBean mResultBean = new ResultBean();
		
		// Adds one container per table, in the order FACE1 to FACE5. A table with no rows still
		// adds an empty container, so the returned list has five entries.
		mResultBean.mResultBeans.add(getALLTestResult(FACE1_TABLE_NAME));
		mResultBean.mResultBeans.add(getALLTestResult(FACE2_TABLE_NAME));
		mResultBean.mResultBeans.add(getALLTestResult(FACE3_TABLE_NAME));
		mResultBean.mResultBeans.add(getALLTestResult(FACE4_TABLE_NAME));
		mResultBean.mResultBeans.add(getALLTestResult(FACE5_TABLE_NAME));
		
		return mResultBean ;
	}

	public synchronized static DBadapter getInstance(Context mContext) 
	{
		// The first caller's Context is kept for all later opens, and later contexts are ignored.
		if (dbAdapter == null) 
		{
			dbAdapter = new DBadapter(mContext);
		}
		return dbAdapter.openDataBase();
	}

	public void closeDataBase() 
	{
		// Does nothing when no handle was opened or it is already closed.
		if (db != null && db.isOpen()) 
		{
			db.close();
		}
	}
}
