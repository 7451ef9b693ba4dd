// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (3.x), handing on to android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Forwards calls to an Android statement; only constraint failures are rethrown as SQLCipher
 * exceptions, and other errors stay Android ones, unlike SQLCipher, which throws its own.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraint(e);
        }
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraint(e);
        }
    }

    public void close() {
        statement.close();
    }

    private static SQLiteConstraintException constraint(android.database.sqlite.SQLiteConstraintException e) {
        SQLiteConstraintException exception = new SQLiteConstraintException(e.getMessage());
        exception.initCause(e);
        return exception;
    }
}
