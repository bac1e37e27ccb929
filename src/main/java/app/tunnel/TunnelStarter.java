/*
 * Brings up the VPN for the service and keeps retrying until it is up, stopped or out of tries. An
 * outer loop polls the static started and connected flags and the network state on MainService. An
 * inner loop connects SSH, then fills a VpnService.Builder from saved settings (exempt apps, MTU,
 * routes, server hosts, DNS) through a RoutingConfig, establishes the interface and hands its
 * descriptor to tun2socks. Failed SSH attempts are retried with growing waits. Any exception that
 * reaches the outer catch ends the run, and all but SecurityException also update the notification
 * and broadcast an error.
 */
package app.tunnel;

import core.IpPrefix;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.VpnService;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.alvadex.sslh.MainReceiver;
import com.alvadex.sslh.MainService;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

import routing.RoutingConfig;

import tun2socks.Tun2socks;
import tun2socks.Tun2socksStartOptions;

/**
 * Keeps the service whose static flags, builder and broadcasts drive the run, and the
 * PackageManager used for app labels, installer and signer lookups.
 */
public final class TunnelStarter implements Runnable {
    public final MainService service;
    public final PackageManager packageManager;

    public TunnelStarter(final MainService mainService, final PackageManager packageManager) {
        this.service = mainService;
        this.packageManager = packageManager;
    }

