/*
 * Runs an Android VPN service that carries traffic over an SSH connection reached through an HTTP
 * proxy, reading endpoints and credentials from MainReceiver settings and decoding the ones marked
 * hidden. onStartCommand starts TunnelStarter on a thread and an optional reconnect timer.
 * connectSsh builds an SshConnection, authenticates once and opens a local forward on a free port,
 * while createProxiedSocket supplies protected sockets. Failures reported through onError drive a
 * retry loop with growing delays, which stops the tunnel and broadcasts "restart" when tries run
 * out. Static flags such as started, connected and reconnecting are the state shared between these
 * paths and other threads, and progress goes out as "log" broadcasts and one foreground
 * notification.
 */
package com.alvadex.sslh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import app.tunnel.ProcessKiller;
import app.tunnel.ServiceAction;
import app.tunnel.TunnelSocketFactory;
import app.tunnel.TunnelStarter;

import com.trilead.ssh2.KnownHosts;

import forward.Forwarder;

import io.IoUtils;

import proxy.ConnectionListener;
import proxy.ProxyProvider;
import proxy.SessionListener;
import proxy.SshConnection;

import storage.DbUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

// vpn service running the ssh tunnel
public class MainService extends VpnService implements ProxyProvider,ConnectionListener,SessionListener {
	/**
	 * File descriptor of the VPN interface; stopVpn closes it and sets it to null, so a second
	 * stop skips it.
	 */
	public volatile ParcelFileDescriptor tunnelInterface;
	public volatile PendingIntent contentIntent;
	/**
	 * Current SSH session; connectSsh replaces it and closeConnections closes and clears it, so
	 * readers must allow for null between reconnect attempts.
	 */
	public volatile SshConnection sshConnection;
	public volatile Forwarder forwarder = null;
	/**
	 * Cancelled before a new one is scheduled in onStartCommand and again in stopVpn, so at most
	 * one such timer per instance stays live.
	 */
	public volatile Timer reconnectTimer;

	/**
	 * Static, so these flags are shared with other classes and threads; volatile makes each write
	 * visible across threads without locking.
	 */
	public static volatile boolean destroyed;
	public static volatile boolean started;
	public static volatile boolean connected;
	public static volatile boolean reconnecting;
	public static volatile boolean userRequestedReconnect;
	/**
	 * Every writer in this class sets it only when it is null, so the first failure reason
	 * recorded wins over later ones.
	 */
	public static volatile String lastError;

