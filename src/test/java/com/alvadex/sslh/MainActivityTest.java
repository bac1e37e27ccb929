/*
 * Drives the app through its screen in Robolectric, against the local SSH server and proxy shared
 * by the class. Each test taps the toggle or a notification action, or sends a broadcast. It then
 * waits on the log view's text, the toggle label, stored settings or MainService's static flags.
 * setUp clears those flags and builds the activity after Device has pointed the settings at the
 * servers. tearDown waits for tunnel work to end before shutting the device down, so one test's
 * threads do not reach into the next.
 */
package com.alvadex.sslh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import host.Device;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

import servers.LocalServers;

// the app's flows from its screen and the intents it sends
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithServers {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // These flags are static, so they carry over between tests unless cleared here, before the
        // activity reads them.
        MainService.connected = MainService.reconnecting = MainService.userRequestedReconnect = false;
        MainService.lastError = null;
        Device.pointAt(servers);
        // A null installer is the plain case; TunnelStarterTest passes a package name to take
        // another path.
        Device.install(app, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        MainService.started = false;
        // Clearing started comes first, and the wait for the tunnel to go idle comes before
        // shutDown, so tunnel threads do not outlive the test.
        Device.idleUntil(() -> !Device.tunnelBusy(), 15000);
        Device.shutDown();
    }

    /**
     * Returns whether the log view's text contains the given text within the timeout, polling
     * through Device.idleUntil.
     */
    boolean shows(String text, long timeoutMillis) throws InterruptedException {
        return Device.idleUntil(() -> activity.logView.getText().toString().contains(text), timeoutMillis);
    }

    void assertShows(String text, long timeoutMillis) throws InterruptedException {
        // The whole log is the failure message, so a failed wait shows what was logged instead.
        assertTrue(activity.logView.getText().toString(), shows(text, timeoutMillis));
    }

    void connect() throws Exception {
        // Start needs VPN consent, which Device.consent grants on the activity before the
        // 30-second wait for the connected message.
        activity.toggle.performClick();
        Device.consent(activity);
        assertShows("VPN connected", 30000);
    }

    Notification.Action action(String title) {
        // Reads the app's notification with id 1 and returns the action whose title matches, or
        // null when none does; tap then fails with a NullPointerException.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        for (Notification.Action action : notification.actions)
            if (action.title.equals(title)) return action;
        return null;
    }

    void tap(String notificationAction) throws Exception {
        // Starts the service with the intent saved in the action's pending intent, as a real tap
        // on that action would.
        app.startService(shadowOf(action(notificationAction).actionIntent).getSavedIntent());
    }

    @Test
    public void opensAndShowsTheLog() throws Exception {
        assertEquals("Start", activity.toggle.getText().toString());
        // A "log" broadcast with "msg" appends its text to the log view; the markup tags are not
        // part of what the check looks for.
        app.sendBroadcast(new Intent("log").putExtra("msg", "<b>hello</b>"));
        assertShows("hello", 1000);
        MainReceiver.accessSetting("start", true);
        // An "err" entry leaves the start setting false, as the next assertion checks, even though
        // it was just set true.
        app.sendBroadcast(new Intent("log").putExtra("err", "<font color='red'>Disconnected.</font>"));
        assertShows("Disconnected.", 1000);
        assertEquals(false, MainReceiver.accessSetting("start", null));
        assertEquals("Start", activity.toggle.getText().toString());
    }

    @Test
    public void startAndStopFromTheScreen() throws Exception {
        connect();
        assertEquals("Connected: Stop", activity.toggle.getText().toString());
        assertEquals(true, MainReceiver.accessSetting("start", null));
        // The connected state also appears as the text of notification 1.
        String status = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1)
                .extras.getString(Notification.EXTRA_TEXT);
        assertEquals("VPN connected", status);

        // A second click on the same toggle stops the tunnel and clears the start setting.
        activity.toggle.performClick();
        assertShows("Disconnected.", 5000);
        assertEquals(false, MainReceiver.accessSetting("start", null));
        assertEquals("Start", activity.toggle.getText().toString());
    }

    @Test
    public void notificationStopEndsTheTunnel() throws Exception {
        connect();
        tap("stop");
        assertShows("Disconnected.", 5000);
        assertFalse(MainService.started);
        assertEquals("Start", activity.toggle.getText().toString());
    }

    @Test
    public void notificationReconnectReconnects() throws Exception {
        connect();
        tap("reconnect");
        // Each message is waited for in turn: the request, the first reconnect try, then success,
        // which gets the longest wait.
        assertShows("User requested to reconnect.", 5000);
        assertShows("Reconnecting... 1st try", 5000);
        assertShows("Reconnected.", 20000);
    }

    @Test
    public void failedReconnectRestartsTheVpn() throws Exception {
        // Uses its own servers, so stopping the SSH server does not affect the other tests in the
        // class, which share one set.
        try (LocalServers own = new LocalServers()) {
            Device.pointAt(own);
            // Two tries keep the failing reconnect within the 20-second wait below.
            MainReceiver.writeSetting("reconnect_tries", 2);
            connect();
            own.ssh.stop(true);
            tap("reconnect");
            assertShows("Failed to reconnect.", 20000);
            // the restart broadcast starts the VPN again
            assertTrue(Device.idleUntil(() -> MainService.started, 5000));
        }
    }

    @Test
    public void retriesWhileTheServerIsDown() throws Exception {
        // Binding port 0 picks a free port; closing the socket at the end of the block leaves
        // nothing listening there, so each connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            MainReceiver.writeSetting("remote_port", String.valueOf(closed.getLocalPort()));
        }
        // With three tries the log shows the 2nd and 3rd try and then "Stopped.", and a 4th never
        // appears.
        MainReceiver.writeSetting("reconnect_tries", 3);
        activity.toggle.performClick();
        Device.consent(activity);
        assertShows("Retrying... 2nd try", 10000);
        assertShows("Retrying... 3rd try", 10000);
        assertShows("Stopped.", 10000);
        assertFalse(activity.logView.getText().toString().contains("4th try"));
    }

    @Test
    public void timerReconnects() throws Exception {
        // start_time must be small enough for the first timer run to fall within the 10-second
        // wait below.
        MainReceiver.writeSetting("reconnect_timer_task", true);
        MainReceiver.writeSetting("start_time", 6);
        MainReceiver.writeSetting("delay_time", 3600);
        connect();
        assertShows("User requested a Timer to reconnect.", 10000);
        assertShows("Reconnected.", 20000);
    }

    @Test
    public void stopEndsTheTimer() throws Exception {
        MainReceiver.writeSetting("reconnect_timer_task", true);
        MainReceiver.writeSetting("start_time", 2);
        // Stops right after consent, without waiting for the connection to finish.
        activity.toggle.performClick();
        Device.consent(activity);
        activity.toggle.performClick();
        assertShows("Disconnected.", 5000);
        // The 3-second wait expects the timer message never to appear.
        assertFalse(shows("User requested a Timer to reconnect.", 3000));
    }

    @Test
    public void stopEndsAReconnectWhileTheNetworkIsDown() throws Exception {
        try (LocalServers own = new LocalServers()) {
            Device.pointAt(own);
            connect();
            // Stopping the server and clearing the active network together put the service into
            // its wait for the network.
            own.ssh.stop(true);
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertShows("Network Lost. Waiting...", 5000);
            activity.toggle.performClick();
            // After the stop click the tunnel must go idle within 10 seconds, even though the
            // network never returns.
            assertTrue(Device.idleUntil(() -> !Device.tunnelBusy(), 10000));
        }
    }

    @Test
    public void reconnectsAfterTheNetworkIsLost() throws Exception {
        connect();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The current network info is kept so it can be restored below.
        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        assertShows("Network Lost. Waiting...", 5000);
        // The reconnect succeeds against the local servers while the shadow still reports no
        // network.
        assertShows("Reconnected.", 20000);
        network.setActiveNetworkInfo(up);
        // a reconnect that began while the network was down ends once it is back
        assertTrue(Device.idleUntil(() -> !Device.running(MainService.class.getName(), "onError"), 20000));
    }

    @Test
    public void testActionRefreshesWhenTheNetworkGoesAndComes() throws Exception {
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A "test" broadcast with ip true starts MainReceiver watching network changes and
        // refreshing the toggle on each one.
        app.sendBroadcast(new Intent("test").putExtra("ip", true));
        // each refresh shows the stored start flag
        MainReceiver.accessSetting("start", true);
        network.setActiveNetworkInfo(null);
        assertTrue(Device.idleUntil(() -> activity.toggle.getText().toString().equals("Stop"), 5000));
        MainReceiver.accessSetting("start", false);
        network.setActiveNetworkInfo(up);
        assertTrue(Device.idleUntil(() -> activity.toggle.getText().toString().equals("Start"), 5000));
        // the watch ends once the intent no longer asks for it and the network went once more
        activity.receiver.intent.putExtra("ip", false);
        network.setActiveNetworkInfo(null);
        // The pause lets the watch see the drop before the network comes back.
        Thread.sleep(300);
        network.setActiveNetworkInfo(up);
        // Passes once no thread is inside MainReceiver's run method.
        assertTrue(Device.idleUntil(() -> !Device.running(MainReceiver.class.getName(), "run"), 5000));
    }

    @Test
    public void revokeAndDestroyStopTheTunnel() throws Exception {
        connect();
        // The gateway port is read while connected, so its release can be checked after shutdown.
        int port = Integer.parseInt((String) MainReceiver.readSetting("tcp_&_udp_gateway_port"));
        MainService service = Device.service();
        // Calls the revoke callback directly, as the system does when VPN consent is withdrawn.
        service.onRevoke();
        assertShows("Stopped.", 5000);
        assertFalse(MainService.started);
        Device.shutDown();
        // Waits for both the SSH connection to be cleared and the destroyed flag to read false.
        assertTrue(Device.idleUntil(() -> service.sshConnection == null && !MainService.destroyed, 5000));
        assertTrue(Device.idleUntil(() -> MainService.isPortFree(port), 5000));
    }

    @Test
    public void bootStartsTheVpnWhenAsked() throws Exception {
        // A null prepare result means VpnService.prepare reports consent already given, so a boot
        // start needs no dialog.
        ShadowVpnService.setPrepareResult(null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition never holds, so this only idles for 200 ms; without start_on_boot, the
        // first boot broadcast must not create the service.
        Device.idleUntil(() -> false, 200);
        assertNull(Device.service());

        MainReceiver.writeSetting("start_on_boot", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Device.idleUntil(() -> MainService.started, 2000));
    }

    @Test
    public void refreshRecreatesTheScreen() throws Exception {
        // The "refresh" broadcast ends the current activity instance; 200 ms of idling lets that
        // run.
        app.sendBroadcast(new Intent("refresh"));
        Device.idleUntil(() -> false, 200);
        assertTrue(activity.isDestroyed());
    }
}
