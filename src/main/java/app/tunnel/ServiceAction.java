package app.tunnel;

import com.alvadex.sslh.MainService;

public final class ServiceAction implements Runnable {
    public final int action;
    public final MainService service;

    public ServiceAction(final MainService mainService, final int action) {
        this.action = action;
        this.service = mainService;
    }

    @Override
    public final void run() {
        // Action 0 releases the wake lock if held, closes connections and clears destroyed. Every
        // other value reports a user reconnect through onError.
        switch (this.action) {
            case 0: {
                MainService mainService = this.service;
                if (mainService.wakeLock.isHeld()) {
                    mainService.wakeLock.release();
                }
                mainService.closeConnections();
                MainService.destroyed = false;
                return;
            }
            default: {
                this.service.onError(new Throwable("User requested to reconnect."));
                return;
            }
        }
    }
}
