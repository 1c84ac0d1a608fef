/*
 * Stores and reads one user's profile (address, name, mobile, city, card, latitude, longitude) in
 * the user_info SQLite table. saveData only inserts, so the table gains a row per call unless
 * deleteTable runs first. getUser reads every row into a single User, hasData counts rows, and
 * deleteTable empties the table without dropping it.
 */
package com.ixnera.idai.pa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixnera.idai.pa.model.User;

public class UserInfo {
    private Context context;
    private static final String TABLE_USER = "user_info";

    public UserInfo(Context context) {
        this.context = context;
    }

    //保存用户数据
    public void saveData(User user) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context);
        ContentValues cv = new ContentValues();
        cv.put("m_address", user.getAddress());
        cv.put("m_name", user.getName());
        cv.put("m_mobile", user.getMobile());
        cv.put("m_city", user.getCity());
        cv.put("m_card", user.getUserCard());
        cv.put("m_lat", user.getLat());
        cv.put("m_lng", user.getLng());
        // Each call adds a new row; no existing row is updated or replaced.
        db.insert(TABLE_USER, null, cv);
    }

    public User getUser() {
        SQLiteDatabase db = DatabaseHelper.getRead(context);
        String sql = "select * from " + TABLE_USER;
        return parseCursor(db.rawQuery(sql, null));
    }

    private User parseCursor(Cursor cursor) {
        User user = new User();
        // Every row overwrites the same User, so with several rows the result holds the last row
        // the cursor returns; with no rows it is a fresh User with nothing set.
        while (cursor.moveToNext()) {
            user.setName(cursor.getString(cursor.getColumnIndex("m_name")));
            user.setMobile(cursor.getString(cursor.getColumnIndex("m_mobile")));
            user.setAddress(cursor.getString(cursor.getColumnIndex("m_address")));
            user.setCity(cursor.getString(cursor.getColumnIndex("m_city")));
            user.setUserCard(cursor.getString(cursor.getColumnIndex("m_card")));
            user.setLat(cursor.getString(cursor.getColumnIndex("m_lat")));
            user.setLng(cursor.getString(cursor.getColumnIndex("m_lng")));
        }
        // Closes the cursor that getUser opened, so the caller only receives the filled User.
        cursor.close();
        return user;
    }

    public void deleteTable() {
        // A null where clause deletes every row while keeping the table and its columns.
        DatabaseHelper.getInstance(context).delete(TABLE_USER, null, null);
    }

    public boolean hasData() {
        SQLiteDatabase db = DatabaseHelper.getRead(context);
        String sql = "select count(*) from " + TABLE_USER;
        Cursor cursor = db.rawQuery(sql, null);
        boolean has = false;
        // has stays false unless the single count row reads back a value above zero, e.g. count 0
        // gives false and 2 gives true.
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            if (count > 0) {
                has = true;
            }
        }
        cursor.close();
        return has;
    }

}
