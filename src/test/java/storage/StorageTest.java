/*
 * Runs under Robolectric so that Android's MatrixCursor and SQLiteDatabase work on the JVM, with
 * the app's files directory as scratch space. It checks the DbUtils helpers for key fingerprints,
 * column lookup and category and record mapping, SqliteUtils reading bound query rows and the user
 * version of a database file, and that FileLock instances share one lock per name.
 */
package storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import attributes.Category;
import attributes.Gender;
import database.Connection;
import model.Person;
import query.Query;
import records.ProfileRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void fingerprintIsColonSeparatedMd5() {
        // MD5 of no bytes
        assertEquals("d4:1d:8c:d9:8f:00:b2:04:e9:80:09:98:ec:f8:42:7e", DbUtils.fingerprint("ecdsa-sha2-nistp521", new byte[0]));
        // An unknown key type fails with its name in the message, and a null key fails even for a
        // known type.
        assertEquals("Unknown key type ssh-foo",
                assertThrows(IllegalArgumentException.class, () -> DbUtils.fingerprint("ssh-foo", new byte[0])).getMessage());
        assertThrows(IllegalArgumentException.class, () -> DbUtils.fingerprint("ssh-rsa", null));
    }

    @Test
    public void columnIndexFallsBackToQuotedName() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "`order`"});
        assertEquals(0, DbUtils.getColumnIndexSafe(cursor, "name"));
        // No column is named order, so the lookup falls back to the backquoted name at index 1; a
        // name found neither way throws.
        assertEquals(1, DbUtils.getColumnIndexSafe(cursor, "order"));
        assertThrows(IllegalArgumentException.class, () -> DbUtils.getColumnIndexSafe(cursor, "missing"));
    }

    @Test
    public void categoriesAndRecordsMap() {
        int[] codes = new int[Category.values().length];
        // Codes are indexed by ordinal, so the expected string lists each Category's code in
        // declaration order.
        for (Category category : Category.values()) codes[category.ordinal()] = DbUtils.mapCategory(category);
        assertEquals("[1, 3, 2, 0]", Arrays.toString(codes));

        ProfileRecord record = new ProfileRecord();
        // Gender code 2 maps to FEMALE, dateMillis becomes the Date's time, and with the flag true
        // a one-item keyword list becomes the starred set.
        record.gender = 2;
        record.dateMillis = 5;
        record.keywords = Collections.singletonList("a");
        record.extra = "x";
        Person person = DbUtils.toPerson(record, true);
        assertEquals(Gender.FEMALE, person.gender);
        assertEquals(5, person.date.getTime());
        assertEquals(Collections.singleton("a"), person.starred);
        assertEquals("x", person.extra);
        // Code 7 gives UNKNOWN, and with keywords null and the flag false starred comes out null.
        record.gender = 7;
        record.keywords = null;
        person = DbUtils.toPerson(record, false);
        assertEquals(Gender.UNKNOWN, person.gender);
        assertNull(person.starred);
    }

    @Test
    public void queryCopiedReturnsTheBoundRows() throws Exception {
        File file = new File(dir, "rows.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table t (a integer, b text)");
        db.execSQL("insert into t values (1, 'one'), (2, 'two'), (3, null)");
        // The query binds "2" to its placeholder, so only rows 2 and 3 return, ordered by a; the
        // try block closes the cursor.
        try (Cursor cursor = SqliteUtils.queryCopied(new Connection(db), new Query("select a, b from t where a >= ? order by a", "2"), true, null)) {
            assertEquals(2, cursor.getCount());
            cursor.moveToNext();
            assertEquals(2, cursor.getLong(0));
            assertEquals("two", cursor.getString(1));
            cursor.moveToNext();
            assertNull(cursor.getString(1));
        }
        // setVersion writes the user_version field of the SQLite header, which readUserVersion
        // then reads from the closed file.
        db.setVersion(7);
        db.close();
        assertEquals(7, SqliteUtils.readUserVersion(file));

        File shortFile = new File(dir, "short.db");
        // Ten bytes are shorter than the header field, so reading fails with IOException rather
        // than giving a number.
        Files.write(shortFile.toPath(), new byte[10]);
        assertThrows(IOException.class, () -> SqliteUtils.readUserVersion(shortFile));
    }

    @Test
    public void locksAreSharedPerPath() {
        FileLock first = new FileLock("a", dir, true);
        FileLock second = new FileLock("a", dir, false);
        // The same name and directory give the same lock object; another name gives another.
        assertSame(first.lock, second.lock);
        assertNotSame(first.lock, new FileLock("b", dir, true).lock);
        // The lock taken through first is released through second, the other holder of the same
        // object, then taken and released through first.
        first.lock.lock();
        second.release();
        first.lock.lock();
        first.release();
    }
}
