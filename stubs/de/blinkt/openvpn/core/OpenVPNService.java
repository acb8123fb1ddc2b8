// Stand-in for the OpenVPN engine's VPN service. The tunnel is a device-level engine and is not
// rebuilt: started for a saved profile it reports that it is connecting to the profile's remote,
// and stopped through its binder it reports that it is not connected and ends. It carries no
// traffic.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {
	public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
	public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.PROFILE_UUID";

	private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
		@Override
		public void stopVPN(boolean replaceConnection) {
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
		// A null intent stops this stub, while the engine's service falls back to the last used
		// profile.
		VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_PROFILE_UUID));
		if (profile == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		ProfileManager.setConnected(profile);
		VpnStatus.updateState("CONNECTING", "Connecting to " + profile.remoteHost + ":" + profile.remotePort
				+ " (" + profile.remoteProto + ")", ConnectionStatus.CONNECTING);
		return START_NOT_STICKY;
	}

	private void stopVpn() {
		VpnStatus.updateState("NOT_CONNECTED", "Disconnected", ConnectionStatus.NOT_CONNECTED);
		stopSelf();
	}
}
