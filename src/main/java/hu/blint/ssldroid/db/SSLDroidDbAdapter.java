/*
 * Wraps the SSLDroid SQLite database, with a tunnels table of forwarding rules and a status table
 * where setStopStatus and delStopStatus add or remove a row named stopped. open must be called
 * first, since it creates the helper and the writable database that every other method uses, and
 * close releases them. fetchAllTunnels returns only localport, remotehost, remoteport and usesni,
 * in that order, which is the column order SSLDroid reads by index.
 */
package hu.blint.ssldroid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SSLDroidDbAdapter {
    private final Context context;
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public SSLDroidDbAdapter(Context context) {
        this.context = context;
    }

    public SSLDroidDbAdapter open() {
        // onCreate runs only when the database file is first created, so the tables are made once.
        dbHelper = new SQLiteOpenHelper(context, "ssldroid", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE tunnels (_id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                        + " localport INTEGER NOT NULL, remotehost TEXT NOT NULL, remoteport INTEGER NOT NULL,"
                        + " pkcsfile TEXT, pkcspass TEXT, cacertfile TEXT, usesni INTEGER)");
                db.execSQL("CREATE TABLE status (name TEXT PRIMARY KEY)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public long createTunnel(String name, int localport, String remotehost, int remoteport,
                             String pkcsfile, String pkcspass, String cacertfile, int usesni) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("localport", localport);
        values.put("remotehost", remotehost);
        values.put("remoteport", remoteport);
        values.put("pkcsfile", pkcsfile);
        values.put("pkcspass", pkcspass);
        values.put("cacertfile", cacertfile);
        values.put("usesni", usesni);
        // Returns the new row id, or -1 when the insert fails, e.g. when a NOT NULL column such as
        // name is null.
        return database.insert("tunnels", null, values);
    }

    public void deleteAllTunnels() {
        database.delete("tunnels", null, null);
    }

    public Cursor fetchAllTunnels() {
        return database.query("tunnels", new String[]{"localport", "remotehost", "remoteport", "usesni"},
                null, null, null, null, null);
    }

    public void setStopStatus() {
        // Because name is the primary key, INSERT OR IGNORE leaves a single stopped row however
        // often this is called.
        database.execSQL("INSERT OR IGNORE INTO status (name) VALUES (?)", new Object[]{"stopped"});
    }

    public void delStopStatus() {
        // Deleting when no stopped row exists changes nothing.
        database.delete("status", "name = ?", new String[]{"stopped"});
    }
}
