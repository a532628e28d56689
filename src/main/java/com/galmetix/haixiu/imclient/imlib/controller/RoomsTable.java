/*
 * Stores one summary row per conversation in a per-user SQLite database, keyed by conversation id.
 * updateRoom upserts the last message and time and can raise the unread counter, and clearUnread
 * resets that counter. selectRooms reads every row back, newest first, as Room objects.
 */
package com.galmetix.haixiu.imclient.imlib.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galmetix.haixiu.imclient.imlib.model.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前用户的会话表（每个用户一个数据库）
 */
public class RoomsTable extends SQLiteOpenHelper {

    private static final String TABLE = "rooms";

    public RoomsTable(Context context, String userId) {
        // The file name includes the user id, so user 42 gets rooms_42.db and users never share
        // rows. The schema version is 1.
        super(context, "rooms_" + userId + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because selectRooms reads by index: member is 1, last_message is 2
        // and unread is 4.
        db.execSQL("CREATE TABLE " + TABLE + " (convid TEXT PRIMARY KEY, member TEXT, last_message TEXT, "
                + "last_time INTEGER, unread INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 按最后消息时间倒序
     */
    public List<Room> selectRooms() {
        List<Room> rooms = new ArrayList<Room>();
        // A null column list selects all columns, so the indexes follow the CREATE TABLE order.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "last_time DESC");
        try {
            while (cursor.moveToNext()) {
                // Room keeps only member, last message and unread count. convid and last_time are
                // not passed on.
                rooms.add(new Room(cursor.getString(1), cursor.getString(2), cursor.getInt(4)));
            }
        } finally {
            cursor.close();
        }
        return rooms;
    }

    /**
     * 记录会话的最后一条消息，unread 为 true 时未读数加一
     */
    public void updateRoom(String convId, String memberId, String lastMessage, long time, boolean unread) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("member", memberId);
        values.put("last_message", lastMessage);
        values.put("last_time", time);
        // Update comes first. Zero changed rows means a new conversation, so the row is inserted
        // with convid added, and unread takes its default of 0.
        if (db.update(TABLE, values, "convid = ?", new String[]{convId}) == 0) {
            values.put("convid", convId);
            db.insert(TABLE, null, values);
        }
        // The increment runs after the upsert, so the first unread message of a new conversation
        // takes the row from 0 to 1.
        if (unread) {
            db.execSQL("UPDATE " + TABLE + " SET unread = unread + 1 WHERE convid = ?", new Object[]{convId});
        }
    }

    public void clearUnread(String convId) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // An unknown convid matches no row and changes nothing.
        getWritableDatabase().update(TABLE, values, "convid = ?", new String[]{convId});
    }
}
