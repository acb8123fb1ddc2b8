// Stand-in for the OpenVPN engine's connection level: only the levels that the stand-in service
// reports.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
	CONNECTING,
	NOT_CONNECTED
}
