/*
 * Robolectric tests for the player's control buttons. Each test launches the screen on a locally
 * served DASH manifest with two qualities. It clicks one control by id through press, runs the
 * main looper, and then checks the effect on a dialog, the view tree, the orientation, the volume
 * and its icon, or the resize mode.
 */
package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.collectTexts;
import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.media3.common.C;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private PlayerActivity activity;

    /**
     * Runs before each test, so every test starts from a new activity playing the 360p/720p
     * manifest that PlayerTestSupport.mpd builds.
     */
    @Before
    public void openDashWithTwoQualities() throws Exception {
        files.put("/controls/two.mpd", PlayerTestSupport.mpd());
        activity = launch("url", serve() + "/controls/two.mpd");
    }

    /**
     * Clicks the control found inside the player view, then idles the main looper 10 ms so posted
     * UI work such as a dialog or reparenting has run before any assertion.
     */
    private void press(int id) {
        activity.media3Helper.getPlayerView().findViewById(id).performClick();
        PlayerTestSupport.idle(10);
    }

    @Test
    public void qualityButtonShowsTheVideoTracks() {
        // Waits until the manifest is parsed, because the dialog lists the tracks the player holds
        // when the button is clicked.
        assertTrue(waitFor(() -> player(activity).getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO)));
        press(R.id.exo_track);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        // Rows begin with width × height; 640 × 360 comes from 360 * 16 / 9 = 640 in the served
        // manifest, and 1280 × 720 from 720 * 16 / 9.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("640 × 360")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("1280 × 720")));
    }

    @Test
    public void fullscreenButtonMovesThePlayerOntoTheDecorViewAndBack() {
        View view = activity.media3Helper.getPlayerView();
        ViewGroup parent = (ViewGroup) view.getParent();
        press(R.id.exo_fullscreen);
        // In fullscreen the player view is moved onto the window's decor view and landscape is
        // requested.
        assertSame(activity.getWindow().getDecorView(), view.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        press(R.id.exo_fullscreen);
        assertSame(parent, view.getParent());
        // Index 0 checks that the view returns to its old position in the parent, not only to the
        // old parent.
        assertEquals(0, parent.indexOfChild(view));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void pipButtonEntersPictureInPictureAndPlaybackGoesOn() {
        press(R.id.exo_pip);
        assertTrue(activity.isInPictureInPictureMode());
        // Robolectric does not call back as the system does on entering PiP.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        // The controls hide through setControllerVisibility(false), which the activity calls on
        // the PiP change; waitFor allows the hide to finish.
        assertTrue(waitFor(() -> !activity.media3Helper.getPlayerView().isControllerFullyVisible()));

        // onPause is called on the helper directly, and playWhenReady stays true, so playback is
        // not paused while in PiP.
        activity.media3Helper.onPause();
        assertTrue(player(activity).getPlayWhenReady());
    }

    @Test
    public void muteButtonTogglesVolumeAndShowsTheState() {
        ImageButton mute = activity.findViewById(R.id.exo_mute);
        press(R.id.exo_mute);
        // The first press sets the volume to exactly 0; the icon is checked through the resource
        // id that the Robolectric shadow records for the drawable.
        assertEquals(0f, player(activity).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_off_white, shadowOf(mute.getDrawable()).getCreatedFromResId());

        press(R.id.exo_mute);
        // The second press brings the volume back to 1 with the volume-down icon.
        assertEquals(1f, player(activity).getVolume(), 0f);
        assertEquals(R.drawable.ic_volume_down_white, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resizeButtonStepsFitFillZoomFit() {
        CustomPlayerView view = (CustomPlayerView) activity.media3Helper.getPlayerView();
        // Fit is the starting mode, so three presses walk the whole cycle and end on fit again.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
        press(R.id.exo_resize);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        press(R.id.exo_resize);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        press(R.id.exo_resize);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());
    }
}
