package client;

import session.BaseSession;

/**
 * Base class for clients.
 */
public abstract class BaseClient extends BaseSession {

}
