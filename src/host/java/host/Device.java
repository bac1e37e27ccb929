/*
 * Supplies, in Robolectric, the device behaviour a run of the app needs. install gives the package
 * a signing certificate that the JDK's keytool makes once and the JVM then caches, and pointAt
 * writes the connection settings. The app's startService calls only queue intents. serve feeds
 * them to one ServiceController held in a static field, and idleUntil alternates main-looper
 * idling with serve while it polls a condition. consent answers the VPN dialog that startVpn
 * opened, and running and tunnelBusy read live thread stacks so a test can wait for background
 * work to end before calling shutDown.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.alvadex.sslh.MainReceiver;
import com.alvadex.sslh.MainService;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import servers.LocalServers;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The parts of Android that Robolectric leaves to the host: the app's signing certificate and
 * install source, the VPN consent dialog, running the services that the app starts, and running
 * its main thread.
 */
public final class Device {
    /**
     * DER bytes of the generated certificate, null until certificate() first runs, then shared by
     * every install in the JVM.
     */
    private static byte[] certificate;

    /** Signs the package with a certificate that keytool makes, installed by installer (null: sideloaded). */
    public static void install(Context context, String installer) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[]{new Signature(certificate())});
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signingInfo = signingInfo;
        // The same value goes in as both install-source names; null leaves the package with no
        // installer, as if sideloaded.
        shadowOf(packageManager).setInstallSourceInfo(packageName, installer, installer);
    }

    /**
     * Synchronized so that parallel callers spawn keytool at most once; later calls return the
     * cached bytes.
     */
    private static synchronized byte[] certificate() throws Exception {
        if (certificate == null) {
            File store = File.createTempFile("signing", ".p12");
            // Only the unique path is wanted: the empty file is removed so that keytool creates
            // the keystore there itself.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "app", "-keyalg", "RSA", "-dname", "CN=app", "-validity", "1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "password").inheritIO().start();
            // inheritIO shows keytool's output in the test log; a non-zero exit stops here, before
            // loading a store that may not exist.
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keyStore.load(in, "password".toCharArray());
            }
            certificate = keyStore.getCertificate("app").getEncoded();
            // The store is needed only to read the certificate back, so it is deleted once loaded.
            store.delete();
        }
        return certificate;
    }

    /** Writes the settings that point the app at the local servers. */
    public static void pointAt(LocalServers servers) throws Exception {
        MainReceiver.readSetting("remote_addr");
        MainReceiver.writeSetting("remote_addr", "127.0.0.1");
        MainReceiver.writeSetting("remote_port", String.valueOf(servers.ssh.getPort()));
        MainReceiver.writeSetting("remote_username", LocalServers.USER);
        MainReceiver.writeSetting("remote_password", new JSONArray().put(LocalServers.PASSWORD));
        MainReceiver.writeSetting("http_addr", "127.0.0.1");
        MainReceiver.writeSetting("http_port", String.valueOf(servers.proxy.getPort()));
    }

    /**
     * Controller of the one running service instance, null when none runs; serve creates it and
     * shutDown clears it.
     */
    private static ServiceController<MainService> service;

    /** The running service, or null. */
    public static MainService service() {
        return service == null ? null : service.get();
    }

    /**
     * Hands the service intents that the app sent to MainService as Android does: the running
     * service gets them, and one that stopped itself is destroyed first.
     */
    public static void serve() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Android destroys a service that called stopSelf before the next start, so it is
            // destroyed here and a fresh instance is built below.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) shutDown();
            // The first intent builds, creates and starts the service; later intents reach the
            // same instance through startCommand with flags 0 and start id 1.
            if (service == null)
                service = Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
            else
                service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Answers the VPN consent dialog that the activity opened with OK; later prepares pass. */
    public static void consent(Activity activity) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // With a null prepare result, later VpnService.prepare calls return null, as after a
        // user's consent, so startVpn goes straight to onActivityResult.
        ShadowVpnService.setPrepareResult(null);
        // Delivering RESULT_OK for the dialog's intent runs the activity's onActivityResult, which
        // starts the service.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
    }

    /** True while a thread runs the method (any method of the class for null). */
    public static boolean running(String className, String methodName) {
        // Scans the stack frames of every live thread; a frame matches on the exact class name,
        // and also on the method name unless that is null.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).anyMatch(frame ->
                frame.getClassName().equals(className) && (methodName == null || frame.getMethodName().equals(methodName)));
    }

    /** True while a thread runs the app's connect loop or a reconnect. */
    public static boolean tunnelBusy() {
        return running("app.tunnel.TunnelStarter", null) || running(MainService.class.getName(), "onError");
    }

    /** Destroys the service, as Android does once it stopped. */
    public static void shutDown() {
        if (service != null) service.destroy();
        // Cleared even when no service ran, so the next serve builds a new one.
        service = null;
    }

    /** Runs the main thread's messages and the services until the condition holds; false after the timeout. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock: with timeoutMillis 10000 the loop stops polling about ten
        // seconds after the call.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // idle runs the main looper's due messages, which may queue service starts; serve
            // delivers them before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            serve();
            if (condition.getAsBoolean()) return true;
            // The 20 ms pause lets background threads advance between polls.
            Thread.sleep(20);
        }
        return false;
    }
}
