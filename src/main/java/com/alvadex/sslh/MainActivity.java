/*
 * Shows the service's log and a single toggle button, and starts or stops the VPN service. A click
 * reads the stored start flag. When it is set, the click sends MainService a stop intent;
 * otherwise it asks for VPN consent and stores the flag, and onActivityResult starts the service
 * once consent is given. A MainReceiver registered for the log, restart, refresh and test actions
 * lives from onCreate to onDestroy, and log changes the views on the UI thread.
 */
package com.alvadex.sslh;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;

import permissions.PermissionRequester;

// the screen: the service's log and the Start/Stop control
public class MainActivity extends Activity {
	public TextView logView;
	public Button toggle;
	public MainReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// The theme must be set before super.onCreate and setContentView inflate the views; a
			// failed read leaves the default theme.
			setTheme((Integer) MainReceiver.readSetting("theme"));
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		logView = findViewById(R.id.log);
		toggle = findViewById(R.id.toggle);
		toggle.setOnClickListener(view -> {
			try {
				// A stored true means the service was started, so the click asks it to stop with
				// start set to false.
				if ((Boolean) MainReceiver.accessSetting("start", null))
					startService(new Intent(this, MainService.class).putExtra("start", false));
				else {
					startVpn();
					// The flag is stored right after startVpn, before consent is answered, so
					// log(null, 3) below already shows the stop label while the dialog is open.
					MainReceiver.accessSetting("start", true);
				}
				// Refreshes the button label from the flag as it now stands.
				log(null, 3);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		});

		// the service's broadcasts, while the screen lives
		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"log", "restart", "refresh", "test"})
			filter.addAction(action);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the receiver is registered as not exported, so only the app's own
			// broadcasts reach it, and notification permission is requested.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			PermissionRequester.requestAppPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		} else
			registerReceiver(receiver, filter);
		log(null, 3);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// ask for the vpn permission, then start the service
	public void startVpn() {
		// prepare returns null once consent exists, and then the result path runs at once with
		// request code 0.
		Intent vpnIntent = VpnService.prepare(this);
		if (vpnIntent != null)
			startActivityForResult(vpnIntent, 0);
		else
			onActivityResult(0, RESULT_OK, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0 with RESULT_OK starts the service; a refused dialog does nothing.
		if (requestCode != 0 || resultCode != RESULT_OK) return;
		Intent serviceIntent = new Intent(this, MainService.class).putExtra("start", true);
		// From API 26 the service is started as a foreground service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startForegroundService(serviceIntent);
		else
			startService(serviceIntent);
	}

	// msg is appended to the log as html; with no msg, -1 shows connected and 3 shows the stored start flag
	public void log(final String msg, final int type) {
		// Callers may be on other threads, so every view change is posted to the UI thread.
		runOnUiThread(() -> {
			if (msg != null)
				logView.append(Html.fromHtml(msg + "<br>"));
			else if (type == -1)
				toggle.setText(R.string.connected);
			else if (type == 3)
				try {
					toggle.setText((Boolean) MainReceiver.accessSetting("start", null) ? R.string.stop : R.string.start);
				} catch (JSONException exception) {
					exception.printStackTrace();
				}
		});
	}
}
