package session;

/**
 * Base class for sessions.
 */
public abstract class BaseSession {
}
