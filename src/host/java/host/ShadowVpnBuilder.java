/*
 * Shadows VpnService.Builder in Robolectric so the app's VPN setup can run on the JVM. Each String
 * overload resolves its text with InetAddress.getByName and passes it to the real builder's
 * InetAddress overload, returning that result for chaining.
 */
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part of VpnService.Builder, which Robolectric lacks: the String forms go to the
 * InetAddress ones (Android parses them with a call that the JVM has not),
 * addDisallowedApplication asks the package manager, and establish() hands back a descriptor for
 * the tun device. The routes are kept for a look.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /**
     * Every route the app asked for, as "address/length" text in call order; nothing here clears
     * it. The copy-on-write list lets a test read it while service threads add to it.
     */
    public static final List<String> routes = new CopyOnWriteArrayList<>();

    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        // Recorded as given before parsing, so an address that getByName rejects is still listed.
        routes.add(address + "/" + prefixLength);
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package the package manager lacks; otherwise the call
        // only returns the builder and excludes nothing.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Each call makes a new empty temp file, deleted when the JVM exits, and opens it
        // read-write; the caller gets that file's descriptor.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
