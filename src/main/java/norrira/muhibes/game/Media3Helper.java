package norrira.muhibes.game;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Rational;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.RepeatModeUtil;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import ets.Ets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Media3Helper {
    public static final String CLEARKEY = "clearkey";
    public static final String PLAYREADY = "playready";
    public static final String WIDEVINE = "widevine";
    private static final int TURBO_PROXY_PORT = 63001;
    private static final String TURBO_SCHEME = "turbo://";
    public static final String defaultUserAgent = "okhttp/4.9.0";
    private String cookie;
    private Context context;
    private ExoPlayer exoPlayer;
    private View mCustomView;
    private int mOriginalSystemUiVisibility;
    private String origin;
    private int originalIndex;
    private ViewGroup.LayoutParams originalLayoutParams;
    private ViewGroup originalParent;
    private CustomPlayerView playerView;
    private PictureInPictureParams.Builder pipBuilder;
    private String referer;
    private DefaultRenderersFactory renderersFactory;
    private TextView titleView;
    private TrackSelectionHelper trackSelectionHelper;
    private DefaultTrackSelector trackSelector;
    private String userAgent;
    private boolean isMuted = false;
    private long startTime = 0;
    private boolean isEngineInitialized = false;
    private final ExecutorService playlistExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Player.Listener turboListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }
        @Override
        public void onPlayerError(PlaybackException error) {
        }
    };

    public Media3Helper(Context context, CustomPlayerView customPlayerView) {
        this.context = context;
        this.playerView = customPlayerView;
        keepScreen(true);
        initTurboEngine();
    }

    private void initTurboEngine() {
        if (isEngineInitialized) return;
        try {
            String cachePath = context.getCacheDir().getAbsolutePath();
            long result = Ets.open("prod", "YOUR_CLIENT_ID", String.valueOf(TURBO_PROXY_PORT), cachePath);
            // Result codes 0 and 4 are both treated as a running engine
            if (result == 0 || result == 4) {
                isEngineInitialized = true;
                Log.d("TurboEngine", "Engine Ready on Port: " + TURBO_PROXY_PORT);
            } else {
                Log.e("TurboEngine", "Engine Failed with Code: " + result);
            }
        } catch (Throwable e) {
            Log.e("TurboEngine", "Error initializing engine: " + e.getMessage());
        }
    }

    public PlayerView getPlayerView() {
        return this.playerView;
    }

    public void setTitle(String title) {
        // titleView exists only after ensurePlayerInitialized, so calling this earlier just
        // returns. An empty title hides the bar.
        if (this.playerView == null || this.titleView == null || TextUtils.isEmpty(title)) {
            if (this.titleView != null) {
                this.titleView.setVisibility(View.GONE);
            }
            return;
        }
        this.titleView.setVisibility(View.VISIBLE);
        this.titleView.setText(title);
    }

    public void initializePlayer(String url) {
        if (url == null || url.isEmpty()) return;

        if (url.startsWith(TURBO_SCHEME)) {
            playTurboUrl(url);
            return;
        }

        if (isJsonPlaylist(url)) {
            playJsonPlaylist(url);
            return;
        }

        // Turbo and JSON playlist URLs return before this check. For them the check happens only
        // when a VpnBlockingHttpDataSource opens a request. Plain URLs below use the player's own
        // data source, so this is their only check.
        if (isVpnActive()) {
            Log.e("DEBUG", "VPN detected. Terminating application.");
            handleVpnAndExit();
            return;
        }

        ensurePlayerInitialized();

        try {
            this.exoPlayer.setMediaItem(new MediaItem.Builder().setUri(Uri.parse(url)).build());
            // A pending start position is used once and then cleared, so a later load starts at
            // the beginning.
            if (this.startTime > 0) {
                this.exoPlayer.seekTo(this.startTime);
                this.startTime = 0;
            }
            this.exoPlayer.prepare();
            this.exoPlayer.play();
        } catch (Exception unused) {
        }
    }

    /**
     * Idempotent. Everything below, including titleView, pipBuilder and trackSelectionHelper,
     * exists only after the first call.
     */
    private void ensurePlayerInitialized() {
        if (this.exoPlayer != null) {
            return;
        }

        this.trackSelector = new DefaultTrackSelector(context);
        this.renderersFactory = new DefaultRenderersFactory(this.context).forceEnableMediaCodecAsynchronousQueueing();

        ExoPlayer.Builder builder = new ExoPlayer.Builder(this.context, this.renderersFactory);
        builder.setSeekForwardIncrementMs(10000L);
        builder.setSeekBackIncrementMs(10000L);
        builder.setTrackSelector(this.trackSelector);

        this.exoPlayer = builder.build();

        // "ar" and "ara" are the two-letter and three-letter language codes, so tracks tagged
        // either way are preferred.
        this.exoPlayer.setTrackSelectionParameters(this.exoPlayer.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguages("ar", "ara")
                .build());

        this.playerView.setPlayer(this.exoPlayer);
        this.playerView.addListener();
        this.trackSelectionHelper = new TrackSelectionHelper(this.context, this.playerView, this.exoPlayer, this.trackSelector);

        this.playerView.setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL);
        this.playerView.setShowSubtitleButton(true);
        this.playerView.setFullscreenButtonClickListener(isFullscreen -> AndroidUtilities.runOnUIThread(() -> {
            if (isFullscreen) {
                this.onShowCustomView(this.playerView);
            } else {
                this.onHideCustomView();
            }
        }));

        int padding14 = AndroidUtilities.dp(14);
        int timePadding = this.context.getResources().getDimensionPixelOffset(R.dimen.exo_styled_bottom_bar_time_padding);
        FrameLayout backgroundControls = playerView.findViewById(R.id.exo_controls_background);

        this.titleView = new TextView(this.context);
        this.titleView.setBackgroundResource(R.color.ui_controls_background);
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.titleView.setPadding(padding14, timePadding, padding14, timePadding);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        this.titleView.setVisibility(View.GONE);
        this.titleView.setMaxLines(1);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        backgroundControls.addView(this.titleView);

        setupPlayerButtons();
    }

    private void setupPlayerButtons() {
        ((ImageButton) playerView.findViewById(R.id.exo_settings)).setImageResource(R.drawable.msg_settings_old);

        ImageButton trackBtn = playerView.findViewById(R.id.exo_track);
        trackBtn.setImageResource(R.drawable.menu_quality_hd);
        trackBtn.setOnClickListener(view -> showTrackSelection());

        ImageButton pipBtn = playerView.findViewById(R.id.exo_pip);
        pipBtn.setImageResource(R.drawable.ic_picture_in_picture_alt_24dp);
        pipBtn.setOnClickListener(view -> {
            if (this.context instanceof PlayerActivity) {
                ((PlayerActivity) this.context).pipMod();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.pipBuilder = new PictureInPictureParams.Builder();
        } else {
            pipBtn.setVisibility(View.GONE);
        }

        ImageButton muteBtn = playerView.findViewById(R.id.exo_mute);
        muteBtn.setImageResource(R.drawable.ic_volume_down_white);
        muteBtn.setOnClickListener(view -> {
            mutePlayer(!this.isMuted);
            this.isMuted = !this.isMuted;
            muteBtn.setImageResource(this.isMuted ? R.drawable.ic_volume_off_white : R.drawable.ic_volume_down_white);
        });

        ImageButton resizeBtn = playerView.findViewById(R.id.exo_resize);
        resizeBtn.setImageResource(R.drawable.ic_aspect_ratio_24dp);
        resizeBtn.setOnClickListener(view -> playerView.toggleResizeMode());
    }

    public void playTurboUrl(String url) {
        try {
            ensurePlayerInitialized();
            // This retries engine start-up if the constructor attempt failed. After a success the
            // guard makes it a no-op.
            initTurboEngine();
            Ets.sendPassword(url, "YOUR_PASSWORD");
            // The local engine proxies the turbo stream as DASH
            String proxyUrl = "http://127.0.0.1:" + TURBO_PROXY_PORT + "/live/me_channel?me_url=" + url;
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(defaultUserAgent)
                    .setAllowCrossProtocolRedirects(true);
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://egyfilm.app/");
            headers.put("Connection", "keep-alive");
            httpFactory.setDefaultRequestProperties(headers);
            DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this.context, new VpnBlockingHttpDataSource.Factory(httpFactory, this));
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(proxyUrl))
                    .setMimeType(MimeTypes.APPLICATION_MPD)
                    .build();
            MediaSource mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // One listener: the player holds its listeners as a set, so adding it again is a no-op.
            this.exoPlayer.addListener(turboListener);
            // Stopping first drops the current source before the proxy DASH source is set.
            this.exoPlayer.stop();
            this.exoPlayer.setMediaSource(mediaSource);
            this.exoPlayer.prepare();
            this.exoPlayer.play();
        } catch (Exception e) {
            Log.e("TurboEngine", "Error playing turbo url: " + e.getMessage());
        }
    }

    public void keepScreen(boolean on) {
        // Contexts that are not an Activity are ignored.
        if ((this.context instanceof Activity)) {
            if (on)
                ((Activity) this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                ((Activity) this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * pipBuilder exists only after ensurePlayerInitialized has run on API 26 or later.
     */
    public void enterPictureInPictureMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Rational aspectRatio = new Rational(16, 9);
            pipBuilder.setAspectRatio(aspectRatio);
            ((Activity) context).enterPictureInPictureMode(pipBuilder.build());
        }
    }

    private boolean isInPictureInPictureModeCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ((Activity) this.context).isInPictureInPictureMode();
    }

    public void setControllerVisibility(boolean show) {
        if (!show) {
            this.playerView.hideController();
        } else {
            this.playerView.showController();
        }
    }

    public void mutePlayer(boolean mute) {
        if (this.exoPlayer != null) {
            this.exoPlayer.setVolume(mute ? 0f : 1f);
        }
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }


    public void setOrigin(String origin) {
        this.origin = origin;
    }


    public void expandScren() {
        AndroidUtilities.runOnUIThread(this::onHideCustomView);
    }

    public void onHideCustomView() {
        if (this.mCustomView != null) {
            ((FrameLayout) ((Activity) this.context).getWindow().getDecorView()).removeView(this.mCustomView);
            ViewGroup viewGroup = this.originalParent;
            if (viewGroup != null) {
                viewGroup.addView(this.playerView, this.originalIndex, this.originalLayoutParams);
            }
            this.mCustomView = null;
            ((Activity) this.context).getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            ((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * A second call while fullscreen exits instead. The player must have a ViewGroup parent; its
     * parent, index and layout params are saved so onHideCustomView can put it back in the same
     * slot.
     */
    public void onShowCustomView(View view) {
        if (this.mCustomView != null) {
            onHideCustomView();
            return;
        }
        this.mCustomView = view;
        this.mOriginalSystemUiVisibility = ((Activity) this.context).getWindow().getDecorView().getSystemUiVisibility();
        this.originalParent = (ViewGroup) this.playerView.getParent();
        this.originalIndex = this.originalParent.indexOfChild(this.playerView);
        this.originalLayoutParams = this.playerView.getLayoutParams();
        this.originalParent.removeView(this.playerView);
        ((FrameLayout) ((Activity) this.context).getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((Activity) this.context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void stopPlayback() {
        if (this.exoPlayer != null) {
            this.exoPlayer.pause();
            this.exoPlayer.seekTo(0);
            this.exoPlayer.stop();
            this.exoPlayer.clearMediaItems();
        }
    }

    /**
     * Matches by substring on interfaces that are up, so "tun0" or "ppp1" count. If the interfaces
     * can't be listed, this reports false.
     */
    public boolean isVpnActive() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()) {
                    String name = networkInterface.getName();
                    if (name.contains("tun") ||
                            name.contains("ppp") ||
                            name.contains("pptp") ||
                            name.contains("vpn") ||
                            name.contains("ipsec") ||
                            name.contains("openvpn") ||
                            name.contains("wireguard") ||
                            name.contains("sstp") ||
                            name.contains("ipip")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void handleVpnAndExit() {
        // Posted to the UI thread because callers include data source threads. The isFinishing
        // guard stops repeated opens from exiting again once finishing has begun.
        AndroidUtilities.runOnUIThread(() -> {
            if (!(context instanceof Activity))
                return;

            Activity activity = (Activity) context;
            if (activity.isFinishing())
                return;

            AndroidUtilities.showToast("VPN detected. Closing app.");
            releasePlayer();
            activity.finishAffinity();
            System.exit(0);
        });
    }

    public void initializePlayerWithSubtitles(String videoUrl, String subtitleUrl, long startAt) {
        ensurePlayerInitialized();
        Uri subtitleUri = Uri.parse(subtitleUrl);
        MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration
                .Builder(subtitleUri)
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage("ar")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build();
        List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
        subtitles.add(subtitle);
        Uri videoUri = Uri.parse(videoUrl);
        MediaItem mediaItem = new MediaItem.Builder().setUri(videoUri).setSubtitleConfigurations(subtitles).build();
        this.exoPlayer.setMediaItem(mediaItem);
        // Seeks to startAt every time, even 0. The pending startTime field is neither used nor
        // cleared here.
        this.exoPlayer.seekTo(startAt);
        this.exoPlayer.prepare();
        this.exoPlayer.play();
    }

    public long currentTimeMs() {
        if (this.exoPlayer != null)
            return this.exoPlayer.getCurrentPosition();
        return 0;
    }

    public void initializePlayerWithLicense(String url, String licenseUrl, String drmScheme) {
        ensurePlayerInitialized();
        Uri uri = Uri.parse(url);
        DefaultDataSource.Factory dataSourceFactory = createDataSourceFactory();
        UUID drmUuid = getDrmSchemeUuid(drmScheme);
        MediaItem.DrmConfiguration drmConfig = new MediaItem.DrmConfiguration.Builder(drmUuid)
                .setLicenseUri(licenseUrl)
                .build();

        MediaSource mediaSource = createMediaSource(
                new MediaItem.Builder().setUri(uri).setDrmConfiguration(drmConfig).build(),
                dataSourceFactory
        );
        this.exoPlayer.setMediaSource(mediaSource);
        if (this.startTime > 0) {
            this.exoPlayer.seekTo(this.startTime);
            this.startTime = 0;
        }
        this.exoPlayer.prepare();
        this.exoPlayer.play();
    }

    public void initializePlayerWithClearKey(String url, String key, String drmScheme) {
        // Expects "kid:key" and returns without playing for anything else, including a license URL
        // passed by mistake. With more than one colon, only the first two fields are used.
        if (!key.contains(":") || key.contains("http://") || key.contains("https://")) return;
        ensurePlayerInitialized();
        // For "media|extra", only the text before the first '|' is played.
        String mediaUrl = url.contains("|") ? url.split("\\|")[0] : url;
        // key is given as "kid:key" in hex
        String[] parts = key.split(":");
        String keyId = parts[0];
        String keyValue = parts[1];
        // ClearKey JSON (the W3C EME JWK set) wants unpadded base64url. A 16-byte key gives 24
        // standard base64 characters including "==", so 22 characters here.
        String base64k = Base64.encodeToString(hexStringToByteArray(keyValue), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String base64kid = Base64.encodeToString(hexStringToByteArray(keyId), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        String clearKeyJson = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + base64k + "\",\"kid\":\"" + base64kid + "\"}],\"type\":\"temporary\"}";
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(mediaUrl)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .build();
        // With clear samples allowed, unencrypted leading content plays before the key session
        // opens. LocalMediaDrmCallback answers every key request with the same JSON.
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setPlayClearSamplesWithoutKeys(true)
                .setMultiSession(false)
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new LocalMediaDrmCallback(clearKeyJson.getBytes()));
        DefaultDataSource.Factory dataSourceFactory = createDataSourceFactory();
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider(item -> drmSessionManager);
        // Released, not just stopped: a track selector serves one player at a time.
        this.exoPlayer.release();
        // This builds a second player from the renderersFactory and trackSelector that
        // ensurePlayerInitialized created, so that call must run first. The new instance carries
        // the media source factory holding the local ClearKey session manager.
        this.exoPlayer = new ExoPlayer.Builder(this.context, this.renderersFactory)
                .setTrackSelector(this.trackSelector)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        this.playerView.setPlayer(this.exoPlayer);
        this.playerView.addListener();
        this.trackSelectionHelper = new TrackSelectionHelper(this.context, this.playerView, this.exoPlayer, this.trackSelector);
        this.exoPlayer.setMediaItem(mediaItem);
        if (this.startTime > 0) {
            this.exoPlayer.seekTo(this.startTime);
            this.startTime = 0;
        }
        this.exoPlayer.prepare();
        this.exoPlayer.play();
    }

    /**
     * Two hex digits per byte, so the length must be even; an odd length throws on the last pair.
     * For example, "0aff" gives {0x0A, (byte)0xFF}. Character.digit returns -1 for non-hex
     * characters, and those are not rejected.
     */
    private byte[] hexStringToByteArray(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }

        return data;
    }

    private UUID getDrmSchemeUuid(String drmScheme) {
        // Compared lower-cased, so "PlayReady" matches. Unknown names fall back to Widevine, and a
        // null scheme throws.
        switch (drmScheme.toLowerCase()) {
            case CLEARKEY:
                return C.CLEARKEY_UUID;
            case PLAYREADY:
                return C.PLAYREADY_UUID;
            case WIDEVINE:
            default:
                return C.WIDEVINE_UUID;
        }
    }

    /**
     * Headers are captured when the factory is built. Calling setCookie, setReferer or setOrigin
     * later does not change a source that is already playing.
     */
    private DefaultDataSource.Factory createDataSourceFactory() {
        return new DefaultDataSource.Factory(this.context, new VpnBlockingHttpDataSource.Factory(new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent != null ? userAgent : defaultUserAgent)
                .setDefaultRequestProperties(buildHttpHeaders()), this));
    }

    /**
     * Unset fields are left out rather than sent empty.
     */
    private Map<String, String> buildHttpHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (this.cookie != null) {
            headers.put("Cookie", this.cookie);
        }
        if (this.referer != null) {
            headers.put("Referer", this.referer);
        }
        if (this.origin != null) {
            headers.put("Origin", this.origin);
        }
        return headers;
    }

    private MediaSource createMediaSource(MediaItem mediaItem, DefaultDataSource.Factory dataSourceFactory) {
        // The type is inferred from the URI's extension (.mpd, .m3u8, .ism). Anything else is
        // loaded as a progressive file.
        int type = Util.inferContentType(mediaItem.localConfiguration.uri);
        switch (type) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            default:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
    }

    private void showTrackSelection() {
        if (this.exoPlayer != null && this.trackSelectionHelper != null) {
            this.trackSelectionHelper.showTrackSelection();
        }
    }

    public void onStart() {
        onResume();
    }

    public void onStop() {
        onPause();
    }

    public void finish() {
        onDestroy();
    }

    /**
     * While in picture-in-picture, playback and the keep-screen flag are left untouched.
     */
    public void onPause() {
        // Keep playing while in picture-in-picture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureModeCompat()) {

        } else if (this.exoPlayer != null) {
            keepScreen(false);
            this.exoPlayer.pause();
        }
    }

    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureModeCompat()) {

        } else if (this.exoPlayer != null) {
            keepScreen(true);
            this.exoPlayer.play();
        }
    }

    public void onDestroy() {
        releasePlayer();
        playlistExecutor.shutdown();
    }

    public void seekBySeconds(long seconds) {
        if (this.exoPlayer != null) {
            // For example, at 5000 ms with -10 seconds the result is -5000, which is clamped to 0.
            long newPosition = this.exoPlayer.getCurrentPosition() + (seconds * 1000);
            this.exoPlayer.seekTo(Math.max(newPosition, 0));
        }
    }

    public void startTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * exoPlayer is set to null so a later ensurePlayerInitialized builds a fresh player.
     */
    private void releasePlayer() {
        if (this.exoPlayer != null) {
            keepScreen(false);
            this.exoPlayer.release();
            this.exoPlayer = null;
        }
    }

    /**
     * If the JSON is invalid, the map holds whatever was read before the failure, which is empty
     * when the object can't be parsed. Values are taken as strings.
     */
    private Map<String, String> jsonToMap(String jsonStr) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    public void playWithHeaders(String mediaUrl, String headersJson) {
        ensurePlayerInitialized();
        Map<String, String> headersMap = jsonToMap(headersJson);
        String currentUA = (userAgent != null ? userAgent : defaultUserAgent);
        // Only the exact key "User-Agent" overrides the agent. Cookie, referer and origin from the
        // setters are not applied here; only the JSON headers are sent.
        if (headersMap.containsKey("User-Agent")) {
            currentUA = headersMap.get("User-Agent");
        }
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(currentUA)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headersMap);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                this.context,
                new VpnBlockingHttpDataSource.Factory(httpFactory, this)
        );
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(mediaUrl)).build();
        MediaSource mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem);
        this.exoPlayer.setMediaSource(mediaSource);
        if (this.startTime > 0) {
            this.exoPlayer.seekTo(this.startTime);
            this.startTime = 0;
        }
        this.exoPlayer.prepare();
        this.exoPlayer.play();
    }

    public static boolean isJsonPlaylist(String url) {
        if (url == null || url.isEmpty()) return false;
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        return lowerUrl.contains(".json") && !lowerUrl.startsWith("data:");
    }

    public void playJsonPlaylist(String url) {
        if (url == null || url.isEmpty()) return;
        playlistExecutor.submit(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestProperty("User-Agent", userAgent != null ? userAgent : defaultUserAgent);
                // A non-200 response posts nothing, so no playback starts and there is no
                // fallback.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    String response = sb.toString().trim();
                    String baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
                    String finalPlaylist = null;
                    if (response.startsWith("#EXTM3U")) {
                        finalPlaylist = resolveRelativeUrls(response, baseUrl);
                    } else {
                        finalPlaylist = buildM3u8FromJson(response, baseUrl);
                    }
                    if (finalPlaylist != null) {
                        final String content = finalPlaylist;
                        // ExoPlayer is used only from the main looper, so results are handed back
                        // through mainHandler.
                        mainHandler.post(() -> playInMemoryM3u8(content, url));
                    } else {
                        mainHandler.post(() -> initializePlayerWithJsonSource(url));
                    }
                }
            } catch (Exception e) {
                mainHandler.post(() -> initializePlayerWithJsonSource(url));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    private String resolveRelativeUrls(String playlist, String baseUrl) {
        StringBuilder sb = new StringBuilder();
        String[] lines = playlist.split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith("http")) {
                sb.append(UriUtil.resolve(baseUrl, trimmed)).append("\n");
            } else {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    private String buildM3u8FromJson(String json, String baseUrl) {
        try {
            JSONArray streams = null;
            // Accepts a top-level array, or an object holding the first of "streams", "sources" or
            // "playlists" that is present. Any parse error returns null, and the caller then falls
            // back to treating the URL as HLS.
            if (json.startsWith("[")) streams = new JSONArray(json);
            else {
                JSONObject obj = new JSONObject(json);
                for (String key : new String[]{"streams", "sources", "playlists"}) {
                    if (obj.has(key)) { streams = obj.getJSONArray(key); break; }
                }
            }
            if (streams == null) return null;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                // An entry with neither "url" nor "src" yields "", which becomes just baseUrl. An
                // empty array still returns "#EXTM3U\n", not null, so no fallback happens.
                String url = s.optString("url", s.optString("src"));
                if (!url.startsWith("http")) url = UriUtil.resolve(baseUrl, url);
                // An HLS master playlist requires BANDWIDTH on every variant. The same fixed value
                // is written for all entries, so their order decides the starting variant, not
                // real bitrates.
                m3u8.append("#EXT-X-STREAM-INF:BANDWIDTH=500000\n").append(url).append("\n");
            }
            return m3u8.toString();
        } catch (Exception e) { return null; }
    }

    private void playInMemoryM3u8(String playlistContent, String originalUrl) {
        try {
            // A single fixed cache file is overwritten on each call. Every variant URL was made
            // absolute, so the file's own location doesn't affect resolution.
            File file = new File(context.getCacheDir(), "temp.m3u8");
            FileWriter fw = new FileWriter(file, false);
            fw.write(playlistContent); fw.flush(); fw.close();
            ensurePlayerInitialized();
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.fromFile(file)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
            MediaSource source = new HlsMediaSource.Factory(createDataSourceFactory()).createMediaSource(mediaItem);
            exoPlayer.setMediaSource(source);
            exoPlayer.prepare();
            exoPlayer.play();
        } catch (Exception e) { initializePlayerWithJsonSource(originalUrl); }
    }

    private void initializePlayerWithJsonSource(String url) {
        ensurePlayerInitialized();
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
        MediaSource source = new HlsMediaSource.Factory(createDataSourceFactory()).createMediaSource(mediaItem);
        exoPlayer.setMediaSource(source);
        exoPlayer.prepare();
        exoPlayer.play();

    }

    private static class VpnBlockingHttpDataSource implements DataSource {
        private final HttpDataSource upstream;
        private final Media3Helper media3Helper;

        public VpnBlockingHttpDataSource(HttpDataSource upstream, Media3Helper media3Helper) {
            this.upstream = upstream;
            this.media3Helper = media3Helper;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            if (media3Helper.isVpnActive()) {
                media3Helper.handleVpnAndExit();
                throw new IOException("VPN");
            }

            return upstream.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return upstream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            upstream.close();
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            upstream.addTransferListener(listener);
        }

        public static class Factory implements DataSource.Factory {
            private final HttpDataSource.Factory upstreamFactory;
            private final Media3Helper media3Helper;

            public Factory(HttpDataSource.Factory upstreamFactory, Media3Helper media3Helper) {
                this.upstreamFactory = upstreamFactory;
                this.media3Helper = media3Helper;
            }

            @Override
            public VpnBlockingHttpDataSource createDataSource() {
                return new VpnBlockingHttpDataSource(upstreamFactory.createDataSource(), media3Helper);
            }
        }
    }
}
