// Stand-in for the OpenVPN engine's connection level (minified name kept): only the levels that
// the stand-in service reports.
package q4;

public enum b_2 {
	CONNECTING,
	NOT_CONNECTED
}
