/*
 * Starts the Capacitor bridge activity with the NativePlayer and OpenVpn plugins attached.
 */
package com.evdavo.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerPlugin(NativePlayerPlugin.class);
		registerPlugin(OpenVpnPlugin.class);
		// Both plugins are registered before super.onCreate so that the bridge built there
		// includes them.
		super.onCreate(savedInstanceState);
	}
}
