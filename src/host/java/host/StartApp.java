/*
 * Runs the whole app in Robolectric against local SSH and proxy servers and prints the log view as
 * it grows. Settings and signing come first because the activity reads settings when it is set up.
 * Each tap is followed by idleUntil, which keeps the main looper and the started service running
 * until the expected text appears.
 */
package host;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvadex.sslh.MainActivity;
import com.alvadex.sslh.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.LocalServers;

/**
 * The app's start (README): runs it in Robolectric, its host, as a person would. The local SSH
 * server and HTTP proxy stand for the user's; the settings point at them. MainActivity opens,
 * Start is tapped, the VPN consent answered, and the screen is printed until "VPN connected";
 * then Stop is tapped until "Disconnected.".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    MainActivity activity;
    /**
     * Length of the log text already printed, so screen prints only what is new.
     */
    int printed;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LocalServers servers = new LocalServers()) {
            Device.pointAt(servers);
            Device.install(app, null);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen();

            tap();
            Device.consent(activity);
            // Fails the test if "VPN connected" does not appear within 60 seconds.
            assertTrue(Device.idleUntil(() -> screen().contains("VPN connected"), 60000));
            screen();

            tap();
            assertTrue(Device.idleUntil(() -> screen().contains("Disconnected."), 10000));
            screen();
            MainService.started = false;
            // Waits up to ten seconds for tunnel threads to finish before the service is
            // destroyed; the result is not asserted, so a timeout still lets the test end.
            Device.idleUntil(() -> !Device.tunnelBusy(), 10000);
            Device.shutDown();
        }
    }

    void tap() {
        // The label is printed before the click so that the output shows which action was tapped.
        System.out.println("[tap " + activity.toggle.getText() + "]");
        activity.toggle.performClick();
    }

    // prints what the log view shows that was not printed yet, and the button
    String screen() {
        String text = activity.logView.getText().toString();
        if (text.length() > printed) {
            System.out.print(text.substring(printed));
            printed = text.length();
        }
        return text;
    }
}
