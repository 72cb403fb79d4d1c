/*
 * Opens a one-table SQLite database through an anonymous helper that creates the table on first
 * use. getAll reads every notice's read flag, newest first, into MessageEntity objects.
 */
package cn.sydatro.alipush;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices pushed to this device, kept in a small SQLite store (table "message": id, title,
 * content, isread 0/1).
 */
public class MessageDao {

    private static final String DATABASE_NAME = "message.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "message";

    private final SQLiteOpenHelper helper;

    public MessageDao(Context context) {
        // Uses the application context, so the helper does not hold on to a screen.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "title TEXT, content TEXT, isread INTEGER NOT NULL DEFAULT 0)");
            }

            // Only version 1 exists, so there is nothing to migrate.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * @return every notice, newest first
     */
    public List<MessageEntity> getAll() {
        List<MessageEntity> messages = new ArrayList<>();
        // Only isread is selected, so each MessageEntity carries just that flag; id DESC puts the
        // newest row first.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"isread"},
                null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                messages.add(new MessageEntity(cursor.getInt(0) != 0));
            }
        } finally {
            cursor.close();
            helper.close();
        }
        return messages;
    }
}
