/*
 * Tests PlayerActivity and its Media3Helper on a three-second silent WAV served on loopback. They
 * cover the title bar, the Arabic audio preference and the error display. They also check that an
 * empty URL loads nothing, that the start time is used only once, controller visibility and seek
 * clamping. A last test walks stop, start, stopPlayback and finish, and checks the keep-screen-on
 * flag at each step.
 */
package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private String wavUrl;

    @Before
    public void serveWav() throws Exception {
        files.put("/clip.wav", PlayerTestSupport.wav(3));
        wavUrl = serve() + "/clip.wav";
    }

    /**
     * Treats the last child of the controls background as the title bar; adding a view after it
     * there would break these checks.
     */
    private static TextView titleBar(PlayerActivity activity) {
        ViewGroup background = activity.findViewById(R.id.exo_controls_background);
        return (TextView) background.getChildAt(background.getChildCount() - 1);
    }

    private static boolean keepsScreenOn(PlayerActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void opensUrlWithTitleAndPlaysIt() {
        PlayerActivity activity = launch("url", wavUrl, "title", "Film");
        Player player = player(activity);

        assertEquals(View.VISIBLE, titleBar(activity).getVisibility());
        assertEquals("Film", titleBar(activity).getText().toString());
        // Arabic is set as a preferred audio language even though the WAV has no language tag.
        assertTrue(player.getTrackSelectionParameters().preferredAudioLanguages.contains("ar"));
        assertTrue(waitFor(() -> player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO)));
        // The WAV decodes to raw PCM as the first group, and 3 s of 8 kHz mono gives a duration of
        // 3000 ms.
        Tracks.Group audio = player.getCurrentTracks().getGroups().get(0);
        assertEquals(MimeTypes.AUDIO_RAW, audio.getTrackFormat(0).sampleMimeType);
        assertEquals(3000, player.getDuration());

        // An empty title hides the bar instead of showing a blank one.
        activity.media3Helper.setTitle("");
        assertEquals(View.GONE, titleBar(activity).getVisibility());
    }

    @Test
    public void failedPlaybackShowsItsErrorOnTheView() {
        // The test server answers 404 for this path, and that 404 becomes the player error shown.
        PlayerActivity activity = launch("url", wavUrl.replace("clip.wav", "missing.wav"));
        assertTrue(waitFor(() -> player(activity).getPlayerError() != null));
        TextView error = activity.findViewById(R.id.exo_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(player(activity).getPlayerError().getMessage(), error.getText().toString());
    }

    @Test
    public void emptyUrlLoadsNothing() {
        PlayerActivity activity = launch("url", "", "title", "Film");
        // An empty URL leaves the view with no player, not with a player in an error state.
        assertNull(activity.media3Helper.getPlayerView().getPlayer());
    }

    @Test
    public void startTimeIsUsedOnce() {
        PlayerActivity activity = launch("url", wavUrl, "start_time", "1500");
        assertTrue(player(activity).getCurrentPosition() >= 1500);

        // A later initializePlayer on the same helper starts at 0, because the first start used up
        // the start time.
        activity.media3Helper.initializePlayer(wavUrl);
        assertEquals(0, player(activity).getCurrentPosition());
    }

    @Test
    public void controllerHidesAndShows() {
        PlayerActivity activity = launch("url", wavUrl);
        CustomPlayerView view = (CustomPlayerView) activity.media3Helper.getPlayerView();
        // Hiding is checked at once, while showing is checked with waitFor because it may finish
        // after the call.
        activity.media3Helper.setControllerVisibility(false);
        assertFalse(view.isControllerFullyVisible());
        activity.media3Helper.setControllerVisibility(true);
        assertTrue(waitFor(view::isControllerFullyVisible));
    }

    @Test
    public void seekBySecondsClampsAtZero() {
        PlayerActivity activity = launch("url", wavUrl);
        // Paused so the position cannot move between the seeks and the reads.
        player(activity).pause();
        player(activity).seekTo(1000);
        // 1000 ms plus 1 s gives 2000; 2000 minus 5 s would be -3000 and is clamped to 0.
        activity.media3Helper.seekBySeconds(1);
        assertEquals(2000, activity.media3Helper.currentTimeMs());
        activity.media3Helper.seekBySeconds(-5);
        assertEquals(0, activity.media3Helper.currentTimeMs());
    }

    @Test
    public void lifecyclePausesPlaysAndReleases() {
        PlayerActivity activity = launch("url", wavUrl);
        Player player = player(activity);
        Media3Helper helper = activity.media3Helper;
        assertTrue(player.getPlayWhenReady());
        assertTrue(keepsScreenOn(activity));

        // onStop pauses and clears the keep-screen-on flag, and onStart restores both.
        helper.onStop();
        assertFalse(player.getPlayWhenReady());
        assertFalse(keepsScreenOn(activity));
        helper.onStart();
        assertTrue(player.getPlayWhenReady());
        assertTrue(keepsScreenOn(activity));

        helper.seekBySeconds(2);
        // After the 2 s seek, stopPlayback puts the position back to 0, goes idle and empties the
        // media items, but the same player object is still used.
        helper.stopPlayback();
        assertEquals(0, player.getCurrentPosition());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(0, player.getMediaItemCount());

        // finish releases the player; currentTimeMs then reads 0 and the flag stays cleared.
        helper.finish();
        assertEquals(0, helper.currentTimeMs());
        assertFalse(keepsScreenOn(activity));
        assertTrue(((ExoPlayer) player).isReleased());
    }
}
