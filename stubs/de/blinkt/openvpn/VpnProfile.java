// Stand-in for the OpenVPN engine's VPN profile: the fields the plugin sets, what the config
// parser found, and the id by which the service finds the profile.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
	/** Profile name. */
	public String mName;
	/** Username. */
	public String mUsername;
	/** Password. */
	public String mPassword;

	public final String uuid = UUID.randomUUID().toString();
	public String remoteHost;
	public String remotePort;
	public String remoteProto;
}
