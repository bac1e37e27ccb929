/*
 * Wraps an open SQLiteDatabase and runs a Query's SQL with its args bound to the ? placeholders.
 * The cancellation signal lets a caller abort the query, and the caller must close the returned
 * Cursor.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import query.Query;

/**
 * Runs queries on an open SQLite database.
 */
public class Connection {
    public final SQLiteDatabase database;

    public Connection(SQLiteDatabase database) {
        this.database = database;
    }

    public Cursor query(Query query, CancellationSignal cancellationSignal) {
        return database.rawQuery(query.sql, query.args, cancellationSignal);
    }
}
