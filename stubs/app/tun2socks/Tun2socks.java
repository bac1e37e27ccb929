package tun2socks;

/**
 * Stand-in for the tun2socks native library, which no registry serves. It moves no packets: it
 * keeps what it was given, so that the app's calls run and can be seen.
 */
public class Tun2socks {
    public static volatile Tun2socksStartOptions options;
    public static volatile String loglevel;

    public static void start(Tun2socksStartOptions startOptions) {
        options = startOptions;
    }

    /**
     * Only drops the kept options; the library halts its tunnel.
     */
    public static void stop() {
        options = null;
    }

    public static void setLoglevel(String level) {
        loglevel = level;
    }
}
