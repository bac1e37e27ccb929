/*
 * Calls MainService.connectSsh directly on a Robolectric-built service, against the class's shared
 * SSH server and HTTP proxy. It reads the outcome from the return value and from the "log"
 * broadcasts the service sent. Tests that change a server's host key use their own LocalServers.
 * tearDown closes the connections and clears the proxy's refusal, so the shared servers start each
 * test alike.
 */
package com.alvadex.sslh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.Device;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import servers.LocalServers;


// connectSsh through the HTTP proxy to the SSH server, and the SOCKS forward
@RunWith(RobolectricTestRunner.class)
public class SshConnectTest extends WithServers {
    MainService service;

    @Before
    public void setUp() throws Exception {
        Device.pointAt(servers);
        // started is set true before the service is built and cleared again in tearDown.
        MainService.started = true;
        MainService.reconnecting = false;
        MainService.lastError = null;
        service = Robolectric.buildService(MainService.class).create().get();
    }

    @After
    public void tearDown() {
        service.closeConnections();
        servers.proxy.refusal = null;
        MainService.started = false;
    }

    static String log() {
        // Joins the "msg" extra of every "log" broadcast the app has sent so far, one per line,
        // for checks and failure messages.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "log".equals(intent.getAction()) && intent.hasExtra("msg"))
                .map(intent -> intent.getStringExtra("msg")).collect(Collectors.joining("\n"));
    }

    @Test
    public void connectsAndForwardsSocks() throws Exception {
        assertTrue(service.connectSsh());
        assertTrue(log(), log().contains("HexFingerprint:"));
        assertTrue(log(), log().contains("Authenticated."));

        int port = Integer.parseInt((String) MainReceiver.readSetting("tcp_&_udp_gateway_port"));
        // The echo server listens on loopback with a backlog of 1 and sends back the single byte
        // it reads, so the 42 written through SOCKS must come back.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)))) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getOutputStream().write(peer.getInputStream().read());
                } catch (Exception ignored) {
                }
            }).start();
            // The connect goes through the gateway port as a SOCKS proxy, so the SSH forward must
            // reach the echo server.
            socks.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 10000);
            socks.getOutputStream().write(42);
            InputStream in = socks.getInputStream();
            assertEquals(42, in.read());
        }
        service.closeConnections();
        // the listener's socket is released once its accept thread has seen the close
        assertTrue(Device.idleUntil(() -> MainService.isPortFree(port), 5000));
    }

    @Test
    public void connectsStraightWithNoProxyAddress() throws Exception {
        // With no proxy address the connection goes straight to SSH; the refusal set next would
        // make any path through the proxy fail.
        MainReceiver.writeSetting("http_addr", "");
        servers.proxy.refusal = "403 Forbidden";
        assertTrue(log(), service.connectSsh());
    }

    @Test
    public void wrongPasswordCannotAuthenticate() throws Exception {
        // The password setting is stored as a JSON array.
        MainReceiver.writeSetting("remote_password", new org.json.JSONArray().put("wrong"));
        assertFalse(service.connectSsh());
        assertTrue(log(), log().contains("Cannot Authenticate"));
    }

    @Test
    public void proxyRefusalEndsInItsError() throws Exception {
        servers.proxy.refusal = "403 Forbidden";
        assertFalse(service.connectSsh());
        assertTrue(log(), log().contains("HTTP Proxy Error (403 Forbidden)"));
    }

    @Test
    public void otherHostKeyOnTheSameServerIsRefused() throws Exception {
        try (LocalServers own = new LocalServers()) {
            Device.pointAt(own);
            assertTrue(log(), service.connectSsh());
            service.closeConnections();
            // the server at the same address shows a new key
            own.ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("new.ser")));
            // The second connect must fail because the key now shown at this address differs from
            // the one seen on the first connect.
            assertFalse(log(), service.connectSsh());
        }
    }
}
