/*
 * Drives an OpenVPN connection from JS. start parses an .ovpn config string into a VpnProfile,
 * saves it, requests Android VPN permission when needed and then launches it; stop asks the bound
 * service to end the connection. load registers this plugin as a VpnStatus listener and binds
 * OpenVPNService, and the binder stored by the connection callbacks is what stop uses. The profile
 * built in start is kept in a field and read by startVpnInternal, so a successful start must come
 * before either launch path can succeed.
 */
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

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;

/**
 * Exposed as "OpenVpn". It listens for state and byte-count updates from VpnStatus and forwards
 * them to JS as onStateChange and onByteCount events.
 */
@CapacitorPlugin(name = "OpenVpn")
public class OpenVpnPlugin extends Plugin
		implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

	/**
	 * Set when the service binds and cleared when it disconnects. While it is null, stop resolves
	 * without doing anything.
	 */
	private IOpenVPNServiceInternal mService;
	/**
	 * Written by start only after a successful parse, and read by startVpnInternal. Each later
	 * successful start replaces it.
	 */
	private VpnProfile currentProfile;
	private PluginCall startCall;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IOpenVPNServiceInternal.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	public void load() {
		super.load();
		VpnStatus.addStateListener(this);
		VpnStatus.addByteCountListener(this);
		Intent intent = new Intent(getContext(), OpenVPNService.class);
		intent.setAction(OpenVPNService.START_SERVICE);
		// BIND_AUTO_CREATE creates the service if needed, but the binding completes
		// asynchronously, so mService can still be null right after load returns.
		getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void handleOnDestroy() {
		super.handleOnDestroy();
		VpnStatus.removeStateListener(this);
		VpnStatus.removeByteCountListener(this);
		if (mConnection != null) {
			try {
				// Exceptions from unbinding are dropped so that destroy handling always finishes.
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
		// title becomes the saved profile's name and defaults to "Example VPN" when absent.
		String title = call.getString("title", "Example VPN");

		if (ovpnString == null || ovpnString.isEmpty()) {
			call.reject("ovpnString is required");
			return;
		}

		try {
			// Turn on the "ovpn3" preference before the profile is parsed
			Preferences.getDefaultSharedPreferences(getContext()).edit().putBoolean("ovpn3", true).apply();

			ConfigParser cp = new ConfigParser();
			cp.parseConfig(new StringReader(ovpnString));
			VpnProfile vp = cp.convertProfile();
			vp.mName = title;

			// Apply username/password if provided
			if (username != null && !username.isEmpty()) {
				vp.mUsername = username;
				// A password is applied only together with a non-empty username, and a null
				// password is stored as an empty string.
				vp.mPassword = (password != null) ? password : "";
			}

			// Save profile
			ProfileManager.saveProfile(getContext(), vp);
			currentProfile = vp;

			this.startCall = call;
			// VpnService.prepare returns an Intent when the user must still approve this app as a
			// VPN, and null when approval already exists.
			Intent intent = VpnService.prepare(getContext());
			if (intent != null) {
				// Need permission
				startActivityForResult(call, intent, "vpnPermissionResult");
			} else {
				// Permission granted
				startVpnInternal(call);
			}
		} catch (IOException | ConfigParser.ConfigParseError e) {
			// A parse failure rejects the call. currentProfile keeps whatever an earlier
			// successful start stored, but the preference edit above has already been applied.
			call.reject("Failed to parse config: " + e.getMessage(), e);
		}
	}

	@PluginMethod
	public void stop(PluginCall call) {
		if (mService != null) {
			try {
				mService.stopVPN(false);
				// The saved profile is marked disconnected only after stopVPN returns. A
				// RemoteException skips that step and rejects.
				ProfileManager.setConntectedVpnProfileDisconnected(getContext());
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
		// Any result other than RESULT_OK, including the user backing out of the dialog, rejects
		// the call.
		if (result.getResultCode() == Activity.RESULT_OK) {
			startVpnInternal(call);
		} else {
			call.reject("VPN Permission denied");
		}
	}

	private void startVpnInternal(PluginCall call) {
		// The reject branch covers the case where no start has yet parsed a config into
		// currentProfile.
		if (currentProfile != null) {
			VPNLaunchHelper.startOpenVpn(currentProfile, getContext(), "Started from App", false);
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
			ConnectionStatus level, Intent intent) {
		JSObject ret = new JSObject();
		ret.put("state", state);
		ret.put("message", logmessage);
		// level is sent as its toString text, so JS receives a string rather than a number.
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
		// All four counters are forwarded unchanged as longs under matching keys.
		ret.put("in", in);
		ret.put("out", out);
		ret.put("diffIn", diffIn);
		ret.put("diffOut", diffOut);
		notifyListeners("onByteCount", ret);
	}
}
