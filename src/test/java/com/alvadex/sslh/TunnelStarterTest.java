/*
 * Checks the log the service broadcasts, the routes recorded by ShadowVpnBuilder and the options
 * handed to Tun2socks. A registered receiver copies each "log" message into a list that the test
 * thread reads while broadcasts still arrive, which is why the list is copy-on-write. setUp clears
 * the static routes and Tun2socks options so values from an earlier test cannot satisfy a wait.
 * tearDown waits for tunnel work to end before shutting the device down.
 */
package com.alvadex.sslh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import host.Device;
import host.ShadowVpnBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import core.IpPrefix;
import tun2socks.Tun2socks;

// MainService started with start=true: SSH, then the VPN interface and tun2socks
@RunWith(RobolectricTestRunner.class)
public class TunnelStarterTest extends WithServers {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> log = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.pointAt(servers);
        ShadowVpnBuilder.routes.clear();
        Tun2socks.options = null;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("msg")) log.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("log"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        MainService.started = false;
        Device.idleUntil(() -> !Device.tunnelBusy(), 15000);
        Device.shutDown();
    }

    /**
     * Installs the app with the given installer package, or null for the plain case, then waits up
     * to 30 seconds until Tun2socks has options and "VPN connected" has been logged.
     */
    void start(String installer) throws Exception {
        Device.install(app, installer);
        app.startService(new Intent(app, MainService.class).putExtra("start", true));
        assertTrue(log.toString(), Device.idleUntil(() -> Tun2socks.options != null && log.stream().anyMatch(line -> line.contains("VPN connected")), 30000));
    }

    int indexOf(String text) {
        for (int i = 0; i < log.size(); i++)
            if (log.get(i).contains(text)) return i;
        return -1;
    }

    @Test
    public void startsVpnAndTun2socks() throws Exception {
        start(null);
        String[] steps = {"Connecting SSH...", "HexFingerprint:", "Authenticated.", "Using available port",
                "disallowed apps: [SSH Tunnel]", "starting VPN...", "DNS 1: 1.1.1.1", "VPN connected"};
        // Each step must be logged and come before the next, so the loop checks the order pairwise
        // from the first step to "VPN connected".
        for (int i = 1; i < steps.length; i++)
            assertTrue(log.toString(), indexOf(steps[i - 1]) >= 0 && indexOf(steps[i - 1]) < indexOf(steps[i]));

        String port = (String) MainReceiver.readSetting("tcp_&_udp_gateway_port");
        // tun2socks points at the SOCKS gateway on loopback and gets the descriptor of the VPN
        // interface the service built.
        assertEquals("127.0.0.1:" + port, Tun2socks.options.socks5Server);
        assertEquals(Device.service().tunnelInterface.getFd(), Tun2socks.options.tunFd);

        IpPrefix multicast = new IpPrefix("224.0.0.0", 3);
        String local = MainService.getLocalIpAddress();
        assertFalse(ShadowVpnBuilder.routes.isEmpty());
        for (String route : ShadowVpnBuilder.routes) {
            String[] parts = route.split("/");
            IpPrefix prefix = new IpPrefix(parts[0], Integer.parseInt(parts[1]));
            assertFalse(route, multicast.contains(prefix));
            assertFalse(route, prefix.contains(new IpPrefix("10.1.2.3", 32)));
            assertFalse(route, prefix.contains(new IpPrefix(local, 32)));
        }
        assertTrue(log.toString(), log.contains("ignored multi-cast route 224.0.0.0/3"));
    }

    @Test
    public void installerWithOtherCertificateDisablesService() throws Exception {
        // With com.example.store as installer, the service component ends up disabled.
        start("com.example.store");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MainService.class)));
    }

    @Test
    public void connectsAgainOnceTheNetworkIsBack() throws Exception {
        // With auto_reconnect off, the second "VPN connected" below must come from the network
        // coming back.
        MainReceiver.writeSetting("auto_reconnect", false);
        start(null);
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        assertTrue(log.toString(), Device.idleUntil(() -> log.contains("Network Lost. Waiting...") && !MainService.connected, 5000));
        network.setActiveNetworkInfo(up);
        assertTrue(log.toString(), Device.idleUntil(() -> log.stream().filter(line -> line.contains("VPN connected")).count() == 2, 20000));
    }

    @Test
    public void exemptAppThatIsNotInstalledIsLeftOut() throws Exception {
        // The "gone:" entry names a package that is not installed and must be left out, so only
        // "SSH Tunnel" is disallowed.
        MainReceiver.writeSetting("exempt", new JSONArray().put("gone:com.example.gone").put("package:com.alvadex.sslh"));
        start(null);
        assertTrue(log.toString(), log.contains("disallowed apps: [SSH Tunnel]"));
    }

    @Test
    public void emptyRoutesAndBareAddresses() throws Exception {
        // A bare address with no prefix length is routed as /32, and an empty exclude list is
        // accepted.
        MainReceiver.writeSetting("include_route", "8.8.8.8");
        MainReceiver.writeSetting("exclude_route", "");
        start(null);
        assertTrue(ShadowVpnBuilder.routes.toString(), ShadowVpnBuilder.routes.contains("8.8.8.8/32"));
    }
}
