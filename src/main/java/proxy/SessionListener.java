/*
 * Host-key check that SshConnection.connect passes to the SSH library for each server key.
 */
package proxy;

/**
 * Decides whether a server's host key is accepted.
 */
public interface SessionListener {
    boolean verifyHostKey(String expectedHost, int expectedPort, String keyType, byte[] serverHostKey);
}
