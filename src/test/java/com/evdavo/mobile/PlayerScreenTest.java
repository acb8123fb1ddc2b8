/*
 * Exercises PlayerActivity's screen the way NativePlayer.play opens it. Each test calls the
 * plugin, builds the activity from the started intent, and checks its player, controls, overlay,
 * gestures, labels and result. Local media is written as tiny WAV files in a temporary folder, and
 * a loopback socket that never answers keeps network sources loading. The main looper's clock is
 * moved by hand with advance and until. Every screen built is kept so it can be torn down after
 * the test.
 */
package com.evdavo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** PlayerActivity's jobs, on its layout and ExoPlayer, opened as NativePlayer.play opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

	private AppHarness app;
	private File media;
	/**
	 * Controllers of every screen opened in a test, in order: play appends to it and closeScreens
	 * tears each one down.
	 */
	private final List<ActivityController<PlayerActivity>> screens = new ArrayList<>();

	@Before
	public void startApp() throws Exception {
		app = new AppHarness();
		// A fresh folder for each test holds the files that wav writes.
		media = Files.createTempDirectory("media").toFile();
		media.deleteOnExit();
	}

	/** Each screen's player is released, so that none plays on into the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<PlayerActivity> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void mimeTypeComesFromTheUrl() throws Exception {
		// A server that never answers keeps each source loading.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort();
			// Both a .m3u8 suffix and an /hls/ path give HLS and .mpd gives DASH, while any other
			// url leaves the MediaItem's mime type null.
			assertEquals(MimeTypes.APPLICATION_M3U8, mimeType(base + "/live/index.m3u8"));
			assertEquals(MimeTypes.APPLICATION_M3U8, mimeType(base + "/hls/stream"));
			assertEquals(MimeTypes.APPLICATION_MPD, mimeType(base + "/movie.mpd"));
			assertNull(mimeType(base + "/movie.mp4"));
		}
	}

	@Test
	public void playbackResumesTogglesSkipsAndSeeksLocally() throws Exception {
		// Starts 5 s into a 30 s file; the start position is sent in seconds and playback begins
		// at or after 5000 ms.
		PlayerActivity screen = play(data(wav("movie.wav", 30)).put("startPosition", 5));
		Player player = player(screen);
		until(player::isPlaying);
		assertTrue(player.getCurrentPosition() >= 5000);
		// Without Google Play services the cast path fails and playback stays local.
		assertTrue(player instanceof ExoPlayer);

		ImageButton playPause = screen.findViewById(R.id.btn_play_pause);
		// The button's icon follows the play state: pause while playing, and play after the
		// toggle.
		assertEquals(R.drawable.ic_player_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
		playPause.performClick();
		assertFalse(player.getPlayWhenReady());
		assertEquals(R.drawable.ic_player_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());

		// Rewind from just past 5 s lands on 0, not a negative position; forward then adds exactly
		// 10 s.
		screen.findViewById(R.id.btn_rewind).performClick();
		assertEquals(0, player.getCurrentPosition());
		screen.findViewById(R.id.btn_forward).performClick();
		assertEquals(10_000, player.getCurrentPosition());

		View track = screen.findViewById(R.id.seek_track);
		// A touch at the track's middle seeks to half of 30 s; the allowed delta is one pixel's
		// worth of time, 30000 ms divided by the track width.
		touch(track, MotionEvent.ACTION_DOWN, track.getWidth() / 2f, 1);
		touch(track, MotionEvent.ACTION_UP, track.getWidth() / 2f, 1);
		assertEquals(15_000, player.getCurrentPosition(), 30_000f / track.getWidth());
		assertEquals("0:15", text(screen, R.id.time_current));
		assertEquals("0:30", text(screen, R.id.time_total));

		// From 15 s, two forwards would reach 35 s, past the 30 s end, so the position stops at
		// the duration.
		screen.findViewById(R.id.btn_forward).performClick();
		screen.findViewById(R.id.btn_forward).performClick();
		assertEquals(player.getDuration(), player.getCurrentPosition(), 1f);
	}

	@Test
	public void playbackGoesOnWhereItWasAfterTheBackground() throws Exception {
		PlayerActivity screen = play(data(wav("movie.wav", 30)).put("startPosition", 5));
		until(player(screen)::isPlaying);
		// Plays 3 s more before the activity goes to the background and comes back.
		advance(3000);
		long left = player(screen).getCurrentPosition();
		String shown = text(screen, R.id.time_current);
		// The controller runs stop and restart on the same activity instance, so the screen
		// reference stays valid.
		screens.get(0).pause().stop().restart().resume();

		// The player is looked up again after the restart instead of reusing the earlier
		// reference.
		Player player = player(screen);
		until(player::isPlaying);
		assertTrue(player.getCurrentPosition() >= left);
		// A tick at least 1.1 s of playback on shows a later second than any before the stop.
		advance(2100);
		assertNotEquals(shown, text(screen, R.id.time_current));
	}

	@Test
	public void timeLabelsReadDashesWithoutDurationAndHoursPastAnHour() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			PlayerActivity loading = play(data("http://" + InetAddress.getLoopbackAddress().getHostAddress()
					+ ":" + silent.getLocalPort() + "/movie.mp4"));
			// After a 1.1 s tick, the still-loading source has no duration, so the total reads as
			// dashes while the position stays at zero.
			advance(1100);
			assertEquals("0:00", text(loading, R.id.time_current));
			assertEquals("--:--", text(loading, R.id.time_total));
		}
		// 3700 s is 1 h 1 min 40 s, so the total shows hours; until waits for a label longer than
		// the 5 characters of a minutes-only time.
		PlayerActivity screen = play(data(wav("long.wav", 3700)));
		until(() -> text(screen, R.id.time_total).length() > 5);
		assertEquals("1:01:40", text(screen, R.id.time_total));
	}

	@Test
	public void networkSpeedShowsTheBandwidthEstimate() throws Exception {
		PlayerActivity screen = play(data(wav("movie.wav", 30)));
		// After one tick, the speed label shows the bandwidth estimate as whole Kbps or as Mbps
		// with one decimal.
		advance(1100);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.network_speed).getVisibility());
		assertTrue(text(screen, R.id.network_speed).matches("\\d+ Kbps|\\d+\\.\\d Mbps"));
	}

	@Test
	public void seriesInformationPanelUsesThePrimaryColor() throws Exception {
		// For a series, the episode title is shown above in capitals, the show title below it, and
		// the episode synopsis replaces the series one; the six-digit hex primaryColor becomes
		// fully opaque.
		JSObject data = data("file:///missing/episode.mp4").put("title", "Série").put("contentType", "series")
				.put("episodeTitle", "Piloto").put("synopsis", "Da série").put("episodeSynopsis", "Do episódio")
				.put("genre", "Drama").put("rating", "8.1").put("primaryColor", "00AA00");
		PlayerActivity screen = play(data);
		assertEquals("PILOTO", text(screen, R.id.info_title_above));
		assertEquals("Série", text(screen, R.id.info_title_primary));
		assertEquals("Do episódio", text(screen, R.id.info_synopsis));
		assertEquals("Drama", text(screen, R.id.info_genre));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.info_star).getVisibility());
		assertEquals("8.1", text(screen, R.id.info_rating));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.info_meta_row).getVisibility());
		// The same color reaches the seek fill, the thumb tint and the quality badge.
		assertEquals(0xFF00AA00, color(screen.findViewById(R.id.seek_bar_fill)));
		assertEquals(0xFF00AA00, screen.findViewById(R.id.seek_thumb).getBackgroundTintList().getDefaultColor());
		assertEquals(0xFF00AA00, color(screen.findViewById(R.id.quality_badge)));
	}

	@Test
	public void movieInformationPanelHidesZeroRatingsAndFallsBackToRed() throws Exception {
		// Empty, 0 and 0.0 ratings all hide the meta row; without contentType series the episode
		// title stays hidden, and an unreadable primaryColor falls back to 0xFFCC2222.
		for (String rating : new String[] {"", "0", "0.0"}) {
			PlayerActivity screen = play(data("file:///missing/movie.mp4").put("rating", rating)
					.put("episodeTitle", "Não é série").put("synopsis", "Do filme").put("primaryColor", "vermelho"));
			assertEquals(rating, View.GONE, screen.findViewById(R.id.info_meta_row).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.info_title_above).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.info_star).getVisibility());
			assertEquals("Do filme", text(screen, R.id.info_synopsis));
			assertEquals(0xFFCC2222, color(screen.findViewById(R.id.seek_bar_fill)));
		}
	}

	@Test
	public void trailerHidesTheControlsAlsoAfterTheOverlayToggles() throws Exception {
		PlayerActivity screen = play(data(wav("trailer.wav", 30)).put("contentType", "trailer"));
		View overlay = screen.findViewById(R.id.gesture_overlay);
		// Checks the controls at start and after each of two taps, so toggling the overlay never
		// brings them back for a trailer, while the top bar stays.
		for (int tap = 0; tap < 3; tap++) {
			if (tap > 0) tap(overlay, 100, 100);
			for (int id : new int[] {R.id.info_panel, R.id.btn_play_pause, R.id.btn_rewind, R.id.btn_forward, R.id.seek_track}) {
				assertEquals(View.GONE, screen.findViewById(id).getVisibility());
			}
		}
		assertEquals(View.VISIBLE, screen.findViewById(R.id.top_bar).getVisibility());
	}

	@Test
	public void overlayShowsAtStartHidesAfterFourSecondsAndTapsToggleIt() throws Exception {
		PlayerActivity screen = play(data(wav("movie.wav", 30)));
		View topBar = screen.findViewById(R.id.top_bar);
		View panel = screen.findViewById(R.id.info_panel);
		assertEquals(View.VISIBLE, topBar.getVisibility());
		// At 3.9 s the overlay is still up; by 4.1 s it has hidden, along with the play button.
		advance(3900);
		assertEquals(View.VISIBLE, panel.getVisibility());
		advance(200);
		assertEquals(View.GONE, topBar.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_play_pause).getVisibility());

		View overlay = screen.findViewById(R.id.gesture_overlay);
		tap(overlay, 100, 100);
		assertEquals(View.VISIBLE, topBar.getVisibility());
		assertEquals(View.VISIBLE, panel.getVisibility());
		tap(overlay, 100, 100);
		assertEquals(View.GONE, topBar.getVisibility());
	}

	@Test
	public void zoomCyclesFitZoomFillWithItsHud() throws Exception {
		PlayerActivity screen = play(data(wav("movie.wav", 30)));
		PlayerView playerView = screen.findViewById(R.id.player_view);
		// Children 1 to 3 of the content view are taken to be the brightness, volume and zoom
		// HUDs, an order these indices depend on.
		TextView hud = (TextView) content(screen).getChildAt(3);
		// Each click moves one step on from fit: zoom, then fill, then back to fit, each showing
		// its label.
		int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL,
				AspectRatioFrameLayout.RESIZE_MODE_FIT};
		String[] labels = {"Zoom", "Esticar", "Ajustar"};
		for (int i = 0; i < modes.length; i++) {
			screen.findViewById(R.id.btn_zoom).performClick();
			assertEquals(modes[i], playerView.getResizeMode());
			assertEquals(labels[i], hud.getText().toString());
			assertEquals(View.VISIBLE, hud.getVisibility());
		}
		// The HUD is gone 1.6 s after the last click.
		advance(1600);
		assertEquals(View.GONE, hud.getVisibility());
	}

	@Test
	public void swipesSetBrightnessOnTheLeftAndVolumeOnTheRight() throws Exception {
		PlayerActivity screen = play(data(wav("movie.wav", 30)));
		View overlay = screen.findViewById(R.id.gesture_overlay);
		View brightnessHud = content(screen).getChildAt(1);
		View volumeHud = content(screen).getChildAt(2);
		float h = overlay.getHeight();
		AudioManager audio = screen.getSystemService(AudioManager.class);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume starts at half, so the downward swipe has room to reach zero.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);

		// A short tap toggles the overlay and is no swipe.
		tap(overlay, 50, h / 2);
		assertEquals(View.GONE, brightnessHud.getVisibility());
		assertEquals(View.GONE, volumeHud.getVisibility());

		float left = overlay.getWidth() / 4f;
		// On the left quarter, the small first move starts the swipe, and the move up to a quarter
		// of the height raises brightness above 0.7.
		touch(overlay, MotionEvent.ACTION_DOWN, left, h / 2);
		touch(overlay, MotionEvent.ACTION_MOVE, left, h / 2 - 20);
		touch(overlay, MotionEvent.ACTION_MOVE, left, h / 4);
		// Brightness is read before the lift, while the swipe is still active.
		float brightness = screen.getWindow().getAttributes().screenBrightness;
		touch(overlay, MotionEvent.ACTION_UP, left, h / 4);
		assertEquals(View.VISIBLE, brightnessHud.getVisibility());
		assertTrue(brightness > 0.7f);

		float right = overlay.getWidth() * 3 / 4f;
		// On the right quarter, dragging down to the bottom edge turns the volume to 0; the volume
		// HUD shows and the brightness HUD hides.
		touch(overlay, MotionEvent.ACTION_DOWN, right, h / 2);
		touch(overlay, MotionEvent.ACTION_MOVE, right, h / 2 + 20);
		touch(overlay, MotionEvent.ACTION_MOVE, right, h);
		assertEquals(View.VISIBLE, volumeHud.getVisibility());
		assertEquals(View.GONE, brightnessHud.getVisibility());
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch(overlay, MotionEvent.ACTION_UP, right, h);
		// The volume HUD hides about a second after the lift.
		advance(1100);
		assertEquals(View.GONE, volumeHud.getVisibility());
	}

	@Test
	public void hlsErrorsRetryOnceAsTsThenFinish() throws Exception {
		// The WAV is written under a .ts name and the player gets the same path ending in .m3u8;
		// that fails as HLS, and the retry with the .ts url plays.
		String ts = wav("channel.ts", 30);
		PlayerActivity retried = play(data(ts.replace(".ts", ".m3u8")));
		Player player = player(retried);
		until(() -> player.getPlaybackState() == Player.STATE_READY);
		assertEquals(ts, player.getCurrentMediaItem().localConfiguration.uri.toString());
		assertFalse(retried.isFinishing());

		// A missing .m3u8 also fails its .ts retry, so the screen finishes, still with RESULT_OK.
		PlayerActivity failed = play(data("file:///missing/channel.m3u8"));
		until(failed::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
	}

	@Test
	public void backAndTheEndOfTheVideoFinishWithTheResult() throws Exception {
		// Back at 20 s or later into a 30 s file finishes with completed false, with the position
		// and duration in ms.
		PlayerActivity back = play(data(wav("movie.wav", 30)).put("startPosition", 20));
		until(player(back)::isPlaying);
		back.findViewById(R.id.btn_back).performClick();
		Intent result = shadowOf(back).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		assertFalse(result.getBooleanExtra("completed", true));
		assertTrue(result.getLongExtra("currentPosition", 0) >= 20_000);
		assertEquals(30_000, result.getLongExtra("duration", 0));

		// Starting at 29 s, the file ends within a second and finishes the screen with completed
		// true.
		PlayerActivity end = play(data(wav("short.wav", 30)).put("startPosition", 29));
		until(end::isFinishing);
		result = shadowOf(end).getResultIntent();
		assertTrue(result.getBooleanExtra("completed", false));
		assertTrue(result.getLongExtra("currentPosition", 0) >= 29_000);
		assertEquals(30_000, result.getLongExtra("duration", 0));
	}

	// -----------------------------------------------------------------------

	private PlayerActivity play(JSObject data) {
		// The plugin builds the intent; the screen is then built from it and run through setup up
		// to resumed.
		app.call("NativePlayer", "play", data);
		screens.add(Robolectric.buildActivity(PlayerActivity.class, app.startedActivity()).setup());
		return screens.get(screens.size() - 1).get();
	}

	private String mimeType(String url) {
		// Reads the mime type the current MediaItem was built with.
		return player(play(data(url))).getCurrentMediaItem().localConfiguration.mimeType;
	}

	private static JSObject data(String url) {
		return new JSObject().put("url", url);
	}

	/**
	 * An 8-bit mono A-law WAV: no renderer here decodes it, so the player runs on its own clock,
	 * which the test moves.
	 */
	private String wav(String name, int seconds) throws Exception {
		int rate = 8;
		// 44 header bytes plus one byte per sample, so a 30 s file at 8 samples per second is 44 +
		// 240 bytes.
		ByteBuffer wav = ByteBuffer.allocate(44 + rate * seconds).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is 36 plus the data size, that is, the file size minus 8. The 16-byte fmt
		// chunk holds A-law tag 6, one channel, the sample rate, a byte rate equal to it, block
		// align 1 and 8 bits.
		wav.put("RIFF".getBytes()).putInt(36 + rate * seconds).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 6).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes()).putInt(rate * seconds);
		File file = new File(media, name);
		file.deleteOnExit();
		Files.write(file.toPath(), wav.array());
		return "file://" + file.getAbsolutePath();
	}

	private static Player player(Activity screen) {
		return ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int color(View view) {
		// Expects the view's background to be a plain ColorDrawable and reads its color.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static ViewGroup content(Activity screen) {
		return screen.findViewById(android.R.id.content);
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and the event has a single pointer at x, y.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// Sent through dispatchTouchEvent so the view's touch handling runs as for a real touch;
		// the event is recycled afterwards.
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Moves the clock on, letting the player's own threads keep up. */
	private static void advance(long ms) throws InterruptedException {
		// Moves the clock in 50 ms steps, so 1100 ms takes 22 steps; the sleep between steps gives
		// the player's threads real time.
		for (long done = 0; done < ms; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(2);
		}
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 10 s of wall time, checking the condition before each 50 ms step of the
		// clock.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
			if (condition.getAsBoolean()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
		fail("timed out");
	}
}
