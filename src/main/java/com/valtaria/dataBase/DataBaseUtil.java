/*
 * Records cached audio file names with an insert time in a SQLite table, and checks whether a name
 * is recorded. Each method builds its own DbHelper from the given context, uses it, and closes the
 * database and helper before returning. No connection is held between calls; the two fields only
 * keep the objects from the latest call. Table and database names come from string resources.
 */
package com.valtaria.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valtaria.R;
import com.valtaria.constant.WebConstant;
import com.valtaria.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataBaseUtil {
    String TAG = "DataBaseUtil";
    DbHelper dbHelper;
    SQLiteDatabase sqLiteDatabase;

    public void insertRecord(Context mContext, String name){
        Log.d(TAG,"看看插入的文件名"+name);
        dbHelper = new DbHelper(mContext,mContext.getResources().getString(R.string.databaseName), null, WebConstant.DATA_BASE_VERSION);
        sqLiteDatabase = dbHelper.getWritableDatabase();
        //新建一个ContentValues去创建键值对
        ContentValues values = new ContentValues();
        Date date=  new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored as text in yyyy-MM-dd HH:mm:ss form, which sorts in time order when compared as
        // strings.
        values.put("InsertTime", format.format(date));
        values.put("MusicName", name);
        // SQLite REPLACE deletes any row that conflicts on a unique constraint and then inserts.
        // If the table has no such constraint, a repeated name adds a second row.
        sqLiteDatabase.replace(mContext.getResources().getString(R.string.musicTable), null, values);
        sqLiteDatabase.close(); //记得关闭
        dbHelper.close();
    }

    /**
     * True when at least one row has this MusicName. The rows are read only for the log line.
     * Like insertRecord, it closes its cursor, connection and helper before returning.
     */
    public boolean queryMusic(Context mContext, String name){
        dbHelper = new DbHelper(mContext,mContext.getResources().getString(R.string.databaseName), null, WebConstant.DATA_BASE_VERSION);
        sqLiteDatabase = dbHelper.getWritableDatabase();
        //按文件名查询
        String[] selectionArgs = new String[1];
        selectionArgs[0] = name;
        List list = new ArrayList();
        Log.d(TAG,"看看要查询的文件名"+name);
        Cursor cursor = sqLiteDatabase.query(mContext.getResources().getString(R.string.musicTable), null,
                "MusicName=?", selectionArgs, null, null, null);
        // Every column is selected, so column 0 is the first column in the table's schema.
        while (cursor.moveToNext()){
            //这里指获取第0列的值
            list.add(cursor.getString(0));
        }
        Log.d(TAG,"查看查询完的数组"+AppUtils.newGson().toJson(list)+"count="+cursor.getCount());
        // The count is read before the cursor is closed, because a closed cursor can't be queried.
        int count = cursor.getCount();
        cursor.close();
        sqLiteDatabase.close();
        dbHelper.close();
        return count > 0;
    }
}