    @Override
    public final void run() {
        int prefixLength;
        MainService mainService = this.service;
        PackageManager packageManager = this.packageManager;
        try {
            // The lock is taken only when the service has one and the wake_lock setting is on;
            // with the 600000 ms timeout it is released after ten minutes even if no release call
            // comes.
            if (mainService.wakeLock != null && ((Boolean) MainReceiver.readSetting("wake_lock")).booleanValue()) {
                mainService.wakeLock.acquire(600000L);
                // With reference counting on, each acquire needs its own release before the lock
                // is let go.
                mainService.wakeLock.setReferenceCounted(true);
            }
            // Number of the current attempt: it starts at 1, is the wait in seconds after a failed
            // attempt and is checked against reconnect_tries.
            AtomicInteger tries = new AtomicInteger(1);
            // Stays true until the VPN is up, and turns true again when the network is gone while SSH
            // is down, so that the inner loop connects once the network is back. False ends the
            // inner loop.
            boolean connecting = true;
            do {
                // When the network is gone while the session counts as connected, reconnecting and
                // userRequestedReconnect are set and the waiting message goes through onError.
                if (!MainService.isNetworkAvailable() && MainService.connected) {
                    MainService.reconnecting = true;
                    MainService.userRequestedReconnect = true;
                    mainService.onError(new Throwable("Network Lost. Waiting..."));
                }
                // A cleared started flag ends the run here on every pass, stopping the VPN first
                // and then the tunnel.
                if (!MainService.started) {
                    mainService.stopVpn();
                    mainService.stopTunnel();
                    return;
                }
                if (!MainService.isNetworkAvailable()) {
                    connecting = !MainService.connected;
                }
                // Exits once setup succeeds, when the service is destroyed, when tries run out, or
                // when started or the network drops; with connecting already false it exits at
                // once.
                while (MainService.started && MainService.isNetworkAvailable()) {
                    if (connecting) {
                        // A failed connectSsh still enters this branch when started was cleared
                        // meanwhile; the check below then skips setup and connecting stays true,
                        // so both loops end on started.
                        if (mainService.connectSsh() || !MainService.started) {
                            if (MainService.started) {
                                MainService.userRequestedReconnect = true;
                                // Without a free private address the interface gets no address and
                                // tun2socks is not started, though routes and DNS are still built.
                                String vpnAddress = MainService.findFreePrivateAddress();
                                if (vpnAddress != null) {
                                    prefixLength = MainService.getSubnetPrefixLength(vpnAddress);
                                } else {
                                    prefixLength = 0;
                                }
                                // Collects include and exclude rules from settings, server hosts,
                                // the local address and DNS, which become the builder's routes
                                // further down.
                                final RoutingConfig routingConfig = new RoutingConfig();
                                routingConfig.reset();
                                VpnService.Builder builder = mainService.new Builder();
                                JSONArray exemptApps = MainReceiver.readJsonArray("exempt");
                                final ArrayList<String> disallowedApps = new ArrayList<>();
                                for (int i = 0; i < exemptApps.length(); i++) {
                                    String entry = (String) exemptApps.get(i);
                                    // The package is the text after the first colon, e.g.
                                    // "Notes:org.sample.notes" gives "org.sample.notes"; with no
                                    // colon indexOf is -1 and the whole entry is used.
                                    String exemptPackage = entry.substring(entry.indexOf(":") + 1);
                                    // A package that is not installed is neither listed nor disallowed.
                                    boolean installed = true;
                                    try {
                                        // The label feeds the log list; getApplicationInfo throws
                                        // NameNotFoundException for a package that is not
                                        // installed, which is what clears installed.
                                        disallowedApps.add((String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(exemptPackage, 0)));
                                    } catch (Exception e) {
                                        installed = false;
                                    }
                                    int sdkInt = Build.VERSION.SDK_INT;
                                    // addDisallowedApplication exists from API 21, so below that
                                    // exempt apps still go through the VPN.
                                    if (sdkInt >= 21 && installed) {
                                        builder.addDisallowedApplication(exemptPackage);
                                    }
                                    // Enables or disables this service depending on the installer and the signing certificate fingerprint.
                                    String packageName = mainService.getPackageName();
                                    String installerPackageName;
                                    // getInstallSourceInfo replaces the deprecated
                                    // getInstallerPackageName from API 30; either may give null,
                                    // which the check below treats as enabling.
                                    if (sdkInt >= 30) {
                                        installerPackageName = packageManager.getInstallSourceInfo(packageName).getInstallingPackageName();
                                    } else {
                                        installerPackageName = packageManager.getInstallerPackageName(packageName);
                                    }
                                    // 134217728 is GET_SIGNING_CERTIFICATES and 64 is
                                    // GET_SIGNATURES, matching the signer array read on the next
                                    // line for each API level.
                                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, sdkInt >= 28 ? 134217728 : 64);
                                    Signature[] signatures = sdkInt >= 28 ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
                                    // Only the first signer's certificate is fingerprinted.
                                    ByteArrayInputStream certificateStream = new ByteArrayInputStream(signatures[0].toByteArray());
                                    // The certificate type, and on the next line the digest
                                    // algorithm name, are stored encrypted and decrypted with
                                    // aesCrypt in mode 'd' before use.
                                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance(new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyy0bToESv0ch+NhUuji5wFH8=".getBytes(), 2), 'd'))).generateCertificate(certificateStream);
                                    byte[] digest = MessageDigest.getInstance(new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyyw/BeQ3uhhor0tfsbpbnKis=".getBytes(), 2), 'd'))).digest(certificate.getEncoded());
                                    StringBuilder fingerprint = new StringBuilder(digest.length * 2);
                                    for (int j = 0; j < digest.length; j++) {
                                        // toHexString widens the byte to int, so a negative byte
                                        // such as 0xAB gives "ffffffab" and only its last two
                                        // digits are kept; a positive one such as 0x0A gives "a"
                                        // and is padded to "0A".
                                        String hex = Integer.toHexString(digest[j]);
                                        int hexLength = hex.length();
                                        char[] chars = hex.toCharArray();
                                        for (int k = 0; k < chars.length; k++) {
                                            chars[k] = Character.toUpperCase(chars[k]);
                                        }
                                        String octet = new String(chars);
                                        if (hexLength == 1) {
                                            octet = "0" + octet;
                                        }
                                        if (hexLength > 2) {
                                            octet = octet.substring(hexLength - 2, hexLength);
                                        }
                                        fingerprint.append(octet);
                                        // Pairs are joined by colons with none at the end, so an
                                        // n-byte digest gives 3n-1 characters.
                                        if (j < digest.length - 1) {
                                            fingerprint.append(':');
                                        }
                                    }
                                    // Two accepted installer package names, also stored encrypted.
                                    List installerList = Arrays.asList(new String[]{new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyy9RXRgWQpLRZakBxwHbHmL6rjR8xB6Z/P45P5XuuFOBp".getBytes(), 2), 'd')),
                                            new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyy2BSbDogGPrCjnDixe3yuba8rm7VlcAOkWh/kxARx7Qm".getBytes(), 2), 'd'))});
                                    // A listed installer compares the fingerprint with one stored
                                    // value, and any other installer compares it with a second; a
                                    // mismatch gives 2 (disabled), a match gives 1 (enabled), and
                                    // a null installer also gives 1.
                                    int componentState = installerPackageName != null && (installerList.contains(installerPackageName)
                                            ? !new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyy1y2Ia/o0A7XU6xTF9NOd9CBSdj33j+pQNloezSLOZb1UBhq8I4lqgfg53D6C9R4lMJblYBsULPWgQCtDqcgjoM=".getBytes(), 2), 'd')).equals(fingerprint.toString())
                                            : !new String(MainReceiver.aesCrypt(Base64.decode("D5+IWs+Cv4ojSgM9EqGyy4LriVNPkQNIuwAzqTQWRRcqbNOQpASwdyW39SIGkADE1q4cyP4Gvz9oPDC9ZfjwIWSsb6mvyFB4XqPqyjbVcis=".getBytes(), 2), 'd')).equals(fingerprint.toString())) ? 2 : 1;
                                    // Flag 1 is DONT_KILL_APP, so the app keeps running when the
                                    // service's own component changes state.
                                    packageManager.setComponentEnabledSetting(new ComponentName(mainService, mainService.getClass()), componentState, 1);
                                }
                                // setMetered exists from API 29; false marks the VPN as unmetered.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    builder.setMetered(false);
                                }
                                mainService.sendBroadcast(new Intent("log").putExtra("msg", "disallowed apps: " + disallowedApps.toString()));
                                disallowedApps.clear();
                                mainService.sendBroadcast(new Intent("log").putExtra("msg", "starting VPN..."));
                                // The session name is the app's label, loaded through the
                                // service's own PackageManager.
                                builder.setSession(mainService.getApplicationInfo().loadLabel(mainService.getPackageManager()).toString());
                                builder.setConfigureIntent(mainService.contentIntent);
                                // The interface MTU comes from vpn_mtu, separate from the fixed
                                // 1500 given to tun2socks below.
                                builder.setMtu(((Integer) MainReceiver.readSetting("vpn_mtu")).intValue());
                                if (vpnAddress != null) {
                                    builder.addAddress(vpnAddress, prefixLength);
                                }
                                String[] includeRoutes = ((String) MainReceiver.readSetting("include_route")).split(" ");
                                // Empty entries are skipped, and an address with no prefix length is one host (/32).
                                for (String route : includeRoutes) {
                                    if (route.isEmpty()) continue;
                                    String[] parts = route.split("/");
                                    routingConfig.addRule(new IpPrefix(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 32), true);
                                }
                                // Exclude rules use the same format and are added with false.
                                String[] excludeRoutes = ((String) MainReceiver.readSetting("exclude_route")).split(" ");
                                for (String route : excludeRoutes) {
                                    if (route.isEmpty()) continue;
                                    String[] parts = route.split("/");
                                    routingConfig.addRule(new IpPrefix(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 32), false);
                                }
                                String remoteAddr = (String) MainReceiver.readSetting("remote_addr");
                                String httpAddr = (String) MainReceiver.readSetting("http_addr");
                                // Saved server addresses are decrypted only while show_remote is
                                // off; the HTTP address also needs show_http off, and an empty
                                // value is never decrypted.
                                if (!((Boolean) MainReceiver.readSetting("show_remote")).booleanValue()) {
                                    if (!TextUtils.isEmpty(remoteAddr)) {
                                        remoteAddr = new String(MainReceiver.aesCrypt(Base64.decode(remoteAddr.getBytes(), Base64.NO_WRAP), 'd'));
                                    }
                                    if (!((Boolean) MainReceiver.readSetting("show_http")).booleanValue() && !httpAddr.equals("")) {
                                        httpAddr = new String(MainReceiver.aesCrypt(Base64.decode(httpAddr.getBytes(), Base64.NO_WRAP), 'd'));
                                    }
                                }
                                String[] hosts = {remoteAddr, httpAddr};
                                for (int i = 0; i < 2; i++) {
                                    String host = hosts[i];
                                    if (!host.equals("")) {
                                        // Each non-empty host is resolved here, so an unknown host
                                        // throws and ends the run; the result is added as an
                                        // included /32.
                                        byte[] address = InetAddress.getByName(host).getAddress();
                                        StringBuilder sb = new StringBuilder();
                                        for (int j = 0; j < address.length; j++) {
                                            if (j > 0) {
                                                sb.append(".");
                                            }
                                            // & 255 turns the signed byte into 0 to 255, so byte
                                            // -56 is written as 200.
                                            sb.append(address[j] & 255);
                                        }
                                        routingConfig.addRule(new IpPrefix(sb.toString(), 32), true);
                                    }
                                }
                                // The address from getLocalIpAddress is added as an excluded /32.
                                routingConfig.addRule(new IpPrefix(MainService.getLocalIpAddress(), 32), false);
                                boolean includeDns = ((Boolean) MainReceiver.readSetting("include_dns")).booleanValue();
                                boolean enableDns = ((Boolean) MainReceiver.readSetting("enable_dns")).booleanValue();
                                // Each non-empty server is set as VPN DNS only with enable_dns on,
                                // and is routed in or out of the tunnel by include_dns.
                                String[] dnsServers = ((String) MainReceiver.readSetting("dns")).split(" ");
                                final ArrayList<String> dnsList = new ArrayList<>();
                                for (int i = 0; i < dnsServers.length; i++) {
                                    if (!dnsServers[i].equals("")) {
                                        if (enableDns) {
                                            builder.addDnsServer(dnsServers[i]);
                                        }
                                        routingConfig.addRule(new IpPrefix(dnsServers[i], 32), includeDns);
                                    }
                                    dnsList.add(i, dnsServers[i]);
                                }
                                for (int i = 0; i < dnsList.size(); i++) {
                                    mainService.sendBroadcast(new Intent("log").putExtra("msg", "DNS " + (i + 1) + ": " + dnsList.get(i)));
                                }
                                RoutingConfig.RouteEntry multicast = new RoutingConfig.RouteEntry(new IpPrefix("224.0.0.0", 3), true);
                                Collection<RoutingConfig.RouteEntry> routes = routingConfig.getRoutes();
                                Iterator<RoutingConfig.RouteEntry> it = routes.iterator();
                                while (it.hasNext()) {
                                    RoutingConfig.RouteEntry next = it.next();
                                    try {
                                        if (!multicast.contains(next)) {
                                            builder.addRoute(next.getAddress(), next.prefixLength);
                                        } else {
                                            mainService.sendBroadcast(new Intent("log").putExtra("msg", "ignored multi-cast route " + next.toString()));
                                        }
                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // establish returns null when the app is not prepared as the VPN,
                                // which is reported as a failure to connect.
                                mainService.tunnelInterface = builder.establish();
                                if (mainService.tunnelInterface == null) {
                                    throw new IllegalStateException("The app is not prepared as the VPN.");
                                }
                                Intent connectedLog = new Intent("log").putExtra("msg", "<font color='green'>VPN connected</font>");
                                mainService.sendBroadcast(connectedLog);
                                // The notification text is the log message with its font markup
                                // stripped by Html.fromHtml.
                                mainService.updateNotification(2, Html.fromHtml(connectedLog.getStringExtra("msg")).toString());
                                if (vpnAddress != null) {
                                    // tun2socks takes the interface's file descriptor and forwards
                                    // its traffic to the local SOCKS5 gateway on the configured
                                    // port, with IPv6 off.
                                    Tun2socksStartOptions tun2socksStartOptions = new Tun2socksStartOptions();
                                    tun2socksStartOptions.setTunFd(mainService.tunnelInterface.getFd());
                                    tun2socksStartOptions.setSocks5Server("127.0.0.1:" + ((String) MainReceiver.readSetting("tcp_&_udp_gateway_port")));
                                    tun2socksStartOptions.setEnableIPv6(false);
                                    tun2socksStartOptions.setMTU(1500L);
                                    Tun2socks.setLoglevel("info");
                                    tun2socksStartOptions.setFakeIPRange("198.18.0.1/16");
                                    tun2socksStartOptions.setAllowLan(false);
                                    Tun2socks.start(tun2socksStartOptions);
                                }
                                // Setting connecting false ends the inner loop at its end check;
                                // the outer loop then keeps polling started and the network.
                                connecting = false;
                            }
                        } else if (MainService.destroyed) {
                            // A destroyed service leaves without a retry or a stopTunnel call.
                            break;
                        } else {
                            MainService.reconnecting = true;
                            // The log shows tries+1, the attempt about to be made, e.g. the second
                            // after the first failure.
                            mainService.sendBroadcast(new Intent("log").putExtra("msg", "<font color='blue'>Retrying... </font>" + MainService.ordinalTry(tries.get() + 1)));
                            // Connections from the failed attempt are closed before the wait.
                            mainService.closeConnections();
                            TimeUnit.SECONDS.sleep(tries.get());
                            // With reconnect_tries 3 there are waits of 1 s and 2 s, then the
                            // counter reaches 3 and the tunnel stops. A value of 2 or less stops
                            // it after the first wait.
                            if (tries.incrementAndGet() >= ((Integer) MainReceiver.readSetting("reconnect_tries")).intValue()) {
                                // connecting stays true after giving up, so the outer loop goes on
                                // only if started is still set.
                                mainService.stopTunnel();
                                break;
                            }
                        }
                    }
                    if (!connecting) {
                        break;
                    }
                }
                // userRequestedReconnect is cleared after each inner-loop pass, whether setup
                // succeeded or not.
                MainService.userRequestedReconnect = false;
            } while (MainService.started);
        } catch (Exception e) {
            e.printStackTrace();
            // A SecurityException ends the run with only its trace, leaving the notification and
            // log untouched.
            if (e instanceof SecurityException) {
                e.printStackTrace();
                return;
            }
            // Any other failure changes the notification and broadcasts the error under the err
            // extra, not msg.
            mainService.updateNotification(1, "Removed from foreground.");
            mainService.sendBroadcast(new Intent("log").putExtra("err", "<font color='red'>Tunnel failed to Connect.</font><br>" + e.getMessage()));
        }
    }
}
