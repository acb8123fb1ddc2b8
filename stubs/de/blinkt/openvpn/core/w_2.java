// Stand-in for the OpenVPN engine's VPN launcher (minified name kept): starts OpenVPNService for a
// saved profile.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import o4.g_2;

public class w_2 {
	public static void b(g_2 profile, Context context, String reason, boolean replace) {
		Intent intent = new Intent(context, OpenVPNService.class);
		intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.uuid);
		context.startService(intent);
	}
}
