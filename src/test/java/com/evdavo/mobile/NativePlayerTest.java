/*
 * Checks NativePlayer's play and playLive calls through the harness. Calls without a url are
 * rejected, and play starts PlayerActivity with extras converted from the call. The activity's
 * result, given in milliseconds, answers the call in whole seconds. Results are handed back with
 * deliverResult, either from a real PlayerActivity that finishes or from a made-up intent.
 */
package com.evdavo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

	@Test
	public void playAndPlayLiveRejectWithoutUrl() throws Exception {
		AppHarness app = new AppHarness();
		// Both methods reject the same way, and the error message sits in the answer's data.
		for (String method : new String[] {"play", "playLive"}) {
			JSObject answer = app.answer(app.call("NativePlayer", method, new JSObject()));
			assertFalse(method, answer.getBoolean("success"));
			assertEquals("URL is required", answer.getJSObject("data").getString("message"));
		}
	}

	@Test
	public void playOpensThePlayerAndResolvesWithItsPositionInSeconds() throws Exception {
		AppHarness app = new AppHarness();
		JSObject data = new JSObject();
		data.put("url", "file:///missing/movie.mp4");
		data.put("title", "Filme");
		// 12.9 s arrives below as 12000 ms, so the fraction is dropped before the value is scaled
		// to milliseconds.
		data.put("startPosition", 12.9);
		data.put("synopsis", "Uma história");
		data.put("contentType", "series");
		String call = app.call("NativePlayer", "play", data);

		Intent started = app.startedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(12000L, started.getLongExtra("startPosition", -1));
		assertEquals("Filme", started.getStringExtra("title"));
		assertEquals("Uma história", started.getStringExtra("synopsis"));
		assertEquals("series", started.getStringExtra("contentType"));
		// A poster left out of the call still arrives as an empty string, not null.
		assertEquals("", started.getStringExtra("poster"));

		// The player resumes at the start position; the missing file ends it with its answer, in ms.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
		// await idles the main looper between checks, so the player's error can get as far as
		// finishing the screen.
		AppHarness.await(() -> player.isFinishing() ? player : null);
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		app.deliverResult(started, Activity.RESULT_OK, shadowOf(player).getResultIntent());

		JSObject answer = app.answer(call).getJSObject("data");
		assertEquals(false, answer.getBoolean("completed"));
		// The 12000 ms start position comes back as 12 s, and with nothing loaded the duration is
		// 0.
		assertEquals(12, answer.getInt("currentPosition"));
		assertEquals(0, answer.getInt("duration"));
	}

	@Test
	public void resultsInMsBecomeWholeSecondsAndACancelledPlayerGivesZeros() throws Exception {
		AppHarness app = new AppHarness();
		JSObject data = new JSObject();
		data.put("url", "https://example.invalid/movie.mp4");
		String done = app.call("NativePlayer", "play", data);
		Intent started = app.startedActivity();
		// A made-up result is enough here; 95500 ms and 95900 ms both become 95, so seconds are
		// cut off, not rounded.
		app.deliverResult(started, Activity.RESULT_OK, new Intent()
				.putExtra("completed", true).putExtra("currentPosition", 95500L).putExtra("duration", 95900L));
		JSObject answer = app.answer(done).getJSObject("data");
		assertEquals(true, answer.getBoolean("completed"));
		assertEquals(95, answer.getInt("currentPosition"));
		assertEquals(95, answer.getInt("duration"));

		String cancelled = app.call("NativePlayer", "play", data);
		// A cancelled screen with no result intent still answers, with completed false and zero
		// positions.
		app.deliverResult(app.startedActivity(), Activity.RESULT_CANCELED, null);
		answer = app.answer(cancelled).getJSObject("data");
		assertEquals(false, answer.getBoolean("completed"));
		assertEquals(0, answer.getInt("currentPosition"));
		assertEquals(0, answer.getInt("duration"));
	}
}
