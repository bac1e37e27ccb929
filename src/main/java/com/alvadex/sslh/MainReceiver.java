/*
 * Holds the shared static helpers for a tunnelling client, together with a broadcast receiver that
 * reacts to boot, control and log broadcasts. Settings live as JSON in a per-profile file under
 * the app's files directory, and the profile name comes from a small prefs JSON in the cache
 * directory. readSetting, readJsonArray and writeSetting all resolve that file through
 * getConfigFilePath, accessSetting and buildFilePath. Every static helper reaches the Context
 * through getContextRef. expandTemplate fills bracketed payload tokens from settings, decrypting
 * hidden values with aesCrypt, and buildRequest assembles token templates that are meant to be
 * expanded the same way.
 */
package com.alvadex.sslh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the receiver and as the Runnable started for the "test" action; onReceive stores
 * the intent and context in public fields so that run(), on its own thread, can read them.
 */
public class MainReceiver extends BroadcastReceiver implements Runnable {
    /**
     * Written by every onReceive call and read by run(), so a later broadcast replaces what a
     * running test thread sees.
     */
    public Intent intent;
    public Context context;

    /**
     * Keeps the first part unchanged and adds every later part as a child with ".sslh" appended,
     * for example ("/files", "default") gives "/files/default.sslh"; with one part the result is
     * that part alone.
     */
    public static String buildFilePath(String... parts) {
        File file = new File(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            file = new File(file, parts[i] + ".sslh");
        }
        return file.getPath();
    }

