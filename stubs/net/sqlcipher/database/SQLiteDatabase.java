// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (3.x), handing on to android.database.sqlite.SQLiteDatabase.
// SQLCipher's native library is built for Android devices and cannot load on this JVM, so the
// database is a plain SQLite file: no password is applied (getWritableDatabase and changePassword
// ignore it) and nothing is encrypted.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    android.database.sqlite.SQLiteDatabase getFrameworkDatabase() {
        return database;
    }

    /**
     * Nothing to load: there is no native library behind this stand-in.
     */
    public static void loadLibs(Context context) {
    }

    /**
     * The password is not applied (see the top of this file).
     */
    public void changePassword(String password) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new CipherCursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return database.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    @SuppressWarnings("deprecation")
    public void setLockingEnabled(boolean lockingEnabled) {
        database.setLockingEnabled(lockingEnabled);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    private static class CipherCursor extends CursorWrapper implements Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
