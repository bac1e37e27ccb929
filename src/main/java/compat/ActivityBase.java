package compat;

/**
 * Base class for activity helpers.
 */
public class ActivityBase {
}
