/*
 * The gender values a Person carries, with UNKNOWN beside MALE and FEMALE.
 */
package attributes;

public enum Gender {
    MALE,
    FEMALE,
    UNKNOWN
}
