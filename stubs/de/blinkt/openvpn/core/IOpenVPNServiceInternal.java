// Stand-in for the OpenVPN service's binder interface. The service is bound in this process, so
// the binder is the interface itself.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

	/** Stops the VPN. */
	void stopVPN(boolean replaceConnection) throws RemoteException;

	abstract class Stub extends Binder implements IOpenVPNServiceInternal {
		/** The interface behind the binder that onServiceConnected receives, or null. */
		public static IOpenVPNServiceInternal asInterface(IBinder binder) {
			return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
		}
	}
}
