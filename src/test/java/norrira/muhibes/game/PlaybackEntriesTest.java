/*
 * Tests the four start paths that PlayerActivity chooses ahead of plain playback: a JSON map of
 * headers, a side-loaded subtitle with a start time, a licence server with a scheme given by name,
 * and a clear-key pair. The media are a silent WAV, an SRT file and the two-quality DASH manifest,
 * all served on loopback by PlayerTestSupport.
 */
package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.collectTexts;
import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.requested;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEntriesTest {
    private String base;

    @Before
    public void serveMedia() throws Exception {
        base = serve();
        files.put("/entries/clip.wav", PlayerTestSupport.wav(3));
        // One cue over the first three seconds, so a start at 1000 ms falls inside it.
        files.put("/entries/clip.srt", "1\n00:00:00,000 --> 00:00:03,000\nمرحبا\n".getBytes());
        files.put("/entries/clear.mpd", PlayerTestSupport.mpd());
    }

    @Test
    public void headersJsonIsSentAndItsUserAgentWins() {
        files.put("/entries/headers.wav", PlayerTestSupport.wav(1));
        // A user_agent setter and a User-Agent in the headers JSON are both given; the server must
        // see the JSON value.
        launch("url", base + "/entries/headers.wav", "user_agent", "SetterAgent/1",
                "headers", "{\"User-Agent\": \"JsonAgent/2\", \"X-Token\": \"abc\"}");

        assertTrue(waitFor(() -> requested("/entries/headers.wav") != null));
        Headers headers = requested("/entries/headers.wav");
        assertEquals("JsonAgent/2", headers.getFirst("User-Agent"));
        assertEquals("abc", headers.getFirst("X-Token"));
    }

    @Test
    public void sideLoadedSubtitlesAreArabicAndSelectedFromTheStartTime() {
        PlayerActivity activity = launch("url", base + "/entries/clip.wav", "subtitle", base + "/entries/clip.srt",
                "start_time", "1000");
        Player player = player(activity);
        // The seek to the start time has already taken effect when launch returns.
        assertTrue(player.getCurrentPosition() >= 1000);

        assertTrue(waitFor(() -> player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT)));
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                // The side-loaded text track carries the Arabic language tag.
                assertEquals("ar", group.getTrackFormat(0).language);
            }
        }
    }

    @Test
    public void licenceServerAndSchemeByNameGoWithTheMedia() {
        // The scheme is given by its name, PlayReady, and must map to the PlayReady UUID.
        PlayerActivity activity = launch("url", base + "/entries/clear.mpd", "license_url", base + "/licence",
                "drm_scheme", "PlayReady");
        MediaItem.DrmConfiguration drm = player(activity).getCurrentMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.PLAYREADY_UUID, drm.scheme);
        assertEquals(Uri.parse(base + "/licence"), drm.licenseUri);
        // 4000 ms matches the manifest's PT4S, so the clear manifest still loads with a DRM
        // configuration attached.
        assertTrue(waitFor(() -> player(activity).getDuration() == 4000));

        // An unknown scheme name falls back to Widevine.
        activity.media3Helper.initializePlayerWithLicense(base + "/entries/clear.mpd", base + "/licence", "unknown");
        assertEquals(C.WIDEVINE_UUID, player(activity).getCurrentMediaItem().localConfiguration.drmConfiguration.scheme);
    }

    @Test
    public void clearKeyPairPlaysOnTheRebuiltPlayerAndOtherKeysLoadNothing() {
        PlayerActivity activity = launch("url", base + "/entries/clear.mpd",
                "drm_key", "00112233445566778899aabbccddeeff:ffeeddccbbaa99887766554433221100");
        assertTrue(waitFor(() -> player(activity).getDuration() == 4000));
        assertTrue(waitFor(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO)));
        // A quality dialog that lists the 360p row shows that the clear-key path has loaded the
        // video tracks.
        activity.findViewById(R.id.exo_track).performClick();
        List<String> texts = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("640 × 360")));

        Player first = player(activity);
        // A new clear-key start replaces the player object; the manifest path is not in the served
        // files, so the 404 becomes a player error.
        activity.media3Helper.initializePlayerWithClearKey(base + "/entries/missing.mpd", "0011:2233", Media3Helper.CLEARKEY);
        assertNotSame(first, player(activity));
        assertTrue(waitFor(() -> player(activity).getPlayerError() != null));
        TextView error = activity.findViewById(R.id.exo_error_message);
        // The error view shows the same text as the rebuilt player's error.
        assertEquals(player(activity).getPlayerError().getMessage(), error.getText().toString());

        // A key with no colon, or a URL-like value, loads nothing: the view ends up with no
        // player.
        assertNull(player(launch("url", base + "/entries/clear.mpd", "drm_key", "00112233")));
        assertNull(player(launch("url", base + "/entries/clear.mpd", "drm_key", "https://licence.test/k:v")));
    }
}
