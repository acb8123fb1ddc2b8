package com.evdavo.mobile;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.e_2;
import de.blinkt.openvpn.core.q_2;
import de.blinkt.openvpn.core.s_2;
import de.blinkt.openvpn.core.w_2;
import de.blinkt.openvpn.core.y_2;

import java.io.IOException;
import java.io.StringReader;

import o4.g_2;

/**
 * Exposed as "OpenVpn". It listens for state and byte-count updates from y_2 and forwards them to
 * JS as onStateChange and onByteCount events.
 */
@CapacitorPlugin(name = "OpenVpn")
public class OpenVpnPlugin extends Plugin implements y_2.f_2, y_2.b_2 {

	/**
	 * Set only while the service binding is alive; null before connecting and after a disconnect.
	 */
	private e_2 mService;
	private g_2 currentProfile;
	private PluginCall startCall;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = e_2.a_2.p(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};

	@Override
	public void load() {
		super.load();
		// Listeners are registered on load and removed in handleOnDestroy, so events stop once the
		// plugin is torn down.
		y_2.e(this);
		y_2.a(this);
		Intent intent = new Intent(getContext(), OpenVPNService.class);
		intent.setAction("de.blinkt.openvpn.START_SERVICE");
		getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void handleOnDestroy() {
		super.handleOnDestroy();
		y_2.M(this);
		y_2.J(this);
		if (mConnection != null) {
			try {
				// An unbind that fails, for example after the service has already gone, is
				// swallowed so teardown always completes.
				getContext().unbindService(mConnection);
			} catch (Exception e) {
			}
		}
	}

	@PluginMethod
	public void start(PluginCall call) {
		String ovpnString = call.getString("ovpnString");
		String username = call.getString("username");
		String password = call.getString("password");
		// Falls back to "Example VPN" when no title is given.
		String remoteInfo = call.getString("title", "Example VPN");

		if (ovpnString == null || ovpnString.isEmpty()) {
			call.reject("ovpnString is required");
			return;
		}

		try {
			// Turn on the "ovpn3" preference before the profile is parsed
			q_2.a(getContext()).edit().putBoolean("ovpn3", true).apply();

			de.blinkt.openvpn.core.b_2 cp = new de.blinkt.openvpn.core.b_2();
			cp.l(new StringReader(ovpnString));
			g_2 vp = cp.d();
			vp.i = remoteInfo;

			// Apply username/password if provided
			if (username != null && !username.isEmpty()) {
				vp.G = username;
				// A username without a password gets an empty password, never null.
				vp.F = (password != null) ? password : "";
			}

			// Save profile
			s_2.u(getContext(), vp);
			// Kept in a field because the permission callback has to find the profile after the
			// system dialog returns.
			currentProfile = vp;

			this.startCall = call;
			// prepare returns null once the user has already granted VPN consent. Otherwise the
			// returned intent must be shown first.
			Intent intent = VpnService.prepare(getContext());
			if (intent != null) {
				// Need permission
				startActivityForResult(call, intent, "vpnPermissionResult");
			} else {
				// Permission granted
				startVpnInternal(call);
			}
		} catch (IOException | de.blinkt.openvpn.core.b_2.a_2 e) {
			call.reject("Failed to parse config: " + e.getMessage(), e);
		}
	}

	@PluginMethod
	public void stop(PluginCall call) {
		// With no bound service there is nothing to stop, so the call resolves as a success.
		if (mService != null) {
			try {
				mService.l(false);
				s_2.t(getContext());
				call.resolve();
			} catch (RemoteException e) {
				call.reject("Error stopping VPN", e);
			}
		} else {
			call.resolve();
		}
	}

	@ActivityCallback
	private void vpnPermissionResult(PluginCall call, ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK) {
			startVpnInternal(call);
		} else {
			call.reject("VPN Permission denied");
		}
	}

	/**
	 * Resolves success as soon as the start request is handed off. Whether the connection actually
	 * succeeds is reported later through onStateChange.
	 */
	private void startVpnInternal(PluginCall call) {
		if (currentProfile != null) {
			w_2.b(currentProfile, getContext(), "Started from App", false);
			// Resolve as soon as the start has been requested
			JSObject ret = new JSObject();
			ret.put("success", true);
			call.resolve(ret);
		} else {
			call.reject("No profile ready");
		}
	}

	@Override
	public void updateState(String state, String logmessage, int localizedResId,
			q4.b_2 level, Intent Intent) {
		JSObject ret = new JSObject();
		ret.put("state", state);
		ret.put("message", logmessage);
		ret.put("level", level.toString());
		notifyListeners("onStateChange", ret);
	}

	@Override
	public void setConnectedVPN(String uuid) {
		// null implementation
	}

	@Override
	public void updateByteCount(long in, long out, long diffIn, long diffOut) {
		JSObject ret = new JSObject();
		ret.put("in", in);
		ret.put("out", out);
		ret.put("diffIn", diffIn);
		ret.put("diffOut", diffOut);
		notifyListeners("onByteCount", ret);
	}
}
