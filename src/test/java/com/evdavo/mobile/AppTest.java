/*
 * Smoke checks of the app's wiring: a started MainActivity's bridge has both plugins registered,
 * and the cast options provider gives back a fixed receiver application id.
 */
package com.evdavo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void appStartsWithBothPlugins() {
		// Building the harness runs MainActivity through setup, so plugin registration has already
		// happened.
		AppHarness app = new AppHarness();
		assertNotNull(app.bridge.getPlugin("NativePlayer"));
		assertNotNull(app.bridge.getPlugin("OpenVpn"));
	}

	@Test
	public void castOptionsGiveTheReceiverId() {
		assertEquals("CC1AD845", new CastOptionsProvider()
				.getCastOptions(RuntimeEnvironment.getApplication()).getReceiverApplicationId());
	}
}
