/*
 * A PlayerView that adds a three-step resize-mode cycle and a player listener that copies playback
 * errors onto the view's error message.
 */
package norrira.muhibes.game;

import android.content.Context;
import android.util.AttributeSet;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

public class CustomPlayerView extends PlayerView {

    public CustomPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fit, fill, zoom, then fit again. */
    public void toggleResizeMode() {
        // Any mode other than fit or fill, zoom included, goes back to fit, so the cycle cannot
        // get stuck on a mode it does not expect.
        switch (getResizeMode()) {
            case AspectRatioFrameLayout.RESIZE_MODE_FIT:
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                break;
            case AspectRatioFrameLayout.RESIZE_MODE_FILL:
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                break;
            default:
                setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
    }

    /** Shows a failed playback's message on the view, cleared once playback goes on. */
    public void addListener() {
        // getPlayer() must already return a player, so call this only after one is attached; each
        // call registers another listener.
        getPlayer().addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                setCustomErrorMessage(error.getMessage());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the move into playing clears the message, so a pause or buffering keeps the
                // error text that is shown.
                if (isPlaying) {
                    setCustomErrorMessage(null);
                }
            }
        });
    }
}