    /**
     * Encrypts ('e') or decrypts ('d') with AES/CBC. Encrypted output carries a 16-byte header
     * before the ciphertext; any other mode returns null.
     */
    public static byte[] aesCrypt(byte[] input, char mode) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Stays null for any mode other than 'e' or 'd', because neither switch branch runs.
        byte[] output = null;
        byte[] digestLen = new byte[16];
        String algorithm = "AES";
        // Calls getContextRef twice, so this throws when no application instance can be found.
        String appLabel = getContextRef().get().getApplicationInfo()
                .loadLabel(getContextRef().get().getPackageManager()).toString();
        IvParameterSpec iv = new IvParameterSpec(digestLen);
        SecretKeySpec keySpec = new SecretKeySpec(digestLen, algorithm);
        SecureRandom random;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(appLabel.getBytes());
        Cipher cipher;
        switch (mode) {
            case 'e':
                random = new SecureRandom();
                random.nextBytes(digestLen);
                // The 16 bytes written as the output header are the first 16 bytes of the SHA-256
                // digest of the application label.
                System.arraycopy(digest.digest(), 0, digestLen, 0, digestLen.length);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
                // PKCS5 padding rounds up to a whole 16-byte block, so a 10-byte input gives 16
                // bytes of ciphertext and a 32-byte result with the header.
                byte[] encrypted = cipher.doFinal(input);
                output = new byte[digestLen.length + encrypted.length];
                System.arraycopy(digestLen, 0, output, 0, digestLen.length);
                System.arraycopy(encrypted, 0, output, digestLen.length, encrypted.length);
                break;
            case 'd':
                // Decryption uses the header only to find where the ciphertext starts; the input
                // must hold at least 16 bytes, or this copy throws.
                System.arraycopy(input, 0, digestLen, 0, digestLen.length);
                // A 48-byte input yields 32 ciphertext bytes here; with exactly 16 bytes the
                // ciphertext is empty and doFinal fails on padding.
                byte[] decipherNonce = new byte[input.length - digestLen.length];
                System.arraycopy(input, digestLen.length, decipherNonce, 0, decipherNonce.length);
                System.arraycopy(digest.digest(), 0, digestLen, 0, digestLen.length);
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
                byte[] decrypted = cipher.doFinal(decipherNonce);
                output = decrypted;
                break;
        }
        return output;
    }

    /**
     * Reads the stored proxy, remote and listening values and substitutes them for bracketed
     * tokens in data. parseAuthority true drops the "[userinfo]@" part of [request_uri], leaving
     * only [authority].
     */
    public static String expandTemplate(String data, boolean parseAuthority) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String http_username = (String) readSetting("http_username"),
                http_password = (String) readSetting("http_password"),
                http_addr = (String) readSetting("http_addr"),
                http_port = (String) readSetting("http_port"),
                remote_addr = (String) readSetting("remote_addr"),
                remote_port = (String) readSetting("remote_port"),
                listen_port = (String) readSetting("listening_port"),
                plain_listen_port = listen_port;
        // Values whose show_* flag is false are stored as Base64 text of aesCrypt output, so they
        // are decoded and decrypted before substitution; empty values are mostly left as they are.
        boolean http_visible = (boolean) readSetting("show_http");
        if (!http_visible) {
            if (!http_username.equals(""))
                http_username = new String(aesCrypt(Base64.decode(http_username.getBytes(), Base64.NO_WRAP), 'd'));
            if (!http_password.equals(""))
                http_password = new String(aesCrypt(Base64.decode(http_password.getBytes(), Base64.NO_WRAP), 'd'));
            if (!http_addr.equals(""))
                http_addr = new String(aesCrypt(Base64.decode(http_addr.getBytes(), Base64.NO_WRAP), 'd'));
            // The ports are decrypted whenever show_ports is false, even when they are empty.
            if (!http_port.equals("") || !(boolean) readSetting("show_ports"))
                http_port = new String(aesCrypt(Base64.decode(http_port.getBytes(), Base64.NO_WRAP), 'd'));
        }
        // Remote address and port are hidden by show_remote, separately from the proxy fields
        // hidden by show_http.
        if (!(boolean) readSetting("show_remote")) {
            if (!remote_addr.equals(""))
                remote_addr = new String(aesCrypt(Base64.decode(remote_addr.getBytes(), Base64.NO_WRAP), 'd'));
            if (!remote_port.equals("") || !(boolean) readSetting("show_ports"))
                remote_port = new String(aesCrypt(Base64.decode(remote_port.getBytes(), Base64.NO_WRAP), 'd'));
        }
        // The listening port keeps its stored form in listen_port, and only plain_listen_port
        // receives the decrypted value used for [listen_port].
        if (!(boolean) readSetting("show_ports") && !listen_port.equals(""))
            plain_listen_port = new String(aesCrypt(Base64.decode(listen_port.getBytes(), Base64.NO_WRAP), 'd'));
        // Replacements run in this fixed order, and each one also scans text inserted by earlier
        // steps, so compound tokens must come before the tokens they expand to. For example,
        // [request_line] becomes "CONNECT[sp][request_uri][sp]HTTP/1.0[crlf][crlf]", then
        // [request_uri] becomes "[userinfo]@[authority]", [authority] becomes "[host][c][port]"
        // when proxy address and port are both set, and the later [host], [port], [sp], [c] and
        // [crlf] steps finish it. A setting value that contains a later token is expanded too.
        String result = data.replace("[request_line]", "CONNECT[sp][request_uri][sp]" +
                "HTTP/1.0[crlf][crlf]")
                .replace("[request_uri]", ("[userinfo]@" +
                        "[authority]").replace(parseAuthority ? "[userinfo]@" : "", ""))
                .replace("[userinfo]", (TextUtils.equals(http_username, "") |
                        TextUtils.equals(http_password, "")) ? "" :
                        "[http_username][c][http_password]")
                .replace("[authority]", (TextUtils.equals(http_addr, "") |
                        TextUtils.equals(http_port, "")) ? "" : "[host][c][port]")
                .replace("[http_username]", http_username)
                .replace("[http_password]", http_password)
                .replace("[http_host]", http_addr)
                .replace("[http_port]", http_port)
                .replace("[host]", remote_addr)
                .replace("[port]", remote_port)
                .replace("[listen_port]", plain_listen_port)
                .replace("[netData]", "CONNECT [host_port] [protocol]")
                .replace("[raw]", "CONNECT [host_port] [protocol]")
                .replace("[real_raw]", "CONNECT [host_port] [protocol][crlf][crlf]")
                .replace("[auth]", "Proxy-Authorization[c][sp]Basic[sp]" +
                        new String(Base64.encode(
                                (http_username + ":" + http_password).getBytes(Charset.forName("ISO-8859-1")),
                                Base64.NO_WRAP)))
                .replace("[SSH]", remote_addr + ":" + remote_port)
                .replace("[ssh]", remote_addr + ":" + remote_port)
                .replace("[IP_PORT]", remote_addr + ":" + remote_port)
                .replace("[ip_port]", remote_addr + ":" + remote_port)
                .replace("[IP]", remote_addr)
                .replace("[ip]", remote_addr)
                .replace("[PORT]", remote_port)
                .replace("[protocol]", "HTTP/1.0")
                .replace("[ua]", System.getProperty("http.agent"))
                .replace("[host_port]", remote_addr + ":" + remote_port)
                .replace("\\r", "\r")
                .replace("\\n", "\n")
                .replace("[crlf]", "\r\n")
                .replace("[lf]", "\n")
                .replace("[cr]", "\r")
                .replace("[ff]", "\f")
                .replace("[sp]", " ")
                .replace("[c]", ":")
                .replace("[eol]","\r\n");
        // Any token not in the chain stays in the result unchanged.
        return result;
    }

    /**
     * Builds the defaults used both to seed a new profile file and as the fallback for any key
     * missing from it or unreadable. The nghttpx and haproxy templates carry [listen_port], [host]
     * and [port], which expandTemplate fills in.
     */
    public static JSONObject defaultConfig() throws JSONException {
        return new JSONObject()
                .put("expiry", "indeterminate")
                .put("type", 0)
                .put("remote_addr", "")
                .put("remote_port", "443")
                .put("remote_username", "")
                .put("remote_password", new JSONArray().put(""))
                .put("http_addr", "")
                .put("http_port", "8080")
                .put("proxy_authorization", false)
                .put("http_username", "")
                .put("http_password", "")
                .put("replace_http_response", false)
                .put("custom_http_response", "HTTP/1.0 200 Connection established")
                .put("socks_type", 1)
                .put("socks_addr", "")
                .put("socks_port","1080")
                .put("authentication", false)
                .put("socks_username", "")
                .put("socks_password", "")
                .put("dns_type", 0)
                .put("domain_name", "")
                .put("primary_dns", "")
                .put("secondary_dns", "")
                .put("sni", "")
                .put("payload", "CONNECT [request_uri] HTTP/1.0[crlf][crlf]")
                .put("request", "GET / HTTP/1.0[crlf][crlf]")
                .put("include_route", "0.0.0.0/0")
                .put("exclude_route", "10.0.0.0/8")
                .put("dns", "1.1.1.1 1.0.0.1")
                .put("listening_port", "2222")
                .put("ssl", false)
                .put("auto_reconnect", true)
                .put("reconnect_tries", 10)
                .put("connect_timeout", 60)
                .put("kex_timeout", 50)
                .put("socks_thread_count", 10)
                .put("check_http_response", true)
                .put("include_dns", false)
                .put("enable_dns", true)
                .put("vpn_mtu", 1500)
                .put("tcp_&_udp_gateway_port", "7300")
                .put("ssh_compression", false)
                .put("start_on_boot", false)
                .put("wake_lock", false)
                .put("ignore_power_whitelist", false)
                .put("dark", false)
                .put("reconnect_timer_task", false)
                .put("start_time", 25)
                .put("delay_time", 25)
                .put("show_remote", true)
                .put("show_socks", true)
                .put("show_http", true)
                .put("show_payload", true)
                .put("show_sni", true)
                .put("show_ports", true)
                .put("show_haproxy", true)
                .put("lock_type", false)
                .put("exported", false)
                .put("allow_root", true)
                .put("allow_apps", true)
                .put("hwid_lock", "")
                .put("notes", "")
                .put("custom_payload", false)
                .put("detect_ipv4", false)
                .put("nghttpx_cfg", "-k\n" +
                        "--frontend=127.0.0.1,[listen_port];no-tls\n" +
                        "--backend=1.23.45.67,8090;;no-tls;proto=h2\n" +
                        "--http2-proxy\n" +
                        "--add-request-header=Host: bughost.com\n" +
                        "--workers=1\n" +
                        "--backend-http2-window-size=524288\n")
                .put("haproxy_cfg", "global\n" +
                        "       daemon\n" +
                        "       maxconn 100\n" +
                        "defaults\n" +
                        "       timeout connect 2m\n" +
                        "       timeout client 2m\n" +
                        "       timeout server 2m\n" +
                        "\n" +
                        "frontend sshd\n" +
                        "       bind 0.0.0.0:[listen_port]\n" +
                        "       default_backend ssh\n" +
                        "       timeout client 2m\n" +
                        "\n" +
                        "backend ssh\n" +
                        "       mode tcp\n" +
                        "       #balance roundrobin\n" +
                        "       server A [host]:[port]\n" +
                        "       #server B myssh.com:22\n" +
                        "       #server C myssh-1.com:443\n" +
                        "       #server D myssh-2.com:444\n" +
                        "       #server E myssh-3.com:22")
                .put("theme", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_DeviceDefault_Light_NoActionBar : android.R.style.Theme_DeviceDefault_Light)
                .put("build", String.valueOf(33))
                .put("exempt", new JSONArray().put("package:com.alvadex.sslh"));
    }

    /**
     * Reads the active profile name from the prefs file, "default" when unset, and maps it to
     * "<filesDir>/<name>.sslh".
     */
    public static String getConfigFilePath() throws JSONException {
        String name = (String) accessSetting("config", null);
        String applicationPath;
        Context appContext = getContextRef().get();
        // With no Context the base path is empty, so the result becomes a relative "<name>.sslh".
        applicationPath = appContext != null ? appContext.getFilesDir().getAbsolutePath() : "";
        return buildFilePath(applicationPath, name);
    }

    /**
     * Returns the stored value for name, creating the profile file from defaultConfig on first
     * use. Any failure, including a key the file lacks, falls back to the default value for that
     * key; a key absent from both throws JSONException from the catch block.
     */
    public static Object readSetting(String name) throws JSONException {
        Object object;
        try {
            File config = new File(getConfigFilePath());
            // createNewFile returns false if the file appeared meanwhile, and then the defaults
            // are not written.
            if (!config.exists())
                if (config.createNewFile()) {
                    FileOutputStream fileOutput = new FileOutputStream(config);
                    fileOutput.write(defaultConfig().toString().getBytes());
                    fileOutput.flush();
                    fileOutput.close();
                }
            InputStream fileInput = new FileInputStream(config);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            // The buffer is at least 1 byte, because read on a zero-length array returns 0 instead
            // of -1 and the loop would never end on an empty file.
            int bufferSize = Math.max((int) config.length(), 1);
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = fileInput.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, length);
                byteBuffer.flush();
            }
            fileInput.close();
            JSONObject json = new JSONObject(new String(byteBuffer.toByteArray()));
            // org.json's put with a null value removes the key, so the following get throws and
            // the catch block supplies the default.
            if (!json.has(name))
                json.put(name, null);
            object = json.get(name);
        } catch (Exception e) {
            // Also reached on unreadable files or malformed JSON, so a corrupt profile reads as
            // defaults one key at a time.
            JSONObject json = defaultConfig();
            object = json.get(name);
        }
        return object;
    }

    /**
     * Finds the Application through hidden framework classes, so this works from static code
     * without a Context being passed in; callers still get a null referent if currentApplication
     * returns null.
     */
    @SuppressLint("PrivateApi")
    public static WeakReference<Context> getContextRef() {
        WeakReference<Context> contextRef;
        try {
            // Tried first; if the class or method cannot be reached or invoked, AppGlobals is
            // tried next.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentApplicationMethod = activityThreadClass.getMethod("currentApplication");
            Object activityThread = currentApplicationMethod.invoke(null);
            contextRef = new WeakReference<>((Context) activityThread);
        } catch (Exception e) {
            try {
                Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
                Method getInitialApplicationMethod = appGlobalsClass.getMethod("getInitialApplication");
                Object application = getInitialApplicationMethod.invoke(null);
                contextRef = new WeakReference<>((Context) application);
            } catch (Exception ex) {
                // The original exception is dropped; only this message is thrown.
                throw new RuntimeException("Failed to get application instance");
            }
        }
        return contextRef;
    }

    /**
     * Reads like readSetting but never creates the file; a missing file, missing key or non-array
     * value falls back to the default array, and getJSONArray throws if the default is not an
     * array either.
     */
    public static JSONArray readJsonArray(String name) throws JSONException {
        JSONArray object;
        try {
            File config = new File(getConfigFilePath());
            InputStream fileInput = new FileInputStream(config);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = Math.max((int) config.length(), 1);
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = fileInput.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, length);
                byteBuffer.flush();
            }
            fileInput.close();
            JSONObject json = new JSONObject(new String(byteBuffer.toByteArray()));
            object = json.getJSONArray(name);
        } catch (Exception e) {
            JSONObject json = defaultConfig();
            object = json.getJSONArray(name);
        }
        return object;
    }

    /**
     * Reads, or writes and then reads, one key of the prefs JSON at "<cacheDir>/prefs.sslh". A
     * null value means read only, so null can never be stored. On any failure the built-in value
     * for "config" or "start" is returned, and any other name throws from the catch block.
     */
    public static Object accessSetting(String name, Object value) throws JSONException {
        Object object = null;
        // Serves both as the content for a new prefs file and as the fallback when reading fails.
        JSONObject json = new JSONObject()
                .put("config", "default")
                .put("start", false);
        try {
            // The cache directory can be cleared by the system, which resets the profile choice to
            // "default" and start to false.
            File file = new File(buildFilePath(getContextRef().get().getCacheDir().getAbsolutePath(), "prefs"));
            if (!file.exists())
                if (file.createNewFile()) {
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    fileOutput.write(json.toString().getBytes());
                    fileOutput.flush();
                    fileOutput.close();
                }
            // Runs on every call, reads or writes: assets whose names start with "haproxy" are
            // copied into the app's private "data" directory, but only when the target file does
            // not exist yet.
            AssetManager assets;
            Context context = getContextRef().get();
            assets = context.getAssets();
            if (assets != null) {
                String[] files = assets.list("");
                if (files != null)
                    for (String fileName : files) {
                        File outFile = new File(context.getDir("data",
                                Context.MODE_PRIVATE), fileName);
                        // An existing copy is never overwritten, so a changed asset is not picked
                        // up until the old copy is gone.
                        if (fileName.startsWith("haproxy") && !outFile.exists()) {
                            InputStream in = assets.open(fileName);
                            OutputStream out = new FileOutputStream(outFile);
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                                out.flush();
                            }
                            in.close();
                            out.close();
                        }
                    }
            }
            InputStream fileInput = new FileInputStream(file);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = Math.max((int) file.length(), 1);
            byte[] buffer = new byte[bufferSize];
            int length;
            while ((length = fileInput.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, length);
                byteBuffer.flush();
            }
            fileInput.close();
            JSONObject stored = new JSONObject(new String(byteBuffer.toByteArray()));
            // The whole object is written back, so other keys keep their values.
            if (value != null) {
                stored.put(name, value);
                FileOutputStream fileOutput = new FileOutputStream(file);
                fileOutput.write(stored.toString().getBytes());
                fileOutput.flush();
                fileOutput.close();
            }
            // Throws for a name absent from the prefs file, which sends control to the fallback
            // below.
            object = stored.get(name);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed before the fallback, unlike readSetting, which falls back
            // silently.
            object = json.get(name);
        }
        return object;
    }

    /**
     * Returns the first name in the form "base (n).ext" that does not exist in the same directory.
     * For example, if "cfg.sslh" exists it tries "cfg (1).sslh", and if that exists too the regex
     * reads 1 and tries "cfg (2).sslh". The name must contain a dot, since the extension is taken
     * from the last one.
     */
    public static File uniqueFile(File file) {
        while (file.exists()) {
            String fileName = file.getName();
            String baseName = fileName.substring(0, fileName.lastIndexOf("."));
            String extension = fileName.substring(fileName.lastIndexOf("."));
            String count = "1";
            // Matches a " (n)" suffix only when a dot follows it directly, so the counter must
            // come right before the extension.
            Matcher countMatcher = Pattern.compile("( \\(\\d+\\))\\.").matcher(fileName);
            if (countMatcher.find()) {
                // Cuts the old " (n)" from the base so the counter is replaced, not appended.
                baseName = baseName.substring(0, countMatcher.start(0));
                String tempCount = countMatcher.group(0);
                if (tempCount != null)
                    tempCount = tempCount.substring(tempCount.indexOf("(") + 1, tempCount.lastIndexOf(")"));
                count = String.valueOf((Integer.parseInt(tempCount != null ? tempCount : "0")) + 1);
            }
            // Names without a counter get " (1)".
            fileName = baseName + " (" + count + ")" + extension;
            file = new File(file.getParent() + "/" + fileName);
        }
        return file;
    }

    /**
     * Builds one of several CONNECT-style request templates chosen by type, still written in
     * bracket tokens such as [crlf], [host] and [header] for a later expansion step. Types -3 to 7
     * pick a combination of the pieces built below, and any other type returns an empty string.
     */
    public static String buildRequest(int type) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Only the tokens' text is used; the array indexes are referred to below, for example 0 is
        // [crlf], 4 is [sp], 11 is [request_uri] and 14 is [header].
        String[] tokens = new String[] {"[crlf]", "[lf]", "[cr]", "[ff]",
                "[sp]","[eol]","[request_line]", "[scheme]", "[host]",
                "[port]", "[http_version]", "[request_uri]", "[userinfo]",
                "[uri_host]","[header]", "[method]", "[c]", "[authority]",
                "[string]"}, request = new String[6];
        String requestString = "";
        // Expanding "[userinfo]" gives "user:password" when both proxy credentials are set,
        // otherwise an empty string.
        String userInfo = expandTemplate(tokens[12], false);
        StringBuilder sbPrefix = new StringBuilder();
        // The header gets the real Base64 credentials, unlike the token-only parts around it, and
        // is added only when proxy_authorization is also true.
        if (!userInfo.equals("") && (boolean) readSetting("proxy_authorization"))
            sbPrefix
                    .append("Proxy-Authorization")
                    .append(tokens[16])
                    .append(tokens[4])
                    .append("Basic")
                    .append(tokens[4])
                    .append(new String(Base64.encode(userInfo.getBytes(Charset.forName("ISO-8859-1")),
                            Base64.NO_WRAP))).append(tokens[0]);
        // The base CONNECT line; with no credentials it ends "HTTP/1.0[crlf][crlf]", and with them
        // the Proxy-Authorization line sits between the two [crlf] tokens.
        request[0] = "CONNECT" + tokens[4] + tokens[11] + tokens[4] + "HTTP/1.0" + tokens[0] + sbPrefix.toString() + tokens[0];
        StringBuilder hostPart = new StringBuilder(tokens[13]);
        // Uri.Builder percent-encodes the brackets in the authority, which is why the result is
        // passed through URLDecoder before use.
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme(tokens[7])
                .authority(hostPart.toString())
                .appendPath("").build();
        // A second request line built from [method] and the token URI, followed by a
        // "[host][c][port]" line and [header].
        request[1] = tokens[15] + tokens[4] + URLDecoder.decode(builder.toString(), "UTF-8") + tokens[4] + tokens[10] + tokens[0]
                + tokens[8] + tokens[16] + tokens[9] + tokens[4]
                + tokens[10] + tokens[14] + tokens[0];
        // The fragment that is inserted into request[0] before its "HTTP/1.0" to build request[3].
        request[2] = tokens[10] + tokens[0] + tokens[0]
                + tokens[15] + tokens[4] + URLDecoder.decode(builder.toString(), "UTF-8") + tokens[4];
        // Finds the final blank line of request[0], the spot where [header] is inserted for
        // request[5].
        int offset = request[0].lastIndexOf(tokens[0] + tokens[0]);
        // hostPart is reused: its text becomes "[header]", and headerPart points to the same
        // builder.
        StringBuilder headerPart = hostPart.replace(0, hostPart.length(), tokens[14]);
        request[5] = new StringBuilder(request[0])
                .insert(offset,headerPart.toString()).toString();
        // request line split before its version, with a second request line in between
        int versionOffset = request[0].lastIndexOf("HTTP/1.0");
        // versionOffset is taken from request[0], so request[2] lands just before the version in
        // the CONNECT line.
        request[3] = new StringBuilder(request[0]).insert(versionOffset, request[2]).toString();
        request[4] = new StringBuilder(request[3])
                .insert(request[3].lastIndexOf(tokens[0] + tokens[0]), headerPart.toString()).toString();
        // Types -1 and -3 give the same result, and an unmatched type leaves requestString empty.
        switch (type) {
            case -1:
            case -3:
                requestString = request[1];
                break;
            case -2:
                // The two requests are joined by the [string] token.
                requestString = request[1] + tokens[18] + request[0];
                break;
            case 0:
                requestString = request[0];
                break;
            case 1:
                requestString = request[5];
                break;
            case 2:
                requestString = request[1] + request[0];
                break;
            case 3:
                requestString = request[1] + request[5];
                break;
            case 4:
                requestString = request[3];
                break;
            case 5:
                requestString = request[4];
                break;
            case 6:
                requestString = request[0] + request[1];
                break;
            case 7:
                requestString = request[5] + request[1];
                break;
        }
        hostPart.delete(0, hostPart.length());
        return requestString;
    }

    /**
     * Replaces one key in the profile file, keeping the others. The file must already exist, or
     * FileInputStream throws; unlike readSetting, this does not create it.
     */
    public static void writeSetting(String name, Object value) throws IOException, JSONException {
        File config = new File(getConfigFilePath());
        InputStream fileInput = new FileInputStream(config);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = Math.max((int) config.length(), 1);
        byte[] buffer = new byte[bufferSize];
        int length;
        while ((length = fileInput.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, length);
            byteBuffer.flush();
        }
        fileInput.close();
        // Opening the output stream truncates the file, which is why the contents are fully
        // buffered before this point.
        FileOutputStream fileOutput = new FileOutputStream(config);
        JSONObject json = new JSONObject(new String(byteBuffer.toByteArray()));
        json.put(name, value);
        fileOutput.write(json.toString().getBytes());
        fileOutput.flush();
        fileOutput.close();
    }

    /**
     * Dispatches on the action string. Every branch that casts a context to MainActivity needs
     * this receiver to be called with that activity as its context; otherwise the cast throws and
     * is only printed by the catch at the end.
     */
    @Override
    public void onReceive(Context c, Intent i) {
        try {
            // Stored for run(), which the "test" branch starts on a new thread.
            intent = i;
            context = c;
            String action = i.getAction();
            // The boot branch runs only when start_on_boot is true in the active profile.
            if (TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED) && (boolean) readSetting("start_on_boot")) {
                // VpnService.prepare returns an Intent only while the user has not yet granted VPN
                // permission; null means the service can be started directly.
                Intent vpnIntent = VpnService.prepare(c);
                Intent serviceIntent = new Intent(c, MainService.class)
                        .putExtra("start", true);
                // Android O and later require startForegroundService for a service started from
                // the background.
                if (vpnIntent != null)
                    ((MainActivity) c).startActivityForResult(vpnIntent, 0);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    c.startForegroundService(serviceIntent);
                else
                    context.startService(serviceIntent);
                // Records the started state in prefs even when only the permission request was
                // launched.
                accessSetting("start", true);
            } else if (TextUtils.equals(action, "restart")) {
                ((MainActivity) context).startVpn();
                accessSetting("start", true);
                ((MainActivity) context).log(null, 3);
            } else if (TextUtils.equals(action, "refresh")) {
                ((MainActivity) context).recreate();
            } else if (TextUtils.equals(action, "test")) {
                // run() reads the intent and context stored above.
                new Thread(this).start();
            } else if (TextUtils.equals(action, "log")) {
                // Each recognized extra is handled on its own, so a broadcast with both "msg" and
                // "err" logs both.
                Bundle extras = i.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        if (TextUtils.equals(key, "msg")) {
                            String msg = i.getStringExtra("msg");
                            ((MainActivity) c).log(msg, 0);
                            if (msg != null && msg.contains("VPN connected"))
                                ((MainActivity) context).log(null, -1);
                        } else if (TextUtils.equals(key, "err")) {
                            String msg = i.getStringExtra("err");
                            ((MainActivity) c).log(msg, 0);
                            if (msg != null && msg.contains("Disconnected")) {
                                // A message containing "Disconnected" clears the started flag
                                // before the log(null, 3) call.
                                accessSetting("start", false);
                                ((MainActivity) context).log(null, 3);
                            }
                        }
                    }
                } else
                    ((MainActivity) context).log(null, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watches connectivity while the stored intent has "ip" set to true and calls log(null, 3) on
     * each change. The first pass waits for the network to drop and then to return. After that,
     * each pass waits for a single change: for it to come back if it is down, or to drop if it is
     * up.
     */
    @Override
    public void run() {
        try {
            // Without the "ip" extra the thread returns at once.
            boolean ip = intent.getBooleanExtra("ip", false);
            if (ip) {
                boolean awaitDown = true;
                boolean awaitUp = true;
                // ip is re-read from the same stored intent, so the loop keeps going for as long
                // as that extra reads true.
                do {
                    // Arming only the wait for the opposite state makes each later pass end after
                    // one change.
                    if (!MainService.isNetworkAvailable()) {
                        ip = intent.getBooleanExtra("ip", false);
                        awaitUp = true;
                    } else
                        awaitDown = true;
                    // busy-wait until the network goes down, then until it comes back
                    while (awaitDown) {
                        if (!MainService.isNetworkAvailable()) {
                            ((MainActivity) context).log(null, 3);
                            awaitDown = false;
                        }
                    }
                    // After the first pass this runs only when awaitUp was set at the top of the
                    // same pass.
                    while (awaitUp) {
                        if (MainService.isNetworkAvailable()) {
                            ((MainActivity) context).log(null, 3);
                            awaitUp = false;
                        }
                    }
                } while (ip);
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }
}