	// service wake lock
	public final PowerManager.WakeLock wakeLock =
	((PowerManager)
		MainReceiver.getContextRef()
					  .get().getSystemService(Context.POWER_SERVICE))
		.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK,
			MainReceiver.getContextRef().get()
				.getApplicationInfo()
				.loadLabel(MainReceiver.getContextRef().get()
							   .getPackageManager())
				.toString());


	// open a protected socket to the host through the configured http_addr/http_port
	public Socket createProxiedSocket(final String hostName, final int hostPort, final int connectTimeout) throws IOException {

		// Any failure, including a proxy setting that makes parseInt or the array index throw,
		// leaves through the catch as an IOException with the original as cause.
		try {
			// get proxy
			final String httpPort = (String) MainReceiver.readSetting("http_port");  //port
			final String httpAddr = (String) MainReceiver.readSetting("http_addr");  // address
			// When show_http is false and the address is non-empty, the stored text is
			// Base64-decoded and passed through MainReceiver.aesCrypt with 'd'; an empty address
			// is used as is.
			String host = !(Boolean) MainReceiver.readSetting("show_http") && !httpAddr.equals("") ? new String(MainReceiver.aesCrypt(Base64.decode(httpAddr.getBytes(), Base64.NO_WRAP), 'd')) : httpAddr;
			// && binds tighter than ||, so the port is decoded when show_ports is false, or when
			// show_http is false and the port is non-empty. With show_ports and show_http both
			// true the stored text is used unchanged; with show_ports false even an empty port
			// goes through decoding.
			String port = !(Boolean) MainReceiver.readSetting("show_ports") || !(Boolean) MainReceiver.readSetting("show_http") && !httpPort.equals("") ? new String(MainReceiver.aesCrypt(Base64.decode(httpPort.getBytes(), Base64.NO_WRAP), 'd')) : httpPort;
			host = host + ":" + port;

			final String[] deviceProxy = host.split(":");
			// The socket reaches hostName:hostPort by way of the proxy, with connectTimeout in
			// milliseconds.
			Socket socket = new TunnelSocketFactory(deviceProxy[0], Integer.parseInt(deviceProxy[1])).openSocket(hostName, hostPort, connectTimeout);

			// VpnService.protect keeps this socket's traffic out of the VPN interface, so the
			// tunnel's own carrier connection is not routed back into the tunnel; when protect
			// fails the socket is closed and the method falls through to return null.
			if (protect(socket)) return socket;
			socket.close();

		} catch (Exception exception) {
			// IOExceptions are logged to the UI only while a network is up; both branches rethrow
			// wrapped in a new IOException.
			if (exception instanceof IOException) {
				if (isNetworkAvailable())
					sendBroadcast(new Intent("log").putExtra("msg", exception.getMessage()));
				throw new IOException(exception);
			}
			exception.printStackTrace();
			throw new IOException(exception);
		}
		// Reached only when protect returned false; the caller gets null rather than an exception
		// in that case.
		return null;
	}

	// connect to remote ssh server
	public boolean connectSsh()
	{
		// Counts authentication attempts; it is set only after a successful connect and read by
		// the loop below.
		int i;
		// Three phases follow, each with its own catch: connect, authenticate, then open the local
		// forward. Any phase failing returns false and sets lastError if none was stored; nothing
		// runs when the service is not started or already destroyed.
		try {

			// check started
			if (!started || destroyed) return false;

			// request hostName
			final String remoteAddr = (String) MainReceiver.readSetting("remote_addr");  // address
			final String remotePort = (String) MainReceiver.readSetting("remote_port");  // port

			// Same decoding rule as the proxy settings, driven by show_remote: the address is
			// decoded when show_remote is false and it is non-empty, the port when show_ports is
			// false or when show_remote is false and the port is non-empty.
			String host = !(Boolean) MainReceiver.readSetting("show_remote") && !remoteAddr.equals("") ? new String(MainReceiver.aesCrypt(Base64.decode(remoteAddr.getBytes(), Base64.NO_WRAP), 'd')) : remoteAddr;
			String port = !(Boolean) MainReceiver.readSetting("show_ports") || !(Boolean) MainReceiver.readSetting("show_remote") && !remotePort.equals("") ? new String(MainReceiver.aesCrypt(Base64.decode(remotePort.getBytes(), Base64.NO_WRAP), 'd')) : remotePort;
			host= host + ":" + port;

			final String[] deviceHost = host.split(":");
			// A new connection object replaces any previous one; onError calls closeConnections
			// before each retry so the old session is closed first.
			sshConnection = new SshConnection(deviceHost[0], Integer.parseInt(deviceHost[1]));

			// The listener is set under the connection's own monitor, the same lock used when
			// authenticated is read below.
			synchronized (sshConnection) {

				sshConnection.listener = this;
			}
			sshConnection.attach(this);
			final boolean compression = (Boolean) MainReceiver.readSetting("ssh_compression");

			// Progress messages are skipped while reconnecting so a retry loop does not repeat
			// them in the log.
			if (compression &&
					!reconnecting) sendBroadcast(new Intent("log").putExtra("msg", "Setting up SSH compression..."));
			sshConnection.setCompression(compression);
			if (!reconnecting) {
				final Intent intent=new Intent("log").putExtra("msg","Connecting SSH...");
				sendBroadcast(intent); updateNotification(2, Html.fromHtml(intent.getStringExtra("msg")).toString());
				}
			// The timeout settings are stored in seconds and converted to milliseconds here, e.g.
			// 10 becomes 10000.
			sshConnection.connect(this,
				(Integer) (MainReceiver.readSetting("connect_timeout")) * 1000,
				(Integer) (MainReceiver.readSetting("kex_timeout")) * 1000);
			connected = true;

			i = 0;

		} catch (Exception exception) {
			exception.printStackTrace();
			// Connect failures are logged only when a network is available; the first stored
			// reason is kept.
			if (lastError == null)lastError = "cannot connect to the host";

			if (isNetworkAvailable())
				sendBroadcast(new Intent("log").putExtra("msg", exception.getMessage() + "<br>" + exception.getCause()));
			return false;
		}
		try {
			// try to authenticate once
			while (connected) {
				boolean authenticated;
				synchronized (sshConnection) {
					authenticated = sshConnection.authenticated;
				}
				if (authenticated || i++ >= 1) break;
				if (!reconnecting) {
						final Intent intent = new Intent("log").putExtra("msg", "Authenticating SSH...");
						sendBroadcast(intent);
						updateNotification(2, Html.fromHtml(intent.getStringExtra("msg")).toString());
					}
				// authenticate logs and swallows its own errors, so success is judged only by the
				// authenticated flag read at the top of the next pass.
				authenticate();
				try{
					// Latency is timed around one ping with nanoTime and converted to whole
					// milliseconds; a ping failure is logged but does not end the attempt.
					long pingStart=System.nanoTime();
					sshConnection.ping();
					long ping = TimeUnit.MILLISECONDS.convert(System.nanoTime() - pingStart, TimeUnit.NANOSECONDS);  
					if (!reconnecting) sendBroadcast(new Intent("log").putExtra("msg",   "ping latency: "+ping + " ms"));  
				} catch (Exception exception){
					sendBroadcast(new Intent("log").putExtra("msg",  exception.getMessage()));

				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			if (lastError == null) lastError = "incorrect username or password";
			sendBroadcast(new Intent("log").putExtra("msg", "Problem in SSH connection thread during authentication " + lastError));
			return false;
		}
		try{
			// authenticated is read again under the same lock, since it may have changed after the
			// loop.
			boolean authenticated;
			synchronized (sshConnection) {
				authenticated = sshConnection.authenticated;
			}
			// The forward is opened only if the service is still started; a stop during
			// authentication ends with false.
			if (authenticated && started) {
				if (!reconnecting)
					sendBroadcast(new Intent("log").putExtra("msg", "<font color='blue'>Authenticated." + "</font>"));
				return startLocalForward();
			}
		}catch (Exception exception) {
			sendBroadcast(new Intent("log").putExtra("msg", "Problem in SSH connection thread during enabling port " + exception.getCause()));
			if (lastError == null)  lastError = "cannot connect to the host";
			return false;
		}
		// Reached when authentication never succeeded or the service stopped meanwhile; both are
		// reported as an authentication failure unless an earlier reason was stored.
		if (lastError == null)  lastError = "incorrect user name or password";
		final Intent intent= new Intent("log").putExtra("msg", "Cannot Authenticate " + lastError) ;
		sendBroadcast(intent);
		updateNotification(2, Html.fromHtml(intent.getStringExtra("msg")).toString());
		return false;
}
	// disconnect ssh & socket connections
	public final void closeConnections() {

		// Cleared first, so the authentication loop in connectSsh and the retry check in onError
		// see the connection as gone before the objects are torn down.
		connected=false;
		
		// The forwarder's channel is closed before the SSH session it runs over; both fields
		// become null, so a second call does nothing.
		if (forwarder != null) {

			try {
				forwarder.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			forwarder = null;
		}
		
		if (sshConnection != null) {

			sshConnection.close();
			sshConnection = null;
		}
	}

	// stop vpn
	public final void stopVpn() {
		try {
			// Cancelling the timer first keeps it from firing onError after the tunnel is gone.
			if (reconnectTimer != null) reconnectTimer.cancel();
			if (tunnelInterface != null)
			{
				tunnelInterface.close();
				tunnelInterface = null;
			}
			// Status 1 cancels the notification, calls stopSelf and leaves the foreground.
			updateNotification(1, "Removed from foreground.");
			sendBroadcast(new Intent("log").putExtra("err", "<font color='red'>Disconnected." +  "</font>"));
			new ProcessKiller(this).start();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so it runs even when one of the steps above threw.
		stopSelf();
	}

	/**
	 * Decides whether to accept the server's host key: true only when the key did not change from
	 * the one stored for "[host]:port" and the configured host and port, after decoding, equal
	 * expectedHost and expectedPort. When not reconnecting it also opens a separate proxied
	 * connection just to swap identification lines and log the key fingerprint with both version
	 * strings.
	 */
	public boolean verifyHostKey(
		final String expectedHost,
		final int expectedPort,
		final String keyType,
		final byte[] serverHostKey ) {

		// With these empty defaults, a failure before the settings are read makes the final
		// comparison false.
		String host = "";String port = "";
		boolean keyKnown = false;
		try {
			host = (String) MainReceiver.readSetting("remote_addr"); // ip or address
			port = (String) MainReceiver.readSetting("remote_port"); //port

			// Decoding here depends only on the show flags: the host when show_remote is false,
			// the port when show_ports or show_remote is false.
			if (!(Boolean) MainReceiver.readSetting("show_remote"))
				host = new String(MainReceiver.aesCrypt(Base64.decode(
					host.getBytes(), Base64.NO_WRAP), 'd'));
			if (!(Boolean) MainReceiver.readSetting("show_ports") || !(Boolean) MainReceiver.readSetting("show_remote"))
				port = new String(MainReceiver.aesCrypt(Base64.decode(
					port.getBytes(), Base64.NO_WRAP), 'd'));

			// the first key that a host and port show is kept in known_hosts; a later other key is refused
			File knownHostsFile = new File(getFilesDir(), "known_hosts");
			// Entries use the bracketed form, e.g. host h on port 2222 gives "[h]:2222".
			String[] hostNames = {"[" + expectedHost + "]:" + expectedPort};
			// A missing file means an empty database, so the first key a host shows is reported as
			// new.
			int check = (knownHostsFile.exists() ? new KnownHosts(knownHostsFile) : new KnownHosts()).verifyHostkey(hostNames[0], keyType, serverHostKey);
			// Only a new key is written; a changed key leaves the file untouched and makes
			// keyKnown false, while a matching or newly added key counts as known.
			if (check == KnownHosts.HOSTKEY_IS_NEW) KnownHosts.addHostkeyToFile(knownHostsFile, hostNames, keyType, serverHostKey);
			keyKnown = check != KnownHosts.HOSTKEY_HAS_CHANGED;

			// create socket
			if (!reconnecting) {
				// This socket is separate from the SSH session and is closed after the exchange;
				// it serves only to gather details for the log.
				Socket sock = createProxiedSocket(host, Integer.parseInt(port), (Integer) MainReceiver.readSetting("connect_timeout") * 1000);
				InputStream inputStream = sock.getInputStream();
				OutputStream outputStream = sock.getOutputStream();
				String identification = "SSH-2.0-TrileadSSH2Java_213";
					// The identification line ends with CR LF and is sent in ISO-8859-1, with the
					// platform default as fallback if that charset is missing.
					try { outputStream.write((identification + "\r\n").getBytes("ISO-8859-1"));  } catch (UnsupportedEncodingException e) { outputStream.write((identification + "\r\n").getBytes());}
					outputStream.flush();
					byte[] lineBuffer = new byte[2048];
					String line;
					// Each read is treated as one line; reading repeats until a chunk begins with
					// "SSH-".
					while (true) {
						int receivedBytes = IoUtils.read(inputStream, lineBuffer);
						try { line = new String(lineBuffer, 0, receivedBytes,
								"ISO-8859-1"); } catch (UnsupportedEncodingException e) { line = new String(lineBuffer, 0, receivedBytes);}
						if (line.startsWith("SSH-")) break;
					}
					if (!line.startsWith("SSH-"))
						throw new IOException(
								"Malformed server identification string. There was no line "
										+ "starting with 'SSH-' amongst the first 50 lines.");
					String version = "";
					// Both the 1.99 and 2.0 prefixes count as SSH-2; any other prefix throws into
					// the catch, leaving the host key result computed above.
					if (line.startsWith("SSH-1.99-")) version = line.substring(9);
					else if (line.startsWith("SSH-2.0-"))  version = line.substring(8);
					else throw new IOException(
							"Server uses incompatible protocol, it is not SSH-2 compatible.");
				final Intent intent=new Intent("log");
				final String fingerprint = DbUtils.fingerprint(keyType, serverHostKey);
				byte[] serverBytes;
				try { serverBytes = line.getBytes("ISO-8859-1"); } catch (UnsupportedEncodingException e) { serverBytes = line.getBytes(); }
				byte[] clientBytes;
				try { clientBytes = identification.getBytes("ISO-8859-1"); } catch (UnsupportedEncodingException e) { clientBytes = identification.getBytes(); }
				// Fingerprint, key algorithm and both identification strings are joined with HTML
				// line breaks for the log view.
				sendBroadcast(intent.putExtra("msg", "HexFingerprint:<br>" + fingerprint
					+ "<br>ServerHostKeyAlgorithm:<br>" + keyType
					+ "<br>Server: " + new String(serverBytes)
					+ "<br>Client: " + new String(clientBytes)));
				sock.close();

			}

		} catch (Exception exception) {
			// Errors are printed, not rethrown; the return value then rests on what keyKnown, host
			// and port held when the failure came.
			exception.printStackTrace();
		}
		// Exact string comparison: a stored "22" matches expectedPort 22, but "022" does not.
		return keyKnown && host.equals(expectedHost) && port.equals(String.valueOf(expectedPort));
	}

	// check whether port is free for tcp and udp
	public static boolean isPortFree(int port) {
		// Free means both a TCP and a UDP bind succeed on the port; both sockets are closed in
		// finally, so the port is released again before the caller uses it.
		ServerSocket tcpServerSocket = null;
		DatagramSocket udpServerSocket = null;
		try {
			tcpServerSocket = new ServerSocket(port);
			tcpServerSocket.setReuseAddress(true);
			udpServerSocket = new DatagramSocket(port);
			udpServerSocket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (udpServerSocket != null) udpServerSocket.close();
			if (tcpServerSocket != null)
				try {
					tcpServerSocket.close();
				} catch (IOException ignored) {
				}
		}
	}

	// get device ip
	public static String getLocalIpAddress() {
		// Returns the first non-loopback address whose text has no ':', which skips IPv6 forms;
		// returns "" when none is found or enumeration throws.
		try {
			// Represents a network interface made up of a name, and a list of IP addresses assigned to this interface.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
				// class that represents an Internet Protocol (IP) address.
				for (InetAddress inetAddress : Collections.list(intf.getInetAddresses()))
					if (!inetAddress.isLoopbackAddress()) {
						// the textual representation of this IP address; addresses containing ':' are IPv6
						String hostAddress = inetAddress.getHostAddress();
						if ((null != hostAddress) && (0 > hostAddress.indexOf(':')))
							return hostAddress;
					}
		} catch (Exception ignored) {
		}
		return "";
	}

	// get an established address's prefix's length
	public static int getSubnetPrefixLength(String establishedAddress) {
		// Maps each candidate from findFreePrivateAddress to a prefix length: 8, 12, 16 and 24 in
		// list order; any other address gives 0.
		if (0 == establishedAddress.compareTo("10.0.0.1"))
			return 8;
		else if (0 == establishedAddress.compareTo("172.16.0.1"))
			return 12;
		else if (0 == establishedAddress.compareTo("192.168.0.1"))
			return 16;
		else if (0 == establishedAddress.compareTo("169.254.1.1"))
			return 24;
		else
			return 0;
	}

	// check if an active network is available to use activeNetworkInfo
	public static boolean isNetworkAvailable() {

		// Uses the context held by MainReceiver, so it works from static code but needs that
		// reference to be set.
		final NetworkInfo activeNetworkInfo = ((ConnectivityManager)
			MainReceiver.getContextRef().get().
				getSystemService(
					Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		if (activeNetworkInfo != null)
			return activeNetworkInfo.isConnectedOrConnecting();

		// Besides answering, it records "no network available" as the failure reason when none was
		// stored; a connecting network counts as available.
		if (lastError == null)
			lastError = "no network available";

		return false;
	}

	/**
	 * Suffix comes from the last digit, with 11 to 19 forced to "th": 1 gives "1st try", 12 gives
	 * "12th try", 22 gives "22nd try", 113 gives "113th try".
	 */
	public static String ordinalTry(final int number) {
		final String[] ordinal = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
		return (number % 100 > 10 && number % 100 < 20) ? number + "th try" : number + ordinal[number % 10] + " try";
	}

	// find a private address not used by any local interface
	public static String findFreePrivateAddress() {
		// Candidates are kept in this order; the first one left after removal is returned.
		List<String> freeAddresses = new ArrayList<>();
		freeAddresses.add("10.0.0.1");
		freeAddresses.add("172.16.0.1");
		freeAddresses.add("192.168.0.1");
		freeAddresses.add("169.254.1.1");

		try {
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
					String hostAddress = inetAddress.getHostAddress();
					if (inetAddress instanceof Inet4Address && null != hostAddress)
						if (hostAddress.startsWith("10.")) {
							freeAddresses.remove("10.0.0.1");
						} else if (hostAddress.length() >= 6 && hostAddress.substring(0, 6).compareTo("172.16") >= 0
							&& hostAddress.substring(0, 6).compareTo("172.31") <= 0) {
							freeAddresses.remove("172.16.0.1");
						} else if (hostAddress.startsWith("192.168")) {
							freeAddresses.remove("192.168.0.1");
						}
				}
			if (freeAddresses.size() > 0)
				return freeAddresses.get(0);

		} catch (SocketException ignored) {
		}
		return null;
	}

	/**
	 * Handles errors reported for the SSH session and the timer's synthetic error. It acts only
	 * when a user or timer reconnect is in effect and the service is not destroyed, or a reconnect
	 * is already underway; otherwise the error is ignored.
	 */
	@Override
	public void onError(final Throwable error) {
		// Network state is sampled once and reused for the whole retry loop, including the choice
		// of maxTries.
		boolean networkAvailable = isNetworkAvailable();
		try {
			if (
			(userRequestedReconnect && !destroyed
				 ||
			reconnecting)) {

				// An error without a message only marks the connection as down, with no retry.
				if (error.getMessage() == null) connected = false; else {

					// Connect problems and user-requested closes are logged, or shown as waiting
					// for network when offline, and never start a retry.
					if (error.getMessage().contains("There was a problem during connect") && !networkAvailable)
						updateNotification(2, "waiting for network...");
					else if (error.getMessage().contains("There was a problem during connect")) {
						sendBroadcast(new Intent("log").putExtra("msg", error.getMessage()));
					}
					else if (error.getMessage().contains("Closed due to user request")){
							sendBroadcast(new Intent("log").putExtra("msg", error.getMessage()));
					}
					else if (error.getMessage().contains("The connect timeout expired")) connected = false;
					else {
						// Any other message, including the timer's, is logged and may start the
						// retry loop.
						sendBroadcast(new Intent("log").putExtra("msg", error.getMessage()));
						// Retries need auto_reconnect and a connection still marked up;
						// closeConnections in the first pass clears connected, but the loop runs
						// on its own counter.
						if ((Boolean) MainReceiver.readSetting("auto_reconnect") &&  connected ) {
							reconnecting = true;

							// With no network the loop is effectively unbounded and ends only when
							// connectSsh succeeds or started turns false.
							int maxTries = (networkAvailable) ? (Integer) MainReceiver.readSetting("reconnect_tries") : Integer.MAX_VALUE;

							for (int attempt = 1; attempt <= maxTries && started; attempt++) {
								if (networkAvailable) {
									String status = "Reconnecting... " + ordinalTry(attempt);
									sendBroadcast(new Intent("log").putExtra("msg", status));
									updateNotification(2, status);
								}
								// Each attempt closes the previous session, then rebuilds it from
								// settings through connectSsh.
								closeConnections();
								if (connectSsh()) {
									final Intent intent = new Intent("log").putExtra("msg", "<font color='green'>Reconnected.</font>");
									sendBroadcast(intent);
									updateNotification(2, Html.fromHtml(intent.getStringExtra("msg")).toString());
									// reconnecting stays true after a successful reconnect;
									// stopTunnel is where it is cleared.
									return;
								}
								// Waits grow linearly: 2 s after the first failure, 4 s after the
								// second, 6 s after the third.
								TimeUnit.SECONDS.sleep(2L * attempt);
								// After the last allowed try with a network present, the tunnel
								// stops and a "restart" broadcast follows; e.g. reconnect_tries 3
								// gives three connects and 12 s of waiting first.
								if (maxTries == attempt && networkAvailable) {
									stopTunnel();
									sendBroadcast(new Intent("log")
										.putExtra("msg", "<font color='red'>Disconnected. Failed to reconnect. " +
											"<br> Restarting VPN...</font>"));
									sendBroadcast(new Intent("restart"));
									return;
								}
							}
						}
						// Reached when retries are off, or when the loop ended because started
						// turned false.
						connected = false;
					}
				}
			} } catch (Exception e) {
					e.printStackTrace();
			}
	}
	// handle ssh authentication
	public final void authenticate() {
		// Credentials are decoded when show_remote is false, and password authentication is tried
		// only if the server lists that method for the user. The outcome is not returned; callers
		// read sshConnection.authenticated. Errors are logged and swallowed.
		try {

			String username = (String) MainReceiver.readSetting("remote_username");  //user name
			// The password is the first element of the stored JSON array.
			String password = MainReceiver.readJsonArray("remote_password").getString(0); //password

			if (!(Boolean) MainReceiver.readSetting("show_remote")) {
				username = new String(MainReceiver.aesCrypt(Base64.decode(
					username.getBytes(),
					Base64.NO_WRAP), 'd'));
				password = new String(MainReceiver.aesCrypt(Base64.decode(
					password.getBytes(), Base64.NO_WRAP), 'd'));
			}

			if (sshConnection.isAuthMethodAvailable(username, "password"))
					if (sshConnection.authenticatePassword(username, password)) {
						// Sent only after a successful attempt and outside reconnects.
						if (!reconnecting)
							sendBroadcast(new Intent("log").putExtra("msg", "Authenticating with Password..."));
					}

		} catch (IllegalStateException exception) {
			sendBroadcast(new Intent("log").putExtra("msg", "Connection went away while we were trying to authenticate " + exception.getCause()));

		} catch (Exception exception) {
			sendBroadcast(new Intent("log").putExtra("msg", "Problem during handleAuthentication() " + exception.getCause()));
		}
	}
	/**
	 * Opens the local forward on the configured gateway port or a free replacement, and saves the
	 * chosen port back to settings so other readers use the same one.
	 */
	public boolean startLocalForward() {
		try {
			//local port configuration
			final int firstPort = 7000;
			//forwardRequest & if port free
			String port = (String) MainReceiver.readSetting("tcp_&_udp_gateway_port");
			// When the configured port is busy, every port from 7000 to 7900 is probed; the loop
			// never breaks, so the highest free one wins, e.g. with only 7003 and 7010 free, 7010
			// is used. If none is free the busy port is kept.
			if (!isPortFree(Integer.parseInt(port))) {
				for (int i = firstPort; i <= (firstPort + 900); i++)
				{
					if (isPortFree(i))
						port = String.valueOf(i);
				}
			}

			sendBroadcast(new Intent("log").putExtra("msg", "Using available port: " + port));
			MainReceiver.writeSetting("tcp_&_udp_gateway_port", port);
			forwarder = sshConnection.startForward(Integer.parseInt(port),
				(Integer) ( MainReceiver.readSetting("socks_thread_count")));
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			sendBroadcast(new Intent("log").putExtra("msg", "Could not create local port forward " + exception.getMessage()));
			if (lastError == null) lastError = "failed to forward ports";
			return false;
		}
	}

	// stop vpn & ssh connection
	public final void stopTunnel() {
		// stopVpn runs first; started and reconnecting are then cleared, which ends the retry loop
		// in onError at its next check.
		stopVpn();
		sendBroadcast(new Intent("log").putExtra("err", "<font color='red'>Stopped." + "</font>"));
		started = false;
		reconnecting = false;
	}

	// called when the service is bound with bindService()
	@Override
	public IBinder onBind(Intent intent) {
		// Only a bind with the VpnService interface action gets the system binder; any other bind
		// gets null.
		String action = null;
		if (intent != null)
			action = intent.getAction();

		if (VpnService.SERVICE_INTERFACE.equals(action))
			return super.onBind(intent);

		return null;
	}
	// service created
	@Override
	public void onCreate() {

		// The PendingIntent opens MainActivity single-top, with FLAG_IMMUTABLE added on Android M
		// and later; status 0 then puts the service in the foreground at creation.
		super.onCreate();
		//contentIntent
		contentIntent = PendingIntent.getActivity(
				MainService.this, 1,new Intent(this, MainActivity.class)
					.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

		// foreground notification
		updateNotification(0, "Tap to manage settings.");

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// destroyed stops connectSsh and onError retries and hides the notification actions.
		destroyed = true;
		if (connected)
			updateNotification(1, "Removed from foreground.");
		// Follow-up work runs on a new thread through ServiceAction with code 0.
		new Thread(new ServiceAction(this, 0)).start();

	}

	@Override
	public void onRevoke() {
		// Revoking VPN permission stops the whole tunnel, not just the interface.
		super.onRevoke();
		stopTunnel();
	}

	// service started
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

	// A null intent, as on a sticky restart, changes nothing; otherwise the "reconnect" extra
	// chooses between a reconnect and a start or stop.
	final PackageManager packageManager = getPackageManager();

		// process intent
		if (intent != null) {

			sendBroadcast(new Intent("log"));
			final boolean reconnect = intent.getBooleanExtra("reconnect", false);

			if (!reconnect) {
				// A missing "start" extra counts as false and stops the VPN; the notification's
				// stop action sends start=false.
				started = intent.getBooleanExtra("start", false);
				if (!started)
					stopVpn();
					else {
						// TunnelStarter runs on a new thread, so onStartCommand does not wait for
						// it.
						new Thread(new TunnelStarter(this,packageManager)).start();  // start vpn (thread)
						try {
							if (reconnectTimer != null) reconnectTimer.cancel();
							// The timer fires after start_time seconds and then every delay_time
							// seconds, each time forcing a reconnect through onError; e.g. 60 and
							// 300 fire at 60 s, 360 s, 660 s.
							if ((Boolean) MainReceiver.readSetting("reconnect_timer_task")) {
								reconnectTimer = new Timer();
								reconnectTimer.scheduleAtFixedRate(new TimerTask() {
									@Override
									public void run() {
										reconnecting = true;
										userRequestedReconnect = true;
										MainService.this.onError(new Throwable("User requested a Timer to reconnect."));
									}
								}, (Integer) MainReceiver.readSetting("start_time") * 1000, (Integer) MainReceiver.readSetting("delay_time") * 1000);
							}
						}catch (Exception exception){ exception.printStackTrace();}
					}

			} else {
				reconnecting = true;
				// ServiceAction code 1 carries out the reconnect on its own thread.
				new Thread(new ServiceAction(this, 1)).start();
			}

		}// KEEP SERVICE RUNNING UNTIL IT IS STOPPED
		// START_STICKY asks the system to recreate the service after it is killed, with a null
		// intent.
		return START_STICKY;
	}

	// update notification
	public final void updateNotification(int status, String notifyBarInfo) {
		// The app label is both channel id and name on Android O and later; older versions use
		// default sound, vibration and lights instead.
		final  String appName=this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
		NotificationManager manager;
		final Notification.Builder builder;
		 manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				 builder = new Notification.Builder(this, appName );
			} else { builder = new Notification.Builder(this);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
				manager.createNotificationChannel(
				new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_HIGH));
			} else {
				builder.setDefaults(Notification.DEFAULT_ALL);
			}

		try {
			// The title shows the current "config" setting; a failure here is only printed and
			// leaves a partly built notification.
			builder.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
				   .setUsesChronometer(true)
				   .setContentTitle(appName + ": " + MainReceiver.accessSetting("config", null))
				   .setContentText(notifyBarInfo)
				   .setOnlyAlertOnce(true)
				   .setContentIntent(contentIntent)
				   .setAutoCancel(false)
				   .setOngoing(true)
				   .setPriority(Notification.PRIORITY_DEFAULT);
		} catch (Exception exception) {
			exception.printStackTrace(); }

		final String[] actions = {"stop", "reconnect"};
				if (!destroyed) {
						// "stop" is always added, "reconnect" only while connected, and neither
						// once destroyed. Each action restarts this service: stop sends
						// start=false, reconnect sends reconnect=true, and request codes 0 and 1
						// keep the two PendingIntents apart.
						for (int i = 0; i < 2; i++)
							if (connected || !TextUtils.equals(actions[i], actions[1]))
							builder.addAction(0, actions[i],  PendingIntent.getService(
								MainService.this, i, new Intent(this, getClass())
									.putExtra((TextUtils.equals(actions[i], "stop")) ? "start" : actions[i],
										(!TextUtils.equals(actions[i], "stop"))),(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
				} final Notification notification = builder.build();
					// All statuses use notification id 1, so each call replaces the last one.
					switch (status) {
								// start foreground
								case 0:
									notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
									if (manager != null) {
										manager.notify(1, notification);

										// startForeground is reached only when the
										// NotificationManager was found.
										startForeground(1, notification);
									}
									break;

								// stop foreground
								case 1:
									if (manager != null) manager.cancel(1);

									// Status 1 both stops the service and drops the notification;
									// stopVpn and onDestroy go through this path.
									stopSelf();
									stopForeground(true);
									break;

								// update
								case 2:
									if (manager != null)  manager.notify(1, notification);
									break;
								default:
									break;
							}
		}

}
