package storage;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.CancellationSignal;

import database.Connection;

import query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Helper methods for working with sqlite databases.
 */
public class SqliteUtils {

  /**
   * Runs a query on the given database and returns a cursor over the result set.
   * If {@code shouldCopy} is set and the result is a windowed cursor, the rows are copied into
   * an in-memory cursor and the original cursor is closed.
   *
   * @param cancellationSignal not used; the query is run without a signal.
   * @return A {@link Cursor} object, which is positioned before the first entry.
   * @see Cursor
   */
  public static Cursor queryCopied(
      Connection sqlDb,
      Query query,
      boolean shouldCopy,
      CancellationSignal cancellationSignal) {

    Cursor cursor = null;
    {
      // cancellationSignal is never passed on; the query always runs with null.
      cursor = sqlDb.query(query, null);
      if (shouldCopy && cursor instanceof AbstractWindowedCursor) {

        final AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) cursor;
        final int count = windowedCursor.getCount();
        // With no window filled yet, count stands in, so only the API level can force a copy.
        final int filledWindow =
            windowedCursor.hasWindow() ? windowedCursor.getWindow().getNumRows() : count;
        // Copy below API 23, or whenever the window does not hold the whole result set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || filledWindow < count) {
          try {
            final MatrixCursor copy =
                new MatrixCursor(windowedCursor.getColumnNames(), windowedCursor.getCount());
            // A fresh cursor sits before the first row, so moveToNext visits each row once.
            while (windowedCursor.moveToNext()) {
              final Object[] row = new Object[windowedCursor.getColumnCount()];
              for (int i = 0; i < windowedCursor.getColumnCount(); ++i) {
                // Each value keeps its stored type: Long, Double, String, byte[] or null.
                switch (windowedCursor.getType(i)) {
                  case Cursor.FIELD_TYPE_NULL:
                    row[i] = null;
                    break;

                  case Cursor.FIELD_TYPE_INTEGER:
                    row[i] = windowedCursor.getLong(i);
                    break;

                  case Cursor.FIELD_TYPE_FLOAT:
                    row[i] = windowedCursor.getDouble(i);
                    break;

                  case Cursor.FIELD_TYPE_STRING:
                    row[i] = windowedCursor.getString(i);
                    break;

                  case Cursor.FIELD_TYPE_BLOB:
                    row[i] = windowedCursor.getBlob(i);
                    break;

                  default:
                    throw new IllegalStateException();
                }
              }
              copy.addRow(row);
            }
            cursor = copy;
          } finally {
            // The original is closed even if copying throws, and then no cursor is returned.
            windowedCursor.close();
          }
        }
      }
      // Returns the copy or the original cursor; the caller must close it.
      return cursor;
    }
  }

  /**
   * Reads the 4-byte user_version field at offset 60 of a database file header.
   */
  public static int readUserVersion(File db) throws IOException {
    FileChannel channel = null;
    try {
      ByteBuffer buffer = ByteBuffer.allocate(4);
      channel = new FileInputStream(db).getChannel();
      // Takes a shared lock on bytes 60 to 63 only; closing the channel releases it.
      channel.tryLock(60, 4, true);
      channel.position(60);
      // A file shorter than 64 bytes reads fewer than 4 bytes or -1 here and fails.
      if (channel.read(buffer) != 4) {
        throw new IOException(
            "Bad database header, unable to read 4 bytes at offset 60");
      }
      ((Buffer) buffer).rewind();
      // ByteBuffer reads big-endian by default, so bytes 00 00 00 07 give 7.
      int result = buffer.getInt();
      channel.close();
      return result;
    } catch (Throwable t) {
      if (channel != null) {
        channel.close();
      }
      // Rethrows the original failure after closing the channel; only IOException or unchecked
      // errors can reach here.
      throw t;
    }
  }
}
