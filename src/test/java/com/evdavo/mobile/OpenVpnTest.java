/*
 * Checks the OpenVpn plugin against the de.blinkt.openvpn service classes. It covers config
 * errors, saving a profile and starting the service, and state and byte-count updates reaching
 * listeners. It also covers the VPN consent round trip and stop, with and without a bound service.
 * Consent is pre-granted before each test, and the recorded service starts are run by hand from
 * their intents.
 */
package com.evdavo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.getcapacitor.JSObject;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {

	/**
	 * Besides comment lines of both kinds, the config has two remotes and a <ca> block whose body
	 * also reads like a remote line. The state message asserted later names the first remote's
	 * host and port with the tcp proto.
	 */
	private static final String CONFIG = String.join("\n",
			"# comment", "; comment", "client", "proto tcp", "port 443",
			"remote vpn.example.com 1195", "remote backup.example.com",
			"<ca>", "remote not-a-remote.example.com", "</ca>", "");

	/**
	 * Wraps a config as the start call's only argument.
	 */
	private static JSObject start(String ovpn) {
		JSObject data = new JSObject();
		data.put("ovpnString", ovpn);
		return data;
	}

	/** The service start for a profile; the plugin's binding is recorded beside it. */
	private static Intent startedService() {
		Intent intent;
		// Drains the recorded starts until one carries a profile uuid, and returns null if the
		// queue runs out first.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
		return intent;
	}

	/**
	 * Asserts the call was rejected and returns the message from the answer's data.
	 */
	private static String message(JSObject answer) throws Exception {
		assertFalse(answer.getBoolean("success"));
		return answer.getJSObject("data").getString("message");
	}

	@Before
	public void consentAlreadyGiven() {
		// A null prepare result means consent is already there, so start goes straight on; the
		// consent test overrides this.
		ShadowVpnService.setPrepareResult(null);
	}

	@Test
	public void startRejectsMissingAndUnusableConfigs() throws Exception {
		AppHarness app = new AppHarness();
		// Three rejections: no config at all, a config without any remote, and a <ca> block that
		// is never closed; both parse failures share one prefix.
		assertEquals("ovpnString is required", message(app.answer(app.call("OpenVpn", "start", new JSObject()))));
		assertEquals("Failed to parse config: no remote in the config",
				message(app.answer(app.call("OpenVpn", "start", start("client\nproto udp\n")))));
		assertEquals("Failed to parse config: <ca> is never closed",
				message(app.answer(app.call("OpenVpn", "start", start("remote a.example.com\n<ca>\nkey\n")))));
	}

	@Test
	public void startSavesTheProfileStartsTheServiceAndItsStateReachesListeners() throws Exception {
		AppHarness app = new AppHarness();
		// Listeners are added before start so the state posted when the service starts is heard;
		// each later event adds another answer under the same callback id.
		String states = app.call("OpenVpn", "addListener", new JSObject().put("eventName", "onStateChange"));
		String bytes = app.call("OpenVpn", "addListener", new JSObject().put("eventName", "onByteCount"));
		JSObject data = start(CONFIG).put("username", "ana");
		JSObject answer = app.answer(app.call("OpenVpn", "start", data));
		assertTrue(answer.getJSObject("data").getBoolean("success"));

		Intent service = startedService();
		assertEquals(OpenVPNService.class.getName(), service.getComponent().getClassName());
		VpnProfile profile = ProfileManager.get(service.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID));
		// No title was sent, yet the profile gets a name, and the missing password is stored as an
		// empty string, not null.
		assertEquals("Example VPN", profile.mName);
		assertEquals("ana", profile.mUsername);
		assertEquals("", profile.mPassword);

		// The service was only recorded as started, so it is created and started here by hand;
		// that start posts the CONNECTING state the listener receives.
		Robolectric.buildService(OpenVPNService.class, service).create().startCommand(0, 1);
		JSObject state = app.answer(states).getJSObject("data");
		assertEquals("CONNECTING", state.getString("state"));
		assertEquals("Connecting to vpn.example.com:1195 (tcp)", state.getString("message"));
		assertEquals("CONNECTING", state.getString("level"));

		// Totals are cumulative: the second update of 1500 in and 450 out gives diffs of 500 and
		// 50 against the first.
		VpnStatus.updateByteCount(1000, 400);
		VpnStatus.updateByteCount(1500, 450);
		// answers() idles the looper first; the last answer is read because every update adds one.
		List<JSObject> counts = app.answers(bytes);
		JSObject last = counts.get(counts.size() - 1).getJSObject("data");
		assertEquals(1500, last.getLong("in"));
		assertEquals(450, last.getLong("out"));
		assertEquals(500, last.getLong("diffIn"));
		assertEquals(50, last.getLong("diffOut"));

		// Listeners go away with the plugin.
		app.controller.pause().stop().destroy();
		// Counts what was heard so far; a state posted after destroy must add nothing.
		int heard = app.answers(states).size();
		VpnStatus.updateState("NOT_CONNECTED", "gone", ConnectionStatus.NOT_CONNECTED);
		assertEquals(heard, app.answers(states).size());
	}

	@Test
	public void startAsksForVpnConsent() throws Exception {
		// A non-null prepare intent means consent is needed, so start launches it as an activity
		// and waits for its result.
		ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
		AppHarness app = new AppHarness();
		String granted = app.call("OpenVpn", "start", start(CONFIG).put("title", "Casa"));
		// RESULT_OK grants consent, after which the call succeeds and the profile takes the given
		// title as its name.
		app.deliverResult(app.startedActivity(), Activity.RESULT_OK, null);
		assertTrue(app.answer(granted).getJSObject("data").getBoolean("success"));
		Intent service = startedService();
		assertEquals("Casa", ProfileManager.get(service.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID)).mName);

		// A second start asks again, and a cancelled consent rejects with the permission message.
		String refused = app.call("OpenVpn", "start", start(CONFIG));
		app.deliverResult(app.startedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("VPN Permission denied", message(app.answer(refused)));
	}

	@Test
	public void stopStopsTheBoundServiceOrJustResolves() throws Exception {
		AppHarness unbound = new AppHarness();
		// With nothing bound, stop just succeeds.
		assertTrue(unbound.answer(unbound.call("OpenVpn", "stop", new JSObject())).getBoolean("success"));

		// A real service is created first and registered as what bindService returns, so any bind
		// the plugin makes reaches this instance.
		OpenVPNService vpn = Robolectric.buildService(OpenVPNService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService.class),
				vpn.onBind(new Intent(OpenVPNService.START_SERVICE)));
		AppHarness app = new AppHarness();
		String states = app.call("OpenVpn", "addListener", new JSObject().put("eventName", "onStateChange"));
		assertTrue(app.answer(app.call("OpenVpn", "start", start(CONFIG))).getBoolean("success"));
		Intent started = startedService();
		// The start intent is fed to the bound instance itself, so the stop below acts on a
		// running connection.
		vpn.onStartCommand(started, 0, 1);

		assertTrue(app.answer(app.call("OpenVpn", "stop", new JSObject())).getBoolean("success"));
		List<JSObject> heard = app.answers(states);
		// Stopping posts NOT_CONNECTED to listeners, clears the connected profile, and the service
		// stops itself.
		assertEquals("NOT_CONNECTED", heard.get(heard.size() - 1).getJSObject("data").getString("level"));
		assertNull(ProfileManager.getConnected());
		assertTrue(shadowOf(vpn).isStoppedBySelf());
	}
}
