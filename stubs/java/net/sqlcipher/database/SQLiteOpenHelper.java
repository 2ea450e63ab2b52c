// Replacement for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens the named database
// through Android's SQLiteOpenHelper, runs the hook around opening and hands the app's
// onCreate/onUpgrade a net.sqlcipher SQLiteDatabase. The password is taken and not used.
// (Java, so that Kotlin overrides may declare their parameters nullable or not, as with SQLCipher.)
package net.sqlcipher.database;

import android.content.Context;

/**
 * Unlike SQLCipher, the CursorFactory argument is dropped (Android's helper gets null), and
 * postKey runs in onOpen, after onCreate and onUpgrade, whereas SQLCipher calls it straight after
 * keying and before them.
 */
public abstract class SQLiteOpenHelper {
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase opened;
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.hook = hook;
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                if (SQLiteOpenHelper.this.hook != null) SQLiteOpenHelper.this.hook.preKey(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                if (SQLiteOpenHelper.this.hook != null) SQLiteOpenHelper.this.hook.postKey(wrap(db));
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (opened == null || opened.getDb() != db) opened = new SQLiteDatabase(db);
        return opened;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }
}
