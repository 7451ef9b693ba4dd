// Stand-in for SQLCipher's net.sqlcipher.Cursor (3.x): a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
