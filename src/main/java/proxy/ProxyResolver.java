package proxy;

import java.util.List;

/**
 * Describes the possible proxies to use for a given host and port.
 */
public abstract class ProxyResolver implements ProxyProvider {
    /**
     * Returns a list of proxies to use to connect to {@code host} on {@code port}.
     */
	public abstract List<String> resolveAddresses(String host, int port);
}
