// Stand-in for the OpenVPN engine's status hub: the service reports its state and byte totals
// here, and every registered listener hears of them.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

	public interface StateListener {
		void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

		void setConnectedVPN(String uuid);
	}

	public interface ByteCountListener {
		void updateByteCount(long in, long out, long diffIn, long diffOut);
	}

	private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
	private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
	private static long lastIn;
	private static long lastOut;

	/**
	 * Unlike the engine's hub, this adds duplicates and does not replay the last state to a new
	 * listener.
	 */
	public static void addStateListener(StateListener listener) {
		stateListeners.add(listener);
	}

	public static void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public static void addByteCountListener(ByteCountListener listener) {
		byteCountListeners.add(listener);
	}

	public static void removeByteCountListener(ByteCountListener listener) {
		byteCountListeners.remove(listener);
	}

	public static void updateState(String state, String message, ConnectionStatus level) {
		for (StateListener listener : stateListeners) {
			listener.updateState(state, message, 0, level, null);
		}
	}

	/** Reports the byte totals; listeners also get the difference since the last report. */
	public static synchronized void updateByteCount(long in, long out) {
		long diffIn = in - lastIn;
		long diffOut = out - lastOut;
		lastIn = in;
		lastOut = out;
		for (ByteCountListener listener : byteCountListeners) {
			listener.updateByteCount(in, out, diffIn, diffOut);
		}
	}
}
