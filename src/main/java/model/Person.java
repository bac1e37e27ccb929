/*
 * Holds one person's date, gender, starred set, current flag and extra text in final fields. The
 * starred set is stored as passed, not copied, so later changes to it show through.
 */
package model;

import attributes.Gender;

import java.util.Date;
import java.util.Set;

/**
 * A person built from a stored profile record.
 */
public class Person {
    public final Date date;
    public final Gender gender;
    public final Set<String> starred;
    public final boolean current;
    public final String extra;

    public Person(Date date, Gender gender, Set<String> starred, boolean current, String extra) {
        this.date = date;
        this.gender = gender;
        this.starred = starred;
        this.current = current;
        this.extra = extra;
    }
}
