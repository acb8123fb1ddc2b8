/*
 * Drives NativePlayer.playLive end to end. The call starts LivePlayerActivity, and the test builds
 * that activity from the captured intent. It then checks the live-mode player and the top bar.
 * Finally it presses back and hands the finished activity's result to MainActivity so the pending
 * call is answered.
 */
package com.evdavo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

	@Test
	public void playLiveOpensTheLivePlayerWithBadgeAndProgramme() throws Exception {
		AppHarness app = new AppHarness();
		JSObject data = new JSObject();
		data.put("url", "https://example.invalid/live/channel.m3u8");
		data.put("channelName", "Canal 1");
		data.put("epgTitle", "Jornal");
		data.put("epgTime", "20:00 - 21:00");
		// No title, isLive or liveBadgeLabel is passed, so the badge text asserted below reaches
		// the activity only through the intent the plugin builds.
		String call = app.call("NativePlayer", "playLive", data);

		Intent started = app.startedActivity();
		assertEquals(LivePlayerActivity.class.getName(), started.getComponent().getClassName());
		LivePlayerActivity live = Robolectric.buildActivity(LivePlayerActivity.class, started).setup().get();

		MediaItem item = ((PlayerView) live.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem();
		// The live configuration's max playback speed shows the item was built in live mode, and
		// the info title staying GONE shows the VOD panel was skipped.
		assertEquals(1.04f, item.liveConfiguration.maxPlaybackSpeed, 0f);
		assertEquals(View.GONE, live.findViewById(R.id.info_title_above).getVisibility());
		List<String> topBar = texts(live.findViewById(R.id.top_bar));
		// With no title sent, the channel name fills the title view, and the programme line joins
		// epgTitle and epgTime with a middle dot.
		assertTrue(topBar.toString(), topBar.containsAll(List.of("Canal 1", "Live", "Jornal · 20:00 - 21:00")));

		// Back finishes the screen before the end, so completed is false; the result reaches the
		// waiting call only once deliverResult passes it to MainActivity.
		live.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(live.isFinishing());
		app.deliverResult(started, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
		JSObject answer = app.answer(call);
		assertTrue(answer.getBoolean("success"));
		assertEquals(false, answer.getJSObject("data").getBoolean("completed"));
	}

	/**
	 * Collects the texts of the bar's direct TextView children in order; nested views are not
	 * searched.
	 */
	private static List<String> texts(LinearLayout bar) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) bar.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}
}
