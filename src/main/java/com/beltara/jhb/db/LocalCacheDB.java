/*
 * Stores cached JSON strings in a single SQLite table keyed by uuid and an integer type, behind
 * one process-wide instance. Writes go through putCache, which inserts a new row or updates an
 * existing one and bumps its update count. Rows of TYPE_LINES_POINTS are also mirrored in an
 * in-memory map capped at MAX_CACHE entries. putCache, removeCache and both getContent methods
 * keep that map in step, and getContact reads it first before falling back to the database. Public
 * instance methods other than vacuumDB are synchronized on the instance.
 */
package com.beltara.jhb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beltara.jhb.util.CommonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class LocalCacheDB {

    private static final String TAG = "JinHuoBao--DC--"+LocalCacheDB.class.getSimpleName();

    private static final String DATABASE_NAME = "localCache";
    private static final int DATABASE_VERSION = 1;

    private static final int MAX_CACHE = 1000;

    private static LocalCacheDB cache = null;

    /**
     * Static, yet assigned only in the private constructor, so it is set once the singleton
     * exists.
     */
    private static DatabaseHelper mOpenHelper;

    /**
     * Only this type is mirrored into contactCache.
     */
    public static final int TYPE_LINES_POINTS = 0; // cache lines and points

    // columns
    public static final String UUID = "uuid";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String CONTENT = "content";
    public static final String TYPE = "type";
    public static final String UPDATECOUNT = "updcount";

    public static final String[] PROJECTION =
            new String[] {
                    UUID,
                    CREATED,
                    MODIFIED,
                    CONTENT,
                    TYPE,
                    UPDATECOUNT
            };
    /**
     * Column order matters: readers take content from index 1 and uuid from index 0.
     */
    public static final String[] PROJECTION_MINI =
            new String[] {
                    UUID,
                    CONTENT,
                    TYPE
            };

    private static final String TABLE_NAME_CACHE = "cache"; //缓存

    // lines and points by uuid, oldest first
    private final LinkedHashMap<String, String> contactCache = new LinkedHashMap<String, String>();

    private LocalCacheDB(Context context) {
        mOpenHelper = new DatabaseHelper(context);
    }

    public static LocalCacheDB getInstance(Context ctx) {
        // Created on the first call and kept afterward; the application context is used so the
        // helper does not hold on to an activity.
        if (cache == null) {
            cache = new LocalCacheDB(ctx.getApplicationContext());
        }
        return cache;
    }

    /**
     * Cache table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // uuid alone is the primary key, so each uuid holds at most one row across all types.
            String cache_sql = "CREATE TABLE "+TABLE_NAME_CACHE+" ("
                    + UUID +" TEXT PRIMARY KEY,"
                    + CREATED +" INTEGER,"
                    + MODIFIED +" INTEGER,"
                    + CONTENT +" TEXT,"
                    + TYPE +" INTEGER,"
                    + UPDATECOUNT +" INTEGER"
                    +");";
            db.execSQL(cache_sql);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            CommonUtil.debug(TAG, "upgrade database from version " + oldVersion + " to "
                    + newVersion + " and all data will lose.");
            // drop every table, then recreate
            Cursor c = db.rawQuery("select name from sqlite_master where type='table' "
                    + "order by name", null);
            while (c.moveToNext()) {
                String tableName = c.getString(0);
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
            onCreate(db);
        }

        /**
         * 判断某张表是否存在
         * @param tabName 表名
         * @return true if the table exists
         */
        @SuppressWarnings("finally")
        public boolean tabIsExist(String tabName){
            // Returns false for a null name or when the lookup throws; the name is trimmed before
            // matching.
            boolean result = false;
            if(tabName == null){
                return false;
            }
            try {
                SQLiteDatabase db = this.getReadableDatabase();
                String sql ="select count(*) as c from sqlite_master where type ='table' and name =?";
                Cursor cursor = db.rawQuery(sql, new String[]{tabName.trim()});
                if(cursor.moveToNext()){
                    int count = cursor.getInt(0);
                    if(count>0){
                        result = true;
                    }
                }

            } catch (Exception e) {
            }
            return result;
        }
    }

    private void insertCache(String uuid, String content, int type) {
        CommonUtil.debug(TAG, "insertCache uuid = " + uuid+", jsonString = "+content + ", type = "+type);
        ContentValues values = new ContentValues();
        values.put(UUID, uuid);
        // Creation and modification times start equal and the update count starts at 0;
        // getContent(int) later orders rows by this creation time.
        values.put(CREATED, System.currentTimeMillis());
        values.put(MODIFIED, System.currentTimeMillis());
        values.put(CONTENT, content);
        values.put(TYPE, type);
        values.put(UPDATECOUNT, 0);

        SQLiteDatabase sqLiteDatabase = mOpenHelper.getWritableDatabase();
        // UUID is passed as the null-column hack, which the Android insert call needs only when
        // the values are empty.
        sqLiteDatabase.insert(TABLE_NAME_CACHE, UUID, values);
    }

    private void updateCache(String uuid, String content, int type) {
        CommonUtil.debug(TAG, "updateCache uuid = " + uuid+", jsonString = "+content + ", type = "+type);
        String whereClause = UUID + "=? AND " + TYPE + "=?";
        ContentValues update = new ContentValues();
        update.put(MODIFIED, System.currentTimeMillis());
        update.put(CONTENT, content);
        // The count is read back first and incremented, so a row at 2 is written as 3; a missing
        // row reads as 0.
        update.put(UPDATECOUNT, getCount(uuid, type)+1); // +1

        SQLiteDatabase mDB = mOpenHelper.getWritableDatabase();
        mDB.update(TABLE_NAME_CACHE, update, whereClause, new String[] {uuid,String.valueOf(type)});
    }

    private int getCount(String uuid, int type) {
        // Returns 0 for a null uuid, a null cursor or no matching row.
        if(uuid == null){
            return 0;
        }
        String whereClause = UUID + "=? AND " + TYPE + "=?";
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_CACHE,
                new String[]{UPDATECOUNT}, whereClause,
                new String[]{uuid,String.valueOf(type)}, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return 0;
        } finally {
            c.close();
        }
    }

    /* interface of LocalCacheDB */
    /**
     *  根据uuid 判断是否有缓存
     * @param uuid       uuid
     * @param type       cache type
     */

    public synchronized boolean hasCache(String uuid, int type) {
        CommonUtil.debug(TAG, "hasCache uuid = " + uuid+", type = "+type);
        // Matches only when both uuid and type agree; a null uuid is never cached.
        if (uuid == null) return false;

        String whereClause = UUID + "=? AND " + TYPE + "=?";
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_CACHE,
                PROJECTION_MINI, whereClause,
                new String[]{uuid, String.valueOf(type)}, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * 根据type判断是否有缓存
     * @param type cache type
     */
    public synchronized boolean hasCache(int type) {
        // Negative types are rejected up front; otherwise any row with this type counts.
        if (type < 0) return false;

        String whereClause = TYPE + "=?";

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_CACHE,
                PROJECTION_MINI, whereClause,
                new String[]{String.valueOf(type)}, null, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * 放入缓存
     * @param uuid       uuid
     * @param jsonString 缓存内容
     * @param type       cache type
     */
    public synchronized void putCache(String uuid, String jsonString, int type) {
        CommonUtil.debug(TAG, "puteCache uuid = " + uuid+", jsonString = "+jsonString + ", type = "+type);
        // A null uuid or null content stores nothing, in memory or on disk.
        if (uuid == null || jsonString == null) {
            return;
        }
        // The memory map is updated before the database, then hasCache picks update over insert
        // for an existing uuid and type.
        if (type == TYPE_LINES_POINTS) {
            putContactCache(uuid, jsonString);
        }
        if (hasCache(uuid, type)) {
            updateCache(uuid, jsonString, type);
        } else {
            insertCache(uuid, jsonString, type);
        }
    }

    /**
     * 清除缓存
     * @param uuid uuid
     * @param type cache type
     */
    public synchronized void removeCache(String uuid, int type) {
        if (uuid == null) return;

        String whereClause = UUID + "=? AND " + TYPE + "=?";
        SQLiteDatabase mDB = mOpenHelper.getWritableDatabase();
        // The row is deleted first, then the memory copy for line-and-point entries.
        mDB.delete(TABLE_NAME_CACHE, whereClause, new String[] {uuid, String.valueOf(type)});
        if (type == TYPE_LINES_POINTS) {
            removeContactCache(uuid);
        }
    }

    /**
     * 清除无用数据
     * @return Returns true if successfully vacuumed, false otherwise.
     */
    public boolean vacuumDB() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLite cannot VACUUM inside an open transaction, so in that case the call is skipped and
        // false is returned.
        if (!db.inTransaction()) {
            db.execSQL("vacuum");
            return true;
        }
        return false;
    }

    /**
     * 回收内存
     * Suggest to recycle memories.
     */
    public synchronized void recycle() {
        // Only asks the JVM for garbage collection; no cache state is cleared.
        System.gc();
    }

    /*---------------------------------*/
    /* Cache Users */

    private synchronized void putContactCache (String uuid, String jsonString) {
        // Eviction happens only when a new uuid would push the map past MAX_CACHE. The
        // first-inserted key goes, so with 1000 entries a new uuid drops the oldest and the size
        // stays 1000. Re-putting an existing uuid replaces its value without moving it, since the
        // map keeps insertion order.
        if (!contactCache.containsKey(uuid) && contactCache.size() >= MAX_CACHE) {
            contactCache.remove(contactCache.keySet().iterator().next());
        }
        contactCache.put(uuid, jsonString);
    }

    public synchronized void removeContactCache (String uuid) {
        contactCache.remove(uuid);
    }

    public synchronized String getContactString (String uuid) {
       // Reads memory only, without touching the database.
       return contactCache.get(uuid);
    }

    public synchronized String getContact(Context context, String uuid) {
        if (uuid == null) return null;

        String contact = getContactString(uuid);
        // On a memory miss the row is read from the database, and its content, or null when
        // absent, is stored in the map.
        if (contact == null) {
            contact = getContent(uuid, TYPE_LINES_POINTS);
            putContactCache(uuid, contact);
        }
        return contact;
    }

    /**
     * Returns the content column of the matching row, or null for a null uuid, a null cursor or no
     * row; line-and-point hits are copied into memory.
     */
    public synchronized String getContent(String uuid, int type) {
        String res = null;
        if (uuid == null) return res;

        String whereClause = UUID + "=? AND " + TYPE + "=?";
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_CACHE, PROJECTION_MINI, whereClause,
                new String[]{uuid, String.valueOf(type)}, null, null, null);
        if (c == null) {
            return res;
        }
        try {
            if (c.moveToFirst()) {
                res = c.getString(1);
                if (type == TYPE_LINES_POINTS) {
                    putContactCache(uuid, res);
                }
            }
            return res;
        } finally {
            c.close();
        }
    }

    /**
     * Returns the content strings of every row of this type, oldest creation time first, copying
     * line-and-point rows into memory along the way. No rows gives null rather than an empty list.
     */
    public synchronized ArrayList<String> getContent(int type) {
        ArrayList<String> resList = new ArrayList<>();
        String whereClause = TYPE + "=?";
        String orderBy = CREATED + " asc";

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(TABLE_NAME_CACHE, PROJECTION_MINI, whereClause,
                new String[]{String.valueOf(type)}, null, null, orderBy);

        if (c == null) {
            return null;
        }
        boolean has = false;
        try {
            while(c.moveToNext()) {
                has = true;
                String uuid = c.getString(0);
                String content = c.getString(1);
                resList.add(content);
                if (type == TYPE_LINES_POINTS) {
                    putContactCache(uuid, content);
                }
            }
        } finally {
            c.close();
        }
        if (!has) {
            resList = null;
        }
        return resList;
    }

}
