/*
 * Stand-in for requery sqlite-android (io.requery:sqlite-android, not served by any registry):
 * the members of its SQLiteStatement that the app calls, each handed on to the framework's
 * android.database.sqlite.SQLiteStatement that this object wraps.
 */
package io.requery.android.database.sqlite;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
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

    public void clearBindings() {
        statement.clearBindings();
    }

    public void execute() {
        statement.execute();
    }
}
