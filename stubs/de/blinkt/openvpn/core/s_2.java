// Stand-in for the OpenVPN engine's profile manager (minified name kept): it keeps the saved
// profiles for the service, in this process, and which one is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import o4.g_2;

public class s_2 {
	private static final Map<String, g_2> profiles = new ConcurrentHashMap<>();
	private static volatile g_2 connected;

	/** Saves the profile so that the service can load it by its id. */
	public static void u(Context context, g_2 profile) {
		profiles.put(profile.uuid, profile);
	}

	/** Marks the connected profile disconnected. */
	public static void t(Context context) {
		connected = null;
	}

	public static g_2 get(String uuid) {
		return uuid == null ? null : profiles.get(uuid);
	}

	public static void setConnected(g_2 profile) {
		connected = profile;
	}

	public static g_2 getConnected() {
		return connected;
	}
}
