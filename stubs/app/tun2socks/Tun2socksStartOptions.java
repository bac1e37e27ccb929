/*
 * Holds tun2socks start settings in public fields; each setter stores its argument unchanged.
 */
package tun2socks;

/**
 * Stand-in for the tun2socks native library's start options: it keeps the values set.
 */
public class Tun2socksStartOptions {
    public int tunFd;
    public String socks5Server;
    public boolean enableIPv6;
    public long mtu;
    public String fakeIPRange;
    public boolean allowLan;

    public void setTunFd(int tunFd) {
        this.tunFd = tunFd;
    }

    public void setSocks5Server(String socks5Server) {
        this.socks5Server = socks5Server;
    }

    public void setEnableIPv6(boolean enableIPv6) {
        this.enableIPv6 = enableIPv6;
    }

    public void setMTU(long mtu) {
        this.mtu = mtu;
    }

    public void setFakeIPRange(String fakeIPRange) {
        this.fakeIPRange = fakeIPRange;
    }

    public void setAllowLan(boolean allowLan) {
        this.allowLan = allowLan;
    }
}
