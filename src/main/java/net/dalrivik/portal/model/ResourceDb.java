/*
 * Persists resource parts in a SQLite table, one row per part keyed by app id, file name, name and
 * sequence, with a completion flag and CRCs. Every public method gets the database from the helper
 * and closes it in a finally block before returning. queryByAppId turns rows back into
 * ResourceItem objects through readResource, which depends on the table's column order.
 */
package net.dalrivik.portal.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.dalrivik.portal.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResourceDb {
    private SQLiteOpenHelper dbHelper;

    static List<ResourceItem> allResources = new ArrayList<ResourceItem>();

    public ResourceDb(Context context) {
        // Schema version 5; a database created under an older version goes through onUpgrade when
        // it is first opened.
        dbHelper = new SQLiteOpenHelper(context, "resource.db", null, 5)  {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Resource (appid TEXT,filename TEXT,name TEXT,sequence INTEGER,size INTEGER,crc INTEGER,version FLOAT,totalsize LONG,completed INTEGER,joincrc INTEGER);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Logger.log("onUpgrade!! oldVersion="+oldVersion+"newVersion="+newVersion);
                // Only the step from 4 to 5 keeps data, by appending joincrc as the last column;
                // any other upgrade drops the table and recreates it empty, losing all stored
                // parts.
                if(oldVersion == 4 &&  newVersion == 5){
                    db.execSQL("ALTER TABLE Resource ADD COLUMN joincrc INTEGER ;");
                }
                else{
                    db.execSQL("DROP TABLE IF EXISTS Resource");
                    onCreate(db);
                }
            }
        };
    }

    public void insert(ResourceItem item) throws IOException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try{
            ContentValues values = new ContentValues();
            values.put("appid", item.appId);
            values.put("filename", item.fileName);
            values.put("name", item.name);
            values.put("sequence", item.partIndex);
            values.put("size",item.size);
            values.put("crc", item.crc);
            values.put("version", item.version);
            values.put("totalsize", item.totalSize);
            // A fileCrc of -1 marks an unknown CRC, so the column is left NULL rather than storing
            // -1.
            if(item.fileCrc!=-1){
                values.put("joincrc", item.fileCrc);
                Logger.log("joincrc insert value="+item.fileCrc);
            }
            // SQLite has no boolean type, so the flag is stored as 1 or 0, and readResource treats
            // any non-zero value as true.
            values.put("completed", item.completed ? 1: 0);

            db.insert("Resource", null, values);
        }finally{
            db.close();
        }
    }

    public void deleteByAppId(String appId) throws IOException {
        Logger.log(appId);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        try{
            // String.valueOf turns a null appId into the literal text "null" before it is bound.
            db.delete("Resource", "appid = ?", new String[]{String.valueOf(appId)});
        }
        finally {
            db.close();
        }
    }

    ResourceItem readResource(Cursor c){
        // Without joincrc, or with a NULL one, joinCrc becomes -1; index 8 is completed and 9 is
        // joincrc, but the constructor takes joinCrc before completed.
        if(c.getColumnIndex("joincrc")!=-1){
            Logger.log("joincrc is ok");
            // Columns are read by position in CREATE TABLE order, as SELECT * returns them;
            // joincrc stays at index 9 even after the ALTER TABLE because added columns go last.
            return new ResourceItem(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                    c.getInt(5), c.getFloat(6), c.getLong(7), c.isNull(9) ? -1 : c.getInt(9), c.getInt(8) != 0);
        }
        else {
            Logger.log("joincrc is no");
            return new ResourceItem(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                    c.getInt(5), c.getFloat(6), c.getLong(7),-1, c.getInt(8) != 0);
        }

    }

    public List<ResourceItem> queryByAppId(String appId) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = null;
        try {
            List<ResourceItem> resources = new ArrayList<ResourceItem>();
            // Ordering by name and then sequence returns each name's parts in order, for example
            // parts 0, 1 and 2 of one name before any part of the next.
            String sql = "SELECT * FROM Resource WHERE appid = ? ORDER BY name, sequence";
            c = db.rawQuery(sql, new String[]{String.valueOf(appId)});
            if (c == null) return resources;
            while (c.moveToNext()) {
                resources.add(readResource(c));
            }
            return resources;
        } finally {
            if (c != null) c.close();
            db.close();
        }

    }

    public void markCompleted(ResourceItem item) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("completed", 1);
            // Rows match on all four key fields. partIndex is concatenated into the SQL as an int
            // while the text keys are bound, and every matching row is set to 1.
            db.update("Resource", values, "appid = ? AND filename = ? AND name = ? AND sequence = " + item.partIndex,
                    new String[]{String.valueOf(item.appId), String.valueOf(item.fileName), String.valueOf(item.name)});
        } finally {
                db.close();
        }
    }

    /**
     * Uses the same row match as markCompleted, setting completed back to 0.
     */
    public void markIncomplete(ResourceItem item) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("completed", 0);
            db.update("Resource", values, "appid = ? AND filename = ? AND name = ? AND sequence = " + item.partIndex,
                    new String[]{String.valueOf(item.appId), String.valueOf(item.fileName), String.valueOf(item.name)});
        } finally {
                db.close();
        }
    }
}
