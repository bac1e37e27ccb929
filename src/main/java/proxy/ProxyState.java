/*
 * Holds one public mutable int state, starting at zero.
 */
package proxy;

public class ProxyState {
	public int state = 0;
}
