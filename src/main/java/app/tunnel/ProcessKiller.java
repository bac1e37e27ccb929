package app.tunnel;

import com.alvadex.sslh.MainService;

import tun2socks.Tun2socks;

public class ProcessKiller extends Thread {
    public ProcessKiller(MainService service) {}

    @Override
    public void run() {
        // Ends the app's own process. The constructor argument is not stored.
        android.os.Process.killProcess(android.os.Process.myPid());
        Tun2socks.stop();
    }
}
