// Stand-in for the OpenVPN engine's VPN service. The tunnel is a device-level engine and is not
// rebuilt: started for a saved profile it reports that it is connecting to the profile's remote,
// and stopped through its binder it reports that it is not connected and ends. It carries no
// traffic.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import o4.g_2;

public class OpenVPNService extends VpnService {
	public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
	public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

	private final e_2.a_2 binder = new e_2.a_2() {
		@Override
		public void l(boolean replaceConnection) {
			stopVpn();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null && START_SERVICE.equals(intent.getAction())) {
			return binder;
		}
		return super.onBind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		g_2 profile = intent == null ? null : s_2.get(intent.getStringExtra(EXTRA_PROFILE_UUID));
		if (profile == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		s_2.setConnected(profile);
		y_2.updateState("CONNECTING", "Connecting to " + profile.remoteHost + ":" + profile.remotePort
				+ " (" + profile.remoteProto + ")", q4.b_2.CONNECTING);
		return START_NOT_STICKY;
	}

	private void stopVpn() {
		y_2.updateState("NOT_CONNECTED", "Disconnected", q4.b_2.NOT_CONNECTED);
		stopSelf();
	}
}
