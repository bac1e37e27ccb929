package androidx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the androidx annotation of that name, which no served jar holds: marks a value
 * that is never null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
