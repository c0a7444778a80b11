/*
 * Shows a dialog of the player's current video tracks through Media3's
 * TrackSelectionDialogBuilder, titled with the app's quality string.
 */
package norrira.muhibes.game;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.TrackSelectionDialogBuilder;

public class TrackSelectionHelper {
    private final Context context;
    private final ExoPlayer player;

    public TrackSelectionHelper(Context context, CustomPlayerView playerView, ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.context = context;
        this.player = player;
    }

    /** The quality dialog over the video tracks; the choice goes to the player's parameters. */
    public void showTrackSelection() {
        // The title is resolved from R.string.quality, so the context must be able to resolve app
        // resources; each call builds and shows a new dialog.
        new TrackSelectionDialogBuilder(context, context.getString(R.string.quality), player, C.TRACK_TYPE_VIDEO)
                .build()
                .show();
    }
}
