/*
 * Plays one video, passed in through the launching Intent's extras, in a full-screen Media3
 * ExoPlayer. A custom overlay holds a top bar, an info panel and a seek track, with swipe gestures
 * for brightness and volume, a zoom cycler and a Google Cast hand-off. onCreate reads the extras,
 * wires the listeners, builds the HUDs and cast controls, then creates the player; onStop saves
 * the position and releases the player, and onStart rebuilds it at that position. A main-looper
 * Handler drives a one-second tick that refreshes progress and bandwidth, plus delayed runnables
 * that hide the overlay and HUDs. Cast session callbacks move playback between the local player
 * and a CastPlayer through setCurrentPlayer, and the back button, the end of on-demand playback
 * and unrecovered errors close through finishWithResult, which returns position and duration to
 * the caller.
 */
package com.evdavo.mobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.cast.CastPlayer;
import androidx.media3.cast.SessionAvailabilityListener;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps all playback and UI state in fields shared by the view listeners, the Handler runnables
 * and the player callbacks.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Resize modes cycled by cycleZoom, matched by index with ZOOM_LABELS, so both arrays must
     * keep the same length and order.
     */
    private static final int[] ZOOM_MODES = {
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FILL
    };
    private static final String[] ZOOM_LABELS = { "Ajustar", "Zoom", "Esticar" };
    /**
     * Index into ZOOM_MODES; it starts at 0 (fit), so the first press of the zoom button moves to
     * zoom.
     */
    private int zoomModeIndex = 0;
    private TextView zoomHudView;

    /**
     * Delay before hideOverlayRunnable hides the controls; each resetAutoHide restarts this
     * countdown.
     */
    private static final long AUTO_HIDE_MS = 4000L;

    private PlayerView playerView;
    private ExoPlayer player;

    private LinearLayout topBar;
    private LinearLayout infoPanel;
    /**
     * Set once the HLS-to-TS fallback in onPlayerError has fired; as an activity field it survives
     * the player being released and rebuilt, so the fallback runs at most once per activity
     * instance.
     */
    private boolean hasRetriedWithTs = false;
    /**
     * Mirrors whether setOverlayVisible last showed the controls; toggleOverlay reads it to choose
     * between hiding and showing.
     */
    private boolean overlayVisible = false;
    /**
     * Every delayed runnable in this class is posted on this Handler, so removeCallbacks on it
     * cancels them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideOverlayRunnable = () -> setOverlayVisible(false);
    /**
     * Reposts itself every second until it is removed in onStop or finishWithResult; onCreate and
     * onStart start it only after a player exists.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            updateProgress();
            updateNetworkSpeed();
            handler.postDelayed(this, 1000);
        }
    };

    // Views do painel inferior
    private View progressFill;
    private View seekThumb;
    private FrameLayout seekTrack;
    private TextView timeCurrent;
    private TextView timeTotal;

    private TextView networkSpeedView;
    private TextView qualityBadge;
    private DefaultBandwidthMeter bandwidthMeter;

    private ImageButton btnPlayPause;
    private ImageView playerPlaceholder;
    /**
     * True while a finger is on the seek track; updateProgress skips its refresh then, so the tick
     * does not pull the thumb back to the player position in the middle of a drag.
     */
    private boolean isSeeking = false;

    /**
     * True only once a touch on the gesture overlay has left the dead zone mostly vertically; a
     * release then does not count as a tap.
     */
    private boolean isGesturing = false;
    private ImageView brightnessIcon;
    private ProgressBar brightnessBar;
    private ImageView volumeIcon;
    private ProgressBar volumeBar;
    private FrameLayout brightnessHud;
    private FrameLayout volumeHud;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Brightness (0..1), volume step and Y captured at ACTION_DOWN; each ACTION_MOVE derives the
     * new value from these, not from the previous move, so the change follows the total finger
     * travel.
     */
    private float gestureStartBrightness;
    private int gestureStartVolume;
    private float gestureStartY;

    // Dados do conteúdo
    private String poster;
    private String synopsis;
    private String genre;
    private String rating;
    private String episodeTitle;
    private String episodeSynopsis;
    private String primaryColor;
    private String contentType;

    private String videoUrl;
    private String title;
    /**
     * Position in ms to resume from; it is read from the Intent, then overwritten in onStop so
     * that onStart's rebuilt player continues where it stopped.
     */
    private long startPosition;
    /**
     * Live streams skip the landscape lock, the info panel, progress updates and the resume seek,
     * and they start at the live edge.
     */
    private boolean isLive;

    // Parsed primary color int
    private int parsedPrimaryColor = 0xFFCC2222; // fallback: #CC2222

    // Google Cast
    private CastContext castContext;
    private SessionManager sessionManager;
    private MediaRouteButton castButton;
    private FrameLayout castOverlay;
    private CastPlayer castPlayer;
    /**
     * The Player currently driving playback, either player or castPlayer; setCurrentPlayer
     * compares against it to avoid redundant hand-offs.
     */
    private Player currentActivePlayer;

    /**
     * Only start, resume and end trigger a switch; the other callbacks are empty. The listener is
     * registered in onResume and removed in onPause, so session changes while the activity is not
     * resumed are not seen here.
     */
    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarted(CastSession session, String sessionId) {
            setCurrentPlayer(castPlayer);
        }
        @Override public void onSessionEnded(CastSession session, int error) {
            setCurrentPlayer(player);
        }
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
            setCurrentPlayer(castPlayer);
        }
        @Override public void onSessionSuspended(CastSession session, int reason) {}
        @Override public void onSessionStarting(CastSession session) {}
        @Override public void onSessionStartFailed(CastSession session, int error) {}
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionResuming(CastSession session, String sessionId) {}
        @Override public void onSessionResumeFailed(CastSession session, int error) {}
    };

    // -----------------------------------------------------------------------
    // Ciclo de vida
    // -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Intent intent = getIntent();
        // Missing extras give null strings, false for isLive and 0 for startPosition; only
        // contentType gets a default below.
        videoUrl      = intent.getStringExtra("url");
        title         = intent.getStringExtra("title");
        isLive        = intent.getBooleanExtra("isLive", false);
        startPosition = intent.getLongExtra("startPosition", 0L);
        poster        = intent.getStringExtra("poster");
        synopsis      = intent.getStringExtra("synopsis");
        genre         = intent.getStringExtra("genre");
        rating        = intent.getStringExtra("rating");
        episodeTitle  = intent.getStringExtra("episodeTitle");
        episodeSynopsis = intent.getStringExtra("episodeSynopsis");
        primaryColor  = intent.getStringExtra("primaryColor");
        contentType   = intent.getStringExtra("contentType");

        // Anything other than "series" or "trailer" is treated like a movie by the info panel.
        if (contentType == null) contentType = "movie";

        // Accepts the color with or without a leading '#'; Color.parseColor throws on a malformed
        // string, and the catch leaves parsedPrimaryColor at its fallback.
        if (primaryColor != null && !primaryColor.isEmpty()) {
            try {
                String hex = primaryColor.startsWith("#") ? primaryColor : "#" + primaryColor;
                parsedPrimaryColor = Color.parseColor(hex);
            } catch (Exception ignored) {}
        }

        setupImmersiveMode();

        // Only on-demand content is locked to landscape, and the sensor variant allows either
        // landscape direction.
        if (!isLive) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Keeps the display awake while this window is visible, for the whole playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playerView           = findViewById(R.id.player_view);
        topBar               = findViewById(R.id.top_bar);
        infoPanel            = findViewById(R.id.info_panel);
        networkSpeedView     = findViewById(R.id.network_speed);
        qualityBadge         = findViewById(R.id.quality_badge);
        timeCurrent          = findViewById(R.id.time_current);
        timeTotal            = findViewById(R.id.time_total);
        progressFill         = findViewById(R.id.seek_bar_fill);
        seekThumb            = findViewById(R.id.seek_thumb);
        seekTrack            = findViewById(R.id.seek_track);
        btnPlayPause         = findViewById(R.id.btn_play_pause);
        TextView titleView   = findViewById(R.id.top_title);
        ImageButton btnBack  = findViewById(R.id.btn_back);
        playerPlaceholder    = findViewById(R.id.player_placeholder);

        if (title != null) titleView.setText(title);

        // The poster shows behind the video until the player reaches STATE_READY, when a listener
        // in initializePlayer hides it.
        if (poster != null && !poster.isEmpty()) {
            playerPlaceholder.setVisibility(View.VISIBLE);
            loadBitmapAsync(poster, playerPlaceholder);
        }

        // Gradiente top bar
        GradientDrawable topGrad = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xEE000000, 0x00000000});
        topBar.setBackground(topGrad);

        // Gradiente painel inferior
        GradientDrawable bottomGrad = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xF5000000, 0xAA000000, 0x00000000});
        infoPanel.setBackground(bottomGrad);

        // Padding para notch
        ViewCompat.setOnApplyWindowInsetsListener(topBar, (view, insets) -> {
            // Pads the top bar by the cutout and system-bar insets plus a fixed margin, so the
            // title and buttons clear a notch on either side. The insets are returned unconsumed
            // so other views still receive them.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                bars.left + dpToPx(8),
                bars.top + dpToPx(10),
                bars.right + dpToPx(12),
                dpToPx(24));
            return insets;
        });

        // Botões da top bar
        btnBack.setOnClickListener(v -> finishWithResult());

        ImageButton btnZoom = findViewById(R.id.btn_zoom);
        btnZoom.setOnClickListener(v -> {
            cycleZoom();
            resetAutoHide();
        });

        // Play/Pause — ignorado em trailers
        btnPlayPause.setOnClickListener(v -> {
            if (player == null) return;
            // Trailers não mostram/usam o controle de play/pause
            if (isTrailer()) return;
            // The icon is set here right away and again by onIsPlayingChanged, so it stays correct
            // when playback stops or starts for other reasons.
            if (player.isPlaying()) {
                player.pause();
                btnPlayPause.setImageResource(R.drawable.ic_player_play);
            } else {
                player.play();
                btnPlayPause.setImageResource(R.drawable.ic_player_pause);
            }
            resetAutoHide();
        });

        // Rewind / Forward
        findViewById(R.id.btn_rewind).setOnClickListener(v -> {
            if (player == null) return;
            // Seeks back 10 s, clamped at 0, so a press near the start goes to the beginning.
            player.seekTo(Math.max(0, player.getCurrentPosition() - 10_000));
            resetAutoHide();
        });
        findViewById(R.id.btn_forward).setOnClickListener(v -> {
            if (player == null) return;
            // Duration is not positive while it is unknown, such as before preparation, and the
            // forward seek is then unclamped; otherwise it stops at the end, e.g. 95 s into a 100
            // s video seeks to 100 s.
            long dur = player.getDuration();
            long pos = player.getCurrentPosition() + 10_000;
            player.seekTo(dur > 0 ? Math.min(pos, dur) : pos);
            resetAutoHide();
        });

        // Seek bar touch
        seekTrack.setOnTouchListener((v, event) -> {
            // Returning false while the duration is unknown lets touches fall through, so the
            // track does nothing before the media reports a duration.
            if (player == null || player.getDuration() <= 0) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    isSeeking = true;
                    // Touch X over the track width gives the target fraction; seekToFraction
                    // clamps it, so dragging past either end seeks to 0 or to the duration.
                    seekToFraction(event.getX() / v.getWidth());
                    resetAutoHide();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // isSeeking is cleared before the final seek, which hands progress updates
                    // back to the one-second tick.
                    isSeeking = false;
                    seekToFraction(event.getX() / v.getWidth());
                    return true;
            }
            return false;
        });

        // Gestos de brilho (esquerda) e volume (direita)
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Number of volume steps on the music stream, used to scale swipe distance into steps.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        View gestureOverlay = findViewById(R.id.gesture_overlay);
        gestureOverlay.setOnTouchListener(new View.OnTouchListener() {
            // Movimento mínimo (px) para iniciar gesto
            private static final float SWIPE_DEAD_ZONE_PX = 10f;
            // Down point of the current touch; the half of the screen it falls in picks brightness
            // or volume for the whole gesture.
            private float touchStartX;
            private float touchStartY;
            // Set once movement leaves the dead zone, so the horizontal-versus-vertical decision
            // is made only once per touch.
            private boolean gestureStarted = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = v.getWidth();
                // Before layout the width is 0; returning early avoids using a zero width and
                // height below.
                if (width <= 0) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX();
                        touchStartY = event.getY();
                        gestureStartY = event.getY();
                        gestureStarted = false;
                        isGesturing = false;
                        // Captura estado atual para calcular deltas
                        float curBright = getWindow().getAttributes().screenBrightness;
                        if (curBright >= 0) {
                            gestureStartBrightness = curBright;
                        } else {
                            try {
                                int sysB = Settings.System.getInt(
                                    getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                                gestureStartBrightness = sysB / 255f;
                            } catch (Exception e) {
                                gestureStartBrightness = 0.5f;
                            }
                        }
                        gestureStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getX() - touchStartX;
                        float dy = event.getY() - touchStartY;
                        // Ativar gesto apenas quando o deslocamento é significativo
                        if (!gestureStarted && (Math.abs(dy) > SWIPE_DEAD_ZONE_PX || Math.abs(dx) > SWIPE_DEAD_ZONE_PX)) {
                            gestureStarted = true;
                            // Apenas deslize vertical ativa brilho/volume
                            if (Math.abs(dy) > Math.abs(dx)) {
                                isGesturing = true;
                            }
                        }
                        if (!isGesturing) return true; // absorve mas não processa ainda
                        // Delta relativo ao ponto de início do toque
                        float delta = (-(event.getY() - gestureStartY)) / v.getHeight();
                        if (touchStartX < (float) width / 2) {
                            // Lado esquerdo: brilho
                            float newVal = Math.max(0.01f, Math.min(1f, gestureStartBrightness + delta));
                            WindowManager.LayoutParams lp = getWindow().getAttributes();
                            lp.screenBrightness = newVal;
                            getWindow().setAttributes(lp);
                            showBrightnessHud((int)(newVal * 100));
                        } else {
                            // Lado direito: volume
                            int newVol = Math.max(0, Math.min(maxVolume, gestureStartVolume + (int)(delta * maxVolume)));
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                            showVolumeHud((int)((float)newVol / maxVolume * 100));
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Toque simples (sem movimento) = toggle do overlay
                        if (!isGesturing && Math.abs(event.getX() - touchStartX) < SWIPE_DEAD_ZONE_PX
                                && Math.abs(event.getY() - touchStartY) < SWIPE_DEAD_ZONE_PX) {
                            toggleOverlay();
                        }
                        // Both flags are reset here, so the next touch starts clean even when this
                        // one ended with ACTION_CANCEL.
                        isGesturing = false;
                        gestureStarted = false;
                        // Esconder HUD após 1 segundo quando soltar
                        handler.removeCallbacks(hideGestureHudRunnable);
                        if ((brightnessHud != null && brightnessHud.getVisibility() == View.VISIBLE)
                            || (volumeHud != null && volumeHud.getVisibility() == View.VISIBLE)) {
                            handler.postDelayed(hideGestureHudRunnable, 1000);
                        }
                        return true;
                }
                return false;
            }
        });

        // Back button press
        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    finishWithResult();
                }
            });

        // Live content never gets the on-demand info panel, so its texts, colors and poster card
        // are not filled in.
        if (!isLive) {
            setupVodInfoPanel();
        }

        // setupCasting must run before initializePlayer, because initializePlayer reads castPlayer
        // and currentActivePlayer to decide whether the new local player becomes active.
        setupGestureHud();

        setupCasting();

        setupZoomHud();

        initializePlayer();

        // The first tick and the overlay auto-hide both start here, so the controls show for
        // AUTO_HIDE_MS after launch.
        handler.postDelayed(tickRunnable, 1000);
        showOverlayTemporarily();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start, not only in onCreate, so the bars are hidden again whenever the
        // activity returns to the foreground.
        setupImmersiveMode();
        // Player liberado em onStop: recria ao voltar, na posição em que parou
        if (player == null) {
            initializePlayer();
            // The tick restarts only together with a new player, matching its removal in onStop.
            handler.postDelayed(tickRunnable, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sessionManager stays null when setupCasting failed, and the listener is then not
        // registered.
        if (sessionManager != null) {
            sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(hideOverlayRunnable);
        // The position is captured before releasePlayer clears the field, so onStart can resume
        // from it.
        if (player != null) startPosition = player.getCurrentPosition();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The CastPlayer lives for the whole activity and is released only here, unlike the local
        // player, which is rebuilt across stop and start.
        if (castPlayer != null) castPlayer.release();
    }

    // -----------------------------------------------------------------------
    // Painel de informações VOD/Série
    // -----------------------------------------------------------------------

    /** Retorna true se o conteúdo atual é um trailer. */
    private boolean isTrailer() {
        return "trailer".equalsIgnoreCase(contentType);
    }

    /**
     * Fills the bottom info panel from the extras and themes the seek bar, badge and poster with
     * the primary color. Each optional view is made visible only when its value is present;
     * otherwise it is left as the layout defines it.
     */
    private void setupVodInfoPanel() {
        // Trailers ocultam todos os controles e exibem apenas o título no topo
        if (isTrailer()) {
            // The controls are hidden here at setup, and setOverlayVisible repeats the same hiding
            // each time the overlay changes.
            infoPanel.setVisibility(View.GONE);
            btnPlayPause.setVisibility(View.GONE);
            findViewById(R.id.btn_rewind).setVisibility(View.GONE);
            findViewById(R.id.btn_forward).setVisibility(View.GONE);
            seekTrack.setVisibility(View.GONE);
            return;
        }

        // Matched case-sensitively, unlike isTrailer, which ignores case.
        boolean isSeries = "series".equals(contentType);

        // Título do episódio acima (séries)
        TextView tvAbove = findViewById(R.id.info_title_above);
        if (isSeries && episodeTitle != null && !episodeTitle.isEmpty()) {
            tvAbove.setText(episodeTitle.toUpperCase());
            tvAbove.setVisibility(View.VISIBLE);
        }

        // Título principal
        TextView tvPrimary = findViewById(R.id.info_title_primary);
        if (title != null) tvPrimary.setText(title);

        // Gênero + estrela
        TextView tvGenre = findViewById(R.id.info_genre);
        View ivStar = findViewById(R.id.info_star);
        if (genre != null && !genre.isEmpty()) {
            tvGenre.setText(genre);
            tvGenre.setVisibility(View.VISIBLE);
            ivStar.setVisibility(View.VISIBLE);
        }

        // Avaliação
        LinearLayout metaRow = findViewById(R.id.info_meta_row);
        TextView tvRating    = findViewById(R.id.info_rating);
        // Ratings of "0" or "0.0" are treated like a missing rating, so the row is not made
        // visible for them.
        if (rating != null && !rating.isEmpty() && !"0".equals(rating) && !"0.0".equals(rating)) {
            tvRating.setText(rating);
            metaRow.setVisibility(View.VISIBLE);
        }

        // Sinopse (abaixo - séries priorizam sinopse do episódio)
        String synopsisText = (isSeries && episodeSynopsis != null
                                && !episodeSynopsis.isEmpty())
                                ? episodeSynopsis : synopsis;

        TextView tvSynopsis = findViewById(R.id.info_synopsis);
        if (synopsisText != null && !synopsisText.isEmpty()) {
            tvSynopsis.setText(synopsisText);
            tvSynopsis.setVisibility(View.VISIBLE);
        }

        // Barra de progresso cor primária
        progressFill.setBackgroundColor(parsedPrimaryColor);
        // The thumb is tinted rather than given a solid color, so it keeps its drawable shape
        // while taking the primary color.
        seekThumb.setBackgroundTintList(ColorStateList.valueOf(parsedPrimaryColor));

        // Badge qualidade
        qualityBadge.setBackgroundColor(parsedPrimaryColor);

        // Poster com cantos arredondados
        FrameLayout posterCard = findViewById(R.id.info_poster_card);
        ImageView posterImg    = findViewById(R.id.info_poster_image);
        // Clipping to the outline rounds the poster's corners with an 8 dp radius, computed from
        // the card's current size whenever the outline is requested.
        posterCard.setClipToOutline(true);
        posterCard.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dpToPx(8));
            }
        });
        if (poster != null && !poster.isEmpty()) {
            loadBitmapAsync(poster, posterImg);
        }
    }

    // -----------------------------------------------------------------------
    // Google Cast
    // -----------------------------------------------------------------------

    private void setupCasting() {
        // Any failure while getting the shared CastContext or building the cast views is printed
        // and swallowed, leaving playback local-only; fields assigned before the failure keep
        // their values.
        try {
            castContext = CastContext.getSharedInstance(this);
            sessionManager = castContext.getSessionManager();
            castPlayer = new CastPlayer(castContext);
            castPlayer.setSessionAvailabilityListener(
                new SessionAvailabilityListener() {
                    @Override
                    public void onCastSessionAvailable() {
                        // Sessão disponível; o sessionManagerListener cuida da troca
                    }

                    @Override
                    public void onCastSessionUnavailable() {
                        // Conteúdo local disponível novamente
                    }
                }
            );

            // In onCreate this runs before initializePlayer, so it stores null here, and
            // initializePlayer then makes the local player active.
            currentActivePlayer = player;

            // Adiciona o botão de cast ao topBar
            if (castButton == null) {
                castButton = new MediaRouteButton(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
                params.rightMargin = dpToPx(12);
                castButton.setLayoutParams(params);
                CastButtonFactory.setUpMediaRouteButton(this, castButton);
            }
            
            if (topBar != null) {
                // Remove do parent se já tiver um
                ViewGroup parent = (ViewGroup) castButton.getParent();
                // Index 1 puts the button after the first child of topBar, which must already hold
                // at least one child or addView throws.
                if (parent != null) parent.removeView(castButton);
                // Insere na posição 1 do topBar
                topBar.addView(castButton, 1); 
            }

            // Overlay exibido durante o casting
            castOverlay = new FrameLayout(this);
            // A black full-size overlay with a centered message, added last to the player view's
            // parent so it draws over the video; setCurrentPlayer shows it while casting.
            castOverlay.setBackgroundColor(Color.BLACK);
            castOverlay.setVisibility(View.GONE);
            
            TextView tvCasting = new TextView(this);
            tvCasting.setText("Transmitindo para a TV...");
            tvCasting.setTextColor(Color.WHITE);
            tvCasting.setGravity(Gravity.CENTER);
            castOverlay.addView(tvCasting);
            
            ((ViewGroup) playerView.getParent()).addView(castOverlay, 
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setCurrentPlayer(Player newPlayer) {
        // Returning early for the same player keeps repeated start and resume callbacks from
        // reloading the cast media.
        if (currentActivePlayer == newPlayer) return;
        
        if (currentActivePlayer != null) {
            // The outgoing player is paused before the switch, so the two never play at once.
            currentActivePlayer.pause();
        }

        currentActivePlayer = newPlayer;

        if (currentActivePlayer == castPlayer) {
            // Mudando para Cast
            playerView.setPlayer(null);
            castOverlay.setVisibility(View.VISIBLE);
            
            castPlayer.setMediaItem(createMediaItem(), player.getCurrentPosition());
            castPlayer.prepare();
            castPlayer.play();
        } else {
            // Voltando para Local
            playerView.setPlayer(player);
            castOverlay.setVisibility(View.GONE);
            
            // The local player picks up at the receiver's last position, e.g. a session that ends
            // at 12:30 resumes locally at 12:30.
            if (player != null && castPlayer != null) {
                player.seekTo(castPlayer.getCurrentPosition());
                player.prepare();
                player.play();
            }
        }
    }

    /**
     * Builds the item for the cast receiver with an explicit MIME type: a .ts extension wins, then
     * any URL containing ".m3u8" or "hls" is HLS, then ".mpd" is DASH; otherwise the type comes
     * from the extension lookup, which may yield null.
     */
    private MediaItem createMediaItem() {
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(title)
                .setArtworkUri(Uri.parse(poster != null ? poster : ""))
                .build();

        String urlLower = videoUrl != null ? videoUrl.toLowerCase() : "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlLower);
        String mimeType = "ts".equals(extension) ? MimeTypes.VIDEO_MP2T
                : (urlLower.contains(".m3u8") || urlLower.contains("hls")) ? MimeTypes.APPLICATION_M3U8
                : urlLower.contains(".mpd") ? MimeTypes.APPLICATION_MPD
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return new MediaItem.Builder()
                .setUri(videoUrl)
                .setMimeType(mimeType)
                .setMediaMetadata(metadata)
                .build();
    }

    // -----------------------------------------------------------------------
    // Zoom HUD
    // -----------------------------------------------------------------------

    private void setupZoomHud() {
        // Built in code and added, centered, to the content root; it stays hidden until cycleZoom
        // shows it.
        zoomHudView = new TextView(this);
        zoomHudView.setTextColor(Color.WHITE);
        zoomHudView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        zoomHudView.setTypeface(null, Typeface.BOLD);
        zoomHudView.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));
        zoomHudView.setVisibility(View.GONE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(dpToPx(8));
        zoomHudView.setBackground(bg);
        FrameLayout root = findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        zoomHudView.setLayoutParams(lp);
        root.addView(zoomHudView);
    }

    private void cycleZoom() {
        // Wraps with modulo, so the modes go fit, zoom, fill and back to fit. The label is
        // replaced and its hide timer restarted on each press, so rapid presses keep it on screen
        // until 1.5 s after the last one.
        zoomModeIndex = (zoomModeIndex + 1) % ZOOM_MODES.length;
        playerView.setResizeMode(ZOOM_MODES[zoomModeIndex]);
        if (zoomHudView != null) {
            zoomHudView.setText(ZOOM_LABELS[zoomModeIndex]);
            zoomHudView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideZoomHudRunnable);
            handler.postDelayed(hideZoomHudRunnable, 1500);
        }
    }

    private final Runnable hideZoomHudRunnable = () -> {
        if (zoomHudView != null) zoomHudView.setVisibility(View.GONE);
    };

    // -----------------------------------------------------------------------
    // Gesture HUD (brilho / volume)
    // -----------------------------------------------------------------------

    /**
     * Cria programaticamente os elementos HUD de brilho (esquerda) e volume (direita).
     * Adicionados à raiz da activity para ficarem sobre o PlayerView.
     */
    private void setupGestureHud() {
        FrameLayout root = getWindow().getDecorView().findViewById(android.R.id.content);

        // --- Brilho (esquerda) ---
        brightnessHud = createHudPanel(true);
        // These casts depend on createHudPanel's layout: the panel's only child is the
        // LinearLayout, which holds the icon at index 0 and the bar at index 1.
        LinearLayout brightInner = (LinearLayout) brightnessHud.getChildAt(0);
        brightnessIcon = (ImageView) brightInner.getChildAt(0);
        brightnessBar  = (ProgressBar) brightInner.getChildAt(1);
        brightnessIcon.setImageResource(R.drawable.ic_brightness);

        // --- Volume (direita) ---
        volumeHud = createHudPanel(false);
        LinearLayout volInner = (LinearLayout) volumeHud.getChildAt(0);
        volumeIcon = (ImageView) volInner.getChildAt(0);
        volumeBar  = (ProgressBar) volInner.getChildAt(1);
        volumeIcon.setImageResource(R.drawable.ic_volume);

        root.addView(brightnessHud);
        root.addView(volumeHud);

        // Aplica cor primária do tema ao tint dos ícones e barras
        brightnessIcon.setImageTintList(ColorStateList.valueOf(parsedPrimaryColor));
        brightnessBar.setProgressTintList(ColorStateList.valueOf(parsedPrimaryColor));
        volumeIcon.setImageTintList(ColorStateList.valueOf(parsedPrimaryColor));
        volumeBar.setProgressTintList(ColorStateList.valueOf(parsedPrimaryColor));
    }

    /**
     * Builds a hidden 60x160 dp rounded panel, centered vertically, on the start or end edge with
     * a 40 dp inset; isLeft picks the side and which margin is set.
     */
    private FrameLayout createHudPanel(boolean isLeft) {
        FrameLayout panel = new FrameLayout(this);
        panel.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(160));
        lp.gravity = (isLeft ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL;
        lp.leftMargin  = isLeft ? dpToPx(40) : 0;
        lp.rightMargin = isLeft ? 0 : dpToPx(40);
        panel.setLayoutParams(lp);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x88000000);
        bg.setCornerRadius(dpToPx(12));
        panel.setBackground(bg);

        // Conteúdo: ícone + barra vertical
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER);
        inner.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView icon = new ImageView(this);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dpToPx(28), dpToPx(28));
        iconLp.bottomMargin = dpToPx(8);
        icon.setLayoutParams(iconLp);
        inner.addView(icon);

        // A horizontal 0..100 ProgressBar turned by 270 degrees so it fills bottom to top; its
        // layout still reserves an 80 by 6 dp horizontal slot, since rotation does not change
        // layout bounds.
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setRotation(270f); // barra vertical
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(dpToPx(80), dpToPx(6));
        barLp.topMargin = dpToPx(35);
        bar.setLayoutParams(barLp);
        inner.addView(bar);

        panel.addView(inner);
        return panel;
    }

    /**
     * Hides both gesture HUDs at once; it is posted 1 s after a gesture ends.
     */
    private final Runnable hideGestureHudRunnable = () -> {
        if (brightnessHud != null) brightnessHud.setVisibility(View.GONE);
        if (volumeHud != null) volumeHud.setVisibility(View.GONE);
    };

    /**
     * The percent maps directly onto the 0..100 bar; bringToFront runs only when the panel first
     * appears, lifting it above siblings added after it, such as the zoom HUD.
     */
    private void showBrightnessHud(int percent) {
        if (brightnessHud == null) return;
        brightnessBar.setProgress(percent);
        if (brightnessHud.getVisibility() != View.VISIBLE) {
            brightnessHud.setVisibility(View.VISIBLE);
            brightnessHud.bringToFront();
        }
        // Oculta a dica de volume enquanto o brilho está ativo
        if (volumeHud != null) volumeHud.setVisibility(View.GONE);
    }

    /**
     * Mirror of showBrightnessHud for volume: it updates the bar, raises the panel when it first
     * shows and hides the brightness HUD.
     */
    private void showVolumeHud(int percent) {
        if (volumeHud == null) return;
        volumeBar.setProgress(percent);
        if (volumeHud.getVisibility() != View.VISIBLE) {
            volumeHud.setVisibility(View.VISIBLE);
            volumeHud.bringToFront();
        }
        if (brightnessHud != null) brightnessHud.setVisibility(View.GONE);
    }

    // -----------------------------------------------------------------------
    // ExoPlayer — tratamento de erros VOD/Live
    // -----------------------------------------------------------------------

    private void initializePlayer() {
        // Small buffers (min 1 s, max 2 s, 0.5 s before starting, 1 s after a rebuffer) make
        // playback start quickly, at the cost of less margin against network stalls.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1_000, 2_000, 500, 1_000)
                .build();

        // Kept in a field so updateNetworkSpeed can read its estimate; a new meter is made with
        // each player.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();

        // Cross-protocol redirects let an HTTP URL that redirects to HTTPS, or the reverse, still
        // load; connecting gives up after 8 s and reading after 10 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(10_000)
            .setAllowCrossProtocolRedirects(true);

        DefaultDataSource.Factory dataSourceFactory =
            new DefaultDataSource.Factory(this, httpFactory);

        // Decoder fallback lets playback try another decoder when the preferred one fails to
        // initialize.
        DefaultRenderersFactory renderersFactory =
            new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true);

        DefaultMediaSourceFactory mediaSourceFactory =
            new DefaultMediaSourceFactory(dataSourceFactory);

        player = new ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .setMediaSourceFactory(mediaSourceFactory)
            .build();
        // O player local é o ativo, exceto durante uma sessão de cast
        boolean casting = castPlayer != null && currentActivePlayer == castPlayer;
        if (!casting) currentActivePlayer = player;
        // Hides the poster placeholder on every move to the ready state, so it goes away once
        // frames can be shown.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && playerPlaceholder != null) {
                    playerPlaceholder.setVisibility(View.GONE);
                }
            }
        });

        playerView.setPlayer(player);

        // Detectar mime type correto baseado na extensão da URL
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(videoUrl);
        String urlLower = videoUrl != null ? videoUrl.toLowerCase() : "";
        // Only HLS and DASH get an explicit type here; other URLs are left for ExoPlayer to infer,
        // unlike createMediaItem, which also sets TS and extension-based types.
        if (urlLower.contains(".m3u8") || urlLower.contains("hls")) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (urlLower.contains(".mpd")) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MPD);
        }

        // Limites de velocidade para acompanhar a borda da live
        if (isLive) {
            // The player may vary its speed between 0.96x and 1.04x to hold its target offset from
            // the live edge.
            mediaItemBuilder.setLiveConfiguration(
                new MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.04f)
                    .setMinPlaybackSpeed(0.96f)
                    .build()
            );
        }

        player.setMediaItem(mediaItemBuilder.build());
        player.setPlayWhenReady(!casting);
        // A saved position of 0 is skipped, so a fresh start plays from the default position.
        if (!isLive && startPosition > 0) {
            player.seekTo(startPosition);
        }
        if (isLive) {
            // Live começa na posição padrão (borda ao vivo)
            player.seekToDefaultPosition();
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                btnPlayPause.setImageResource(
                    isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // On-demand playback that reaches the end closes the activity through
                // finishWithResult, which then reports completed as true because the state is
                // STATE_ENDED.
                if (playbackState == Player.STATE_ENDED && !isLive) {
                    finishWithResult();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Sizes with a zero dimension carry no resolution and are ignored, so the badge
                // keeps its last value.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    updateQualityBadge(videoSize.width, videoSize.height);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Player já liberado: ignora erros tardios
                if (player == null) return;

                // Atrás da janela ao vivo: volta para a borda
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // seekToDefaultPosition jumps back to the live edge, and prepare restarts
                    // loading after the error left the player idle.
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }

                // Fallback de HLS para MPEG-TS (uma única tentativa)
                if (!hasRetriedWithTs && videoUrl != null && videoUrl.contains(".m3u8")) {
                    // Set before the retry, so any later error goes to finishWithResult instead.
                    hasRetriedWithTs = true;
                    // The rewritten videoUrl persists, so a rebuilt player and createMediaItem
                    // both use the TS address from then on.
                    videoUrl = videoUrl.replace(".m3u8", ".ts");
                    
                    // The new item carries no MIME type and no live configuration, so the format
                    // is left for ExoPlayer to infer.
                    player.setMediaItem(new MediaItem.Builder().setUri(videoUrl).build());
                    if (isLive) player.seekToDefaultPosition();
                    player.prepare();
                } else {
                    // Any other error ends playback and returns the current position to the
                    // caller.
                    finishWithResult();
                }
            }
        });

        // Loading starts only after the item, the start position and all listeners are in place.
        player.prepare();
    }

    /**
     * Clearing the field is what onStart checks to know it must rebuild, and what the control
     * listeners check to ignore input.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // -----------------------------------------------------------------------
    // Overlay visibility
    // -----------------------------------------------------------------------

    private void toggleOverlay() {
        if (overlayVisible) setOverlayVisible(false);
        else showOverlayTemporarily();
    }

    /**
     * Shows the controls and restarts the AUTO_HIDE_MS countdown.
     */
    private void showOverlayTemporarily() {
        setOverlayVisible(true);
        resetAutoHide();
    }

    private void resetAutoHide() {
        handler.removeCallbacks(hideOverlayRunnable);
        handler.postDelayed(hideOverlayRunnable, AUTO_HIDE_MS);
    }

    /**
     * The top bar and cast button follow the overlay state for every content type; the info panel
     * and play button follow it only for non-trailers, and the rewind and forward buttons and the
     * seek track are not shown here.
     */
    private void setOverlayVisible(boolean show) {
        overlayVisible = show;
        int vis = show ? View.VISIBLE : View.GONE;
        topBar.setVisibility(vis);
        if (castButton != null) castButton.setVisibility(vis);

        // Trailers nunca exibem o painel de informações, independente do estado
        if (isTrailer()) {
            infoPanel.setVisibility(View.GONE);
            btnPlayPause.setVisibility(View.GONE);
            findViewById(R.id.btn_rewind).setVisibility(View.GONE);
            findViewById(R.id.btn_forward).setVisibility(View.GONE);
            seekTrack.setVisibility(View.GONE);
            return;
        }

        infoPanel.setVisibility(vis);
        btnPlayPause.setVisibility(vis);
    }

    // -----------------------------------------------------------------------
    // Progresso VOD
    // -----------------------------------------------------------------------

    private void updateNetworkSpeed() {
        // Skips the update before a meter exists and while it has no estimate, leaving the last
        // shown value.
        if (bandwidthMeter == null) return;
        long bps = bandwidthMeter.getBitrateEstimate();
        if (bps <= 0) return;
        
        String speed;
        // Uses 1024 as the divisor: above 1,048,576 bps the value shows with one decimal, e.g.
        // 3,145,728 gives "3.0 Mbps"; otherwise it shows whole units, e.g. 524,288 gives "512
        // Kbps".
        if (bps > 1024 * 1024) {
            speed = String.format(Locale.US, "%.1f Mbps", bps / (1024.0 * 1024.0));
        } else {
            speed = String.format(Locale.US, "%d Kbps", bps / 1024);
        }
        
        networkSpeedView.setText(speed);
        networkSpeedView.setVisibility(View.VISIBLE);
    }

    private void updateProgress() {
        // Live streams have no progress to show, and while isSeeking the drag on the track owns
        // the UI.
        if (player == null || isLive || isSeeking) return;
        // Both values are floored at 0, so an unset duration, which is negative, shows as "--:--"
        // instead of a negative time.
        long pos = Math.max(0, player.getCurrentPosition());
        long dur = Math.max(0, player.getDuration());
        updateProgressUi(pos, dur);
    }

    private void updateProgressUi(long pos, long dur) {
        timeCurrent.setText(formatMs(pos));
        timeTotal.setText(dur > 0 ? formatMs(dur) : "--:--");

        // The bar is sized only when the duration is known and the track has been laid out, since
        // with a zero width everything would land at 0.
        if (dur > 0 && seekTrack.getWidth() > 0) {
            // E.g. 45 s of 180 s on a 400 px track gives a fraction of 0.25 and a 100 px fill;
            // with a 20 px thumb the left margin is 90 px, and the clamp keeps it between 0 and
            // 380 px.
            float frac = (float) pos / dur;
            int trackW = seekTrack.getWidth();

            ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
            lp.width = (int)(trackW * frac);
            progressFill.setLayoutParams(lp);

            FrameLayout.LayoutParams thumbLp = (FrameLayout.LayoutParams) seekThumb.getLayoutParams();
            thumbLp.leftMargin = (int)(frac * trackW) - seekThumb.getWidth() / 2;
            // Manter dentro dos limites
            thumbLp.leftMargin = Math.max(0,
                Math.min(thumbLp.leftMargin, trackW - seekThumb.getWidth()));
            seekThumb.setLayoutParams(thumbLp);
        }
    }

    private void seekToFraction(float fraction) {
        if (player == null) return;
        long dur = player.getDuration();
        if (dur <= 0) return;
        // Clamping handles touches outside the track, whose X can be negative or beyond the width.
        fraction = Math.max(0f, Math.min(1f, fraction));
        player.seekTo((long)(fraction * dur));
        // The UI is refreshed at once from the player's reported position, so the bar follows the
        // finger without waiting for the tick.
        updateProgressUi(player.getCurrentPosition(), dur);
    }

    // -----------------------------------------------------------------------
    // Quality badge
    // -----------------------------------------------------------------------

    private void updateQualityBadge(int width, int height) {
        String label;
        // Using the longer side rates portrait and landscape frames alike, e.g. 1920x1080 and
        // 1080x1920 both give FHD, while 1280x720 gives HD.
        int pixels = Math.max(width, height);
        if      (pixels >= 3840) label = "4K";
        else if (pixels >= 1920) label = "FHD";
        else if (pixels >= 1280) label = "HD";
        else                     label = "SD";
        qualityBadge.setText(label);
        qualityBadge.setBackgroundColor(parsedPrimaryColor);
        qualityBadge.setVisibility(View.VISIBLE);
    }

    // -----------------------------------------------------------------------
    // Resultado da reprodução
    // -----------------------------------------------------------------------

    private void finishWithResult() {
        // The timers are cancelled first, so no tick or hide runs after the player is released.
        handler.removeCallbacks(tickRunnable);
        handler.removeCallbacks(hideOverlayRunnable);

        Intent result = new Intent();
        // The values are read before releasePlayer; when the player is already gone, the Intent
        // carries no extras, only RESULT_OK.
        if (player != null) {
            result.putExtra("completed",
                player.getPlaybackState() == Player.STATE_ENDED);
            // Floored at 0, so an unset position or duration is reported as 0 rather than a
            // negative sentinel.
            result.putExtra("currentPosition", Math.max(0L, player.getCurrentPosition()));
            result.putExtra("duration", Math.max(0L, player.getDuration()));
        }
        setResult(RESULT_OK, result);
        releasePlayer();
        finish();
    }

    // -----------------------------------------------------------------------
    // Utilitários
    // -----------------------------------------------------------------------

    private String formatMs(long ms) {
        // Truncates to whole seconds and adds an hour field only when needed, e.g. 3,725,000 ms
        // gives "1:02:05" and 65,000 ms gives "1:05".
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    protected int dpToPx(int dp) {
        // Truncates rather than rounds, e.g. 8 dp at density 2.75 gives 22 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Downloads and decodes the image on a single-use background thread and posts the bitmap to
     * the UI thread; any network or decode failure leaves the target unchanged.
     */
    private void loadBitmapAsync(String url, ImageView target) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.setConnectTimeout(6_000);
                conn.setReadTimeout(8_000);
                conn.connect();
                Bitmap bmp;
                try (InputStream in = conn.getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for data it cannot decode, and that case is skipped.
                if (bmp != null) {
                    runOnUiThread(() -> target.setImageBitmap(bmp));
                }
            } catch (Exception ignored) {
                // Falha silenciosa: placeholder permanece visível
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        // A thread termina ao fim do carregamento
        executor.shutdown();
    }

    /** Configura imersão total: sem barras de sistema, bordas até o limite da tela. */
    private void setupImmersiveMode() {
        // Drawing behind the system bars is why the top bar needs its inset padding listener.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat controller =
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Barras reaparecem temporariamente com deslize
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
