/*
 * Plain row holder with mutable public fields and no checks; gender codes other than 1 and 2 are
 * not rejected here.
 */
package records;

import java.util.Collection;

/**
 * A stored profile row: the gender code (1 male, 2 female), the date in milliseconds, keywords and
 * extra text.
 */
public class ProfileRecord {
    public Collection<String> keywords;
    public int gender;
    public long dateMillis;
    public String extra;
}
