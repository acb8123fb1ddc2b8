// Stand-in for the OpenVPN engine's VPN profile (minified name kept): the fields the plugin sets,
// what the config parser found, and the id by which the service finds the profile.
package o4;

import java.util.UUID;

public class g_2 {
	/** Profile name. */
	public String i;
	/** Username. */
	public String G;
	/** Password. */
	public String F;

	public final String uuid = UUID.randomUUID().toString();
	public String remoteHost;
	public String remotePort;
	public String remoteProto;
}
