/*
 * Checks MainReceiver's static helpers with no screen or service running. They cover the JSON
 * settings file, which the first read fills with defaults, and the aesCrypt round trip used for
 * hidden fields. They also cover the expansion of bracketed request templates from the settings,
 * the request template chosen for each type, and numbered names for files that already exist.
 */
package com.alvadex.sslh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// settings, hidden fields, payload text and file names
@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    /**
     * Stores text the way a hidden setting holds it: encrypted with mode 'e', then Base64 with no
     * line breaks.
     */
    static String hide(String text) throws Exception {
        return Base64.encodeToString(MainReceiver.aesCrypt(text.getBytes(), 'e'), Base64.NO_WRAP);
    }

    @Test
    public void settingsAreWrittenOnFirstReadAndReadBack() throws Exception {
        File config = new File(MainReceiver.getConfigFilePath());
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "default.sslh"), config);
        // The first read creates default.sslh holding every default, which the file check below
        // sees.
        assertEquals("443", MainReceiver.readSetting("remote_port"));
        assertEquals(10, new JSONObject(new String(Files.readAllBytes(config.toPath()))).get("reconnect_tries"));
        MainReceiver.writeSetting("remote_port", "22");
        assertEquals("22", MainReceiver.readSetting("remote_port"));
        assertEquals("package:com.alvadex.sslh", MainReceiver.readJsonArray("exempt").getString(0));

        // accessSetting reads when given null, and otherwise writes the value and returns it.
        assertEquals("default", MainReceiver.accessSetting("config", null));
        assertEquals(false, MainReceiver.accessSetting("start", null));
        assertEquals(true, MainReceiver.accessSetting("start", true));
        assertEquals(true, MainReceiver.accessSetting("start", null));
    }

    @Test
    public void emptySettingsFileReadsAsDefaults() throws Exception {
        // A zero-byte settings file must still read as defaults.
        assertTrue(new File(MainReceiver.getConfigFilePath()).createNewFile());
        // The read runs on its own thread, so a hang fails after 5 seconds instead of blocking the
        // suite.
        FutureTask<Object> read = new FutureTask<>(() -> MainReceiver.readSetting("remote_port"));
        new Thread(read).start();
        assertEquals("443", read.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void settingsLeaveNoFileOpen() throws Exception {
        MainReceiver.readSetting("remote_port");
        // Counting the entries in /proc/self/fd works on Linux only.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;
        for (int i = 0; i < 50; i++) {
            MainReceiver.writeSetting("remote_port", "22");
            MainReceiver.readSetting("remote_port");
            MainReceiver.readJsonArray("exempt");
            MainReceiver.accessSetting("start", true);
        }
        // 50 rounds of four calls: a leak of one descriptor per round would add at least 50, while
        // the margin of 25 allows for unrelated descriptors.
        assertTrue(descriptors.list().length < open + 25);
    }

    @Test
    public void aesCryptReturnsTheInput() throws Exception {
        byte[] hidden = MainReceiver.aesCrypt("secret text".getBytes(), 'e');
        // The 11-byte input encrypts to 32 bytes, and an unknown mode such as 'x' returns null.
        assertEquals(16 + 16, hidden.length);
        assertArrayEquals("secret text".getBytes(), MainReceiver.aesCrypt(hidden, 'd'));
        assertNull(MainReceiver.aesCrypt(hidden, 'x'));
    }

    @Test
    public void templateExpandsWithTheSettings() throws Exception {
        // Reading first makes the settings file hold its defaults before the writes below, so
        // fields not written here, such as the proxy port, have values.
        MainReceiver.readSetting("payload");
        MainReceiver.writeSetting("remote_addr", "ssh.test");
        MainReceiver.writeSetting("remote_port", "22");
        MainReceiver.writeSetting("http_addr", "proxy.test");
        MainReceiver.writeSetting("http_username", "user");
        MainReceiver.writeSetting("http_password", "pass");
        // [request_uri] expands to host:port and [crlf] to CR LF; with true, no credentials
        // appear.
        assertEquals("CONNECT ssh.test:22 HTTP/1.0\r\n\r\n",
                MainReceiver.expandTemplate("CONNECT [request_uri] HTTP/1.0[crlf][crlf]", true));
        // With false, the request line carries user:pass@ before the host, and [auth] adds a
        // Proxy-Authorization header whose Basic value comes from the username and password
        // written above.
        assertEquals("CONNECT user:pass@ssh.test:22 HTTP/1.0\r\n\r\nProxy-Authorization: Basic dXNlcjpwYXNz\n",
                MainReceiver.expandTemplate("[request_line][auth][lf]", false));
        // The literal backslash-n in the template becomes a newline, [c] a colon, [ip] and [PORT]
        // the remote address and port, and [ua] the http.agent property.
        assertEquals("proxy.test:8080 ssh.test 22\n" + System.getProperty("http.agent"),
                MainReceiver.expandTemplate("[http_host][c][http_port][sp][ip][sp][PORT]\\n[ua]", true));

        // hidden fields are used decrypted
        MainReceiver.writeSetting("show_remote", false);
        // With show_remote false, both remote fields are read as Base64 ciphertext and decrypted
        // before expansion.
        MainReceiver.writeSetting("remote_addr", hide("hidden.test"));
        MainReceiver.writeSetting("remote_port", hide("2222"));
        assertEquals("hidden.test:2222", MainReceiver.expandTemplate("[host_port]", true));
    }

    @Test
    public void requestTemplatesForEachType() throws Exception {
        String connect = "CONNECT[sp][request_uri][sp]HTTP/1.0[crlf][crlf]";
        String get = "[method][sp][scheme]://[uri_host]/[sp][http_version][crlf][host][c][port][sp][http_version][header][crlf]";
        String connectHeader = "CONNECT[sp][request_uri][sp]HTTP/1.0[header][crlf][crlf]";
        String split = "CONNECT[sp][request_uri][sp][http_version][crlf][crlf][method][sp][scheme]://[uri_host]/[sp]HTTP/1.0";
        String[] expected = {get, get + "[string]" + connect, get, connect, connectHeader, get + connect,
                get + connectHeader, split + "[crlf][crlf]", split + "[header][crlf][crlf]", connect + get, connectHeader + get, ""};
        // expected[type + 3] maps type -3 to index 0, and type 8 gives an empty template.
        for (int type = -3; type <= 8; type++)
            assertEquals("type " + type, expected[type + 3], MainReceiver.buildRequest(type));

        MainReceiver.writeSetting("http_username", "user");
        MainReceiver.writeSetting("http_password", "pass");
        MainReceiver.writeSetting("proxy_authorization", true);
        // With proxy_authorization on, type 0 gains the Proxy-Authorization header after its first
        // [crlf], even though its plain template has no [header] token.
        assertEquals("CONNECT[sp][request_uri][sp]HTTP/1.0[crlf]Proxy-Authorization[c][sp]Basic[sp]dXNlcjpwYXNz[crlf][crlf]",
                MainReceiver.buildRequest(0));
    }

    @Test
    public void uniqueFileTakesTheNextFreeNumber() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File file = new File(dir, "config.sslh");
        // A free name comes back unchanged; a taken one gets " (n)" before the extension, with n
        // counting up from 1 past every taken number, so with (1) and (2) present the result is
        // (3).
        assertEquals(file, MainReceiver.uniqueFile(file));
        assertTrue(file.createNewFile());
        assertEquals(new File(dir, "config (1).sslh"), MainReceiver.uniqueFile(file));
        assertTrue(new File(dir, "config (1).sslh").createNewFile());
        assertTrue(new File(dir, "config (2).sslh").createNewFile());
        assertEquals(new File(dir, "config (3).sslh"), MainReceiver.uniqueFile(file));
    }
}
