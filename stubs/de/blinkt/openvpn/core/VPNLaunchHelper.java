// Stand-in for the OpenVPN engine's VPN launcher: starts OpenVPNService for a saved profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
	/**
	 * Reason and replace are ignored here, while the engine's launcher passes them to the service.
	 */
	public static void startOpenVpn(VpnProfile profile, Context context, String reason, boolean replace) {
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid);
		context.startService(intent);
	}
}
