/*
 * Builds its report from the same view tree and player that the tests use. The title is the last
 * child of the controls background. Then come the player's state, media URI, every track of every
 * group, timing, volume, resize mode and error. The latest toast is read from Robolectric's
 * shadow.
 */
package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.idle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens PlayerActivity with the Intent extras given as -D properties of the same names,
 * runs the main looper for -Dseconds (5) and prints what the screen holds. Not in the plain test
 * run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreen {
    /**
     * Only these names are read from system properties.
     */
    private static final String[] EXTRAS = {"url", "title", "start_time", "headers", "user_agent", "cookie",
            "referer", "origin", "subtitle", "license_url", "drm_key", "drm_scheme"};

    @Test
    public void open() {
        Map<String, String> extras = new LinkedHashMap<>();
        for (String name : EXTRAS) {
            // A property that is not set is left out of the Intent; it is not put as null.
            if (System.getProperty(name) != null) extras.put(name, System.getProperty(name));
        }
        PlayerActivity activity = PlayerTestSupport.launch(extras);
        // seconds defaults to 5, and a value that is not a number makes Long.parseLong throw.
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "5"));
        while (System.currentTimeMillis() < end && !activity.isFinishing()) idle(10);

        ViewGroup controls = activity.findViewById(R.id.exo_controls_background);
        View title = controls.getChildAt(controls.getChildCount() - 1);
        System.out.println("title: " + (title instanceof TextView ? "\"" + ((TextView) title).getText() + "\" "
                + (title.getVisibility() == View.VISIBLE ? "shown" : "hidden") : "none"));
        CustomPlayerView view = (CustomPlayerView) activity.media3Helper.getPlayerView();
        Player player = view.getPlayer();
        // A missing or released player is reported as none, so a run that ended in finish still
        // prints.
        if (player == null || ((ExoPlayer) player).isReleased()) {
            System.out.println("player: none");
        } else {
            // Indexed by the state constant: the player states run from 1 (IDLE) to 4 (ENDED), so
            // index 0 is an empty filler.
            System.out.println("state: " + new String[]{"", "IDLE", "BUFFERING", "READY", "ENDED"}[player.getPlaybackState()]);
            System.out.println("media: " + (player.getCurrentMediaItem() == null ? "none"
                    : player.getCurrentMediaItem().localConfiguration.uri));
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    // Width and height print as -1, Format.NO_VALUE, for audio and text tracks.
                    System.out.println("track: type " + group.getType() + ", " + format.sampleMimeType + ", language "
                            + format.language + ", " + format.width + "x" + format.height
                            + (group.isTrackSelected(i) ? ", selected" : ""));
                }
            }
            System.out.println("duration: " + player.getDuration() + " ms, position: " + player.getCurrentPosition() + " ms");
            System.out.println("volume: " + player.getVolume() + ", resize mode: " + view.getResizeMode());
            System.out.println("error: " + player.getPlayerError());
        }
        // Printed after both branches, so the toast shows even when no player is left.
        System.out.println("finishing: " + activity.isFinishing() + ", latest toast: " + ShadowToast.getTextOfLatestToast());
    }
}
