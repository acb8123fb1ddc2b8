// Stand-in for the OpenVPN engine's status hub (minified name kept): the service reports its state
// and byte totals here, and every registered listener hears of them.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class y_2 {

	public interface f_2 {
		void updateState(String state, String logmessage, int localizedResId, q4.b_2 level, Intent intent);

		void setConnectedVPN(String uuid);
	}

	public interface b_2 {
		void updateByteCount(long in, long out, long diffIn, long diffOut);
	}

	private static final List<f_2> stateListeners = new CopyOnWriteArrayList<>();
	private static final List<b_2> byteCountListeners = new CopyOnWriteArrayList<>();
	private static long lastIn;
	private static long lastOut;

	public static void e(f_2 listener) {
		stateListeners.add(listener);
	}

	public static void M(f_2 listener) {
		stateListeners.remove(listener);
	}

	public static void a(b_2 listener) {
		byteCountListeners.add(listener);
	}

	public static void J(b_2 listener) {
		byteCountListeners.remove(listener);
	}

	public static void updateState(String state, String message, q4.b_2 level) {
		for (f_2 listener : stateListeners) {
			listener.updateState(state, message, 0, level, null);
		}
	}

	/** Reports the byte totals; listeners also get the difference since the last report. */
	public static synchronized void updateByteCount(long in, long out) {
		long diffIn = in - lastIn;
		long diffOut = out - lastOut;
		lastIn = in;
		lastOut = out;
		for (b_2 listener : byteCountListeners) {
			listener.updateByteCount(in, out, diffIn, diffOut);
		}
	}
}
