// Stand-in for the OpenVPN engine's profile manager: it keeps the saved profiles for the service,
// in this process, and which one is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
	private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();
	private static volatile VpnProfile connected;

	/** Saves the profile so that the service can load it by its id. */
	public static void saveProfile(Context context, VpnProfile profile) {
		profiles.put(profile.uuid, profile);
	}

	/** Marks the connected profile disconnected. */
	public static void setConntectedVpnProfileDisconnected(Context context) {
		connected = null;
	}

	public static VpnProfile get(String uuid) {
		return uuid == null ? null : profiles.get(uuid);
	}

	public static void setConnected(VpnProfile profile) {
		connected = profile;
	}

	public static VpnProfile getConnected() {
		return connected;
	}
}
