// Stand-in for the OpenVPN engine's .ovpn config parser. It reads one directive a line, skips
// comments and inline blocks, and keeps only the remote that the profile and the service use.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

	/** A config that can't be used. */
	public static class ConfigParseError extends Exception {
		public ConfigParseError(String message) {
			super(message);
		}
	}

	private String host;
	// A port or protocol given on the remote line wins over the global directive.
	private String remotePort;
	private String remoteProto;
	private String port = "1194";
	private String proto = "udp";

	public void parseConfig(Reader reader) throws IOException, ConfigParseError {
		BufferedReader in = new BufferedReader(reader);
		String block = null;
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (block != null) {
				if (line.equals("</" + block + ">")) {
					block = null;
				}
				continue;
			}
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
				continue;
			}
			if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
				block = line.substring(1, line.length() - 1);
				continue;
			}
			// Splitting on whitespace ignores quotes here, unlike the engine's parser, which
			// handles quoted and escaped arguments, so a quoted value with spaces differs.
			String[] args = line.split("\\s+");
			switch (args[0]) {
				case "remote":
					if (host == null) {
						if (args.length < 2) {
							throw new ConfigParseError("remote needs a host");
						}
						host = args[1];
						if (args.length > 2) remotePort = args[2];
						if (args.length > 3) remoteProto = args[3];
					}
					break;
				case "port":
					if (args.length > 1) port = args[1];
					break;
				case "proto":
					if (args.length > 1) proto = args[1];
					break;
				default:
					break;
			}
		}
		if (block != null) {
			throw new ConfigParseError("<" + block + "> is never closed");
		}
		if (host == null) {
			throw new ConfigParseError("no remote in the config");
		}
	}

	public VpnProfile convertProfile() {
		VpnProfile profile = new VpnProfile();
		profile.remoteHost = host;
		profile.remotePort = remotePort != null ? remotePort : port;
		profile.remoteProto = remoteProto != null ? remoteProto : proto;
		return profile;
	}
}
