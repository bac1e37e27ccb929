package app.tunnel;

import com.alvadex.sslh.MainService;

import tun2socks.Tun2socks;

public class ProcessKiller extends Thread {
    public ProcessKiller(MainService service) {}

    @Override
    public void run() {
        // Stops tun2socks, then ends the app's own process. The constructor argument is not stored.
        Tun2socks.stop();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
