/*
 * Static, stateless helpers for storage code: an MD5 host-key fingerprint formatter, a cursor
 * column lookup with a backtick-quoted fallback, and mappings from category ordinals and profile
 * records to model values.
 */
package storage;

import records.ProfileRecord;

import android.database.Cursor;

import attributes.Category;
import attributes.Gender;

import model.Person;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;

public class DbUtils {

  /**
   * Returns the MD5 fingerprint of a host key as colon separated hex pairs.
   */
  public static final String fingerprint(String type, byte[] hostkey) {
    MessageDigest md;

    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalArgumentException("Unknown hash type md5");
    }

    // Any type with the ecdsa-sha2- prefix is accepted; every other type must match one name
    // exactly.
    if (!("ssh-ed25519".equals(type)
        || type.startsWith("ecdsa-sha2-")
        || "ssh-rsa".equals(type)
        || "ssh-dss".equals(type)
        || "rsa-sha2-256".equals(type)
        || "rsa-sha2-512".equals(type))) {
      throw new IllegalArgumentException("Unknown key type " + type);
    }

    if (hostkey == null) {
      throw new IllegalArgumentException("hostkey is null");
    }
    md.update(hostkey);

    byte[] hash = md.digest();
    final char HEX_DIGITS[] = "0123456789abcdef".toCharArray();
    StringBuffer fp = new StringBuffer();
    for (int i = 0; i < hash.length; i++) {
      if (i != 0) {
        fp.append(':');
      }
      // Masking with 0xff makes the byte unsigned, so -1 becomes 255 and is written as "ff"; the
      // 16-byte MD5 digest gives 16 pairs joined by 15 colons.
      int b = hash[i] & 0xff;
      fp.append(HEX_DIGITS[b >> 4]);
      fp.append(HEX_DIGITS[b & 15]);
    }
    return fp.toString();
  }

  /** Looks up a column index, falling back to the backtick-quoted column name. */
  public static int getColumnIndexSafe(Cursor c, String colName) {
    int colIdx = c.getColumnIndex(colName);
    // A negative index means the plain name was not found; the quoted retry throws if that is
    // missing too.
    if (colIdx < 0) {
      colIdx = c.getColumnIndexOrThrow("`" + colName + "`");
    }
    return colIdx;
  }

  public static int mapCategory(Category category) {
    // Ordinals 0, 1 and 2 map to 1, 3 and 2; any later ordinal maps to 0.
    switch (category.ordinal()) {
      case 0:
        return 1;
      case 1:
        return 3;
      case 2:
        return 2;
      default:
        return 0;
    }
  }

  public static Person toPerson(ProfileRecord r, boolean current) {
    // A null keyword list stays null rather than becoming an empty set.
    HashSet<String> starred = r.keywords == null ? null : new HashSet<>(r.keywords);
    Gender gender;
    // Any code other than 1 or 2, including 0, becomes UNKNOWN.
    switch (r.gender) {
      case 1:
        gender = Gender.MALE;
        break;
      case 2:
        gender = Gender.FEMALE;
        break;
      default:
        gender = Gender.UNKNOWN;
    }
    return new Person(new Date(r.dateMillis), gender, starred, current, r.extra);
  }


}
