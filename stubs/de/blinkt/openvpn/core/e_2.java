// Stand-in for the OpenVPN service's binder interface (minified name kept). The service is bound
// in this process, so the binder is the interface itself.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface e_2 {

	/** Stops the VPN. */
	void l(boolean replaceConnection) throws RemoteException;

	abstract class a_2 extends Binder implements e_2 {
		/** The interface behind the binder that onServiceConnected receives, or null. */
		public static e_2 p(IBinder binder) {
			return binder instanceof e_2 ? (e_2) binder : null;
		}
	}
}
