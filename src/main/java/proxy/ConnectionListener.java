/*
 * Callback that SshConnection invokes, outside its lock, with the reason an SSH connection was
 * lost.
 */
package proxy;

/**
 * Told when an SSH connection is lost.
 */
public interface ConnectionListener {
    void onError(Throwable error);
}
