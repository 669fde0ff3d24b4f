/*
 * Wraps one app-wide SQLite database behind a lazily built singleton and runs raw SQL on it.
 * getInstance builds the single helper. Every public operation is synchronized, opens the file
 * through createDb if that has not yet succeeded, then works on the shared _db handle. Exceptions
 * are printed, not thrown, so callers detect failure from a code-0 JSON result, false, 0 or null.
 */
package com.evvemex.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvemex.util.JsonHelper;
import com.evvemex.util.StringHelper;
import com.evvemex.util.UtilHelper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Once set, later getInstance calls return this object whatever context, name or path they
     * pass.
     */
    private static DatabaseHelper _instance = null;
    private static final Object _instanceLock = new Object();

    private SQLiteDatabase _db = null;
    private String _name;
    private String _path;
    private Context _context;
    /**
     * Set only after openOrCreateDatabase returns, so a failed createDb leaves it false and the
     * next operation tries to open again.
     */
    private boolean _created;

    private DatabaseHelper(Context context, String path, String name, boolean isPublic,
                                SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler){
        super(context, getDbPath(context, path, name), factory, version, errorHandler);
        _context = context;
        _path = path;
        _name = name;
    }

    /**
     * The null check runs under a lock, so concurrent first calls still build only one helper.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String path, String name, boolean isPublic,
                                                          SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        synchronized (_instanceLock) {
            if (_instance == null) {
                _instance = new DatabaseHelper(context, path, name, isPublic, factory, version, errorHandler);
            }
        }
        return _instance;
    }

    /**
     * Nothing else in this class closes _db; this releases it if the helper is ever collected.
     */
    @Override
    protected void finalize() throws Throwable {
        if (_db != null) {
            _db.close();
            _db = null;
        }
        super.finalize();
    }

    /**
     * Appends ".db" to name, e.g. "app" becomes "app.db", and joins it to the directory from
     * UtilHelper.getDBDir. A separator is added only when that directory is non-empty.
     */
    private static String getDbPath(Context context, String path, String name) {
        String fullName = name + ".db";
        String dbPath = UtilHelper.getDBDir(context, true, false, true);
        return UtilHelper.composePath(StringHelper.isEmpty(dbPath) ?
                dbPath : (dbPath + File.separator), fullName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens the file directly with openOrCreateDatabase rather than through getWritableDatabase,
     * so onCreate and onUpgrade are not run on this path. With isdel true an existing file is
     * deleted first. The delete's result is not checked, so if it fails the old file is reopened.
     */
    public synchronized boolean createDb(boolean isdel) {
        try {
            String path = getDbPath(_context, _path, _name);
            File f = new File(path);
            if (isdel) {
                if (f.exists())
                    f.delete();
            }
            _db = SQLiteDatabase.openOrCreateDatabase(path, null);
            _created = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized JSONObject execSQL(String sql) {
        try {
            // If opening fails here, _db stays null and the next call throws; the catch turns that
            // into a code-0 result.
            if (!_created)
                createDb(false);
            _db.execSQL(sql);
            return JsonHelper.result2Json(1, "ok");
        } catch (Exception e) {
            e.printStackTrace();
            return JsonHelper.result2Json(0, e.getMessage());
        }
    }

    public synchronized boolean tryExecSQL(String sql) {
        try {
            if (!_created)
                createDb(false);
            _db.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized JSONObject execInsertAndQueryNewId(String sql) {
        try {
            if (!_created)
                createDb(false);

            // Accepts only "insert into <table> (" at the start, in any case and across line
            // breaks. "INSERT INTO users (name) VALUES (1)" captures "users" as group 2, while
            // "insert into t values (1)" has no column list and is rejected.
            Pattern p = Pattern.compile("^\\s*insert(\\s+into\\s+)(\\w+)\\s*\\(.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(sql);
            if (m.find()) {
                String table = m.group(2);
                _db.execSQL(sql);
                // last_insert_rowid() is the rowid of the latest insert on this connection.
                // Selecting it from the table with limit 0,1 gives one row whenever the table
                // holds a row.
                Cursor c = _db.rawQuery("select last_insert_rowid() as newId from "+table+" limit 0,1", null);
                return JsonHelper.result2Json(1, "ok", c);
            }
            else
                throw new JSONException("非法的语句!");

        } catch (Exception e) {
            e.printStackTrace();
            return JsonHelper.result2Json(0, e.getMessage());
        }
    }

    /**
     * Returns the id as a long. It stays 0 when the statement does not match, the insert fails or
     * the cursor has no row, so 0 also means failure.
     */
    public synchronized long execInsertAndGetNewId(String sql) {
        long newId = 0;
        try {
            if (!_created)
                createDb(false);

            Pattern p = Pattern.compile("^\\s*insert(\\s+into\\s+)(\\w+)\\s*\\(.*$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher m = p.matcher(sql);
            if (m.find()) {
                String table = m.group(2);
                _db.execSQL(sql);
                Cursor c = _db.rawQuery("select last_insert_rowid() as newId from "+table+" limit 0,1", null);
                if (c != null) {
                    try {
                        // The break ends the loop after the first row, and finally closes the
                        // cursor either way.
                        while (c.moveToNext()) {
                            newId = c.getLong(0);
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        c.close();
                    }
                }
            }
            else
                throw new JSONException("非法的语句!");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newId;
    }

    /**
     * Returns the first column of the first row, boxed by storage type: Long, Double, String or
     * byte[]. A NULL value, an empty result or any error gives null; "select count(*) from t"
     * yields a Long.
     */
    public synchronized Object execScalar(String sql) {
        try {
            if (!_created)
                createDb(false);

            Cursor c = _db.rawQuery(sql, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        if (!c.isNull(0)) {
                            switch (c.getType(0)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    return c.getLong(0);
                                case Cursor.FIELD_TYPE_FLOAT:
                                    return c.getDouble(0);
                                case Cursor.FIELD_TYPE_NULL:
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    return c.getString(0);
                                case Cursor.FIELD_TYPE_BLOB:
                                    return c.getBlob(0);
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public synchronized JSONObject querySQL(String sql) {
        try {
            if (!_created)
                createDb(false);
            Cursor cursor = _db.rawQuery(sql, null);
            return JsonHelper.result2Json(1, "ok", cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return JsonHelper.result2Json(0, e.getMessage());
        }
    }
}
