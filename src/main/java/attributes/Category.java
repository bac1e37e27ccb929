/*
 * Four categories, PRIMARY to OTHER, with ordinals 0 to 3; new constants go at the end.
 */
package attributes;

/**
 * A profile's category. DbUtils.mapCategory maps these by ordinal, so the order is fixed.
 */
public enum Category {
    PRIMARY,
    SECONDARY,
    TERTIARY,
    OTHER
}
