package proxy;

/**
 * Configuration for proxied connections.
 */
public class ProxyConfig {
	/**
	 * Always returns 1024, whatever the instance holds.
	 */
	public int getBufferSize() {
		return 1024;
	}
}
