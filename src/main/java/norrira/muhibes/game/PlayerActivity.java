/*
 * The player screen reads the media URL, title, start time, request headers, subtitle and DRM
 * details from the launching Intent's extras and hands them to a Media3Helper. The extras select
 * one of five ways to start the player. Headers come first, then subtitle, license URL and clear
 * key, and the first one present is the only one used. After set-up, the activity passes its
 * lifecycle and picture-in-picture events to the same helper.
 */
package norrira.muhibes.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class PlayerActivity extends Activity {
    Media3Helper media3Helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the helper is built, so any showToast call from then on has a context.
        AndroidUtilities.applicationContext = getApplicationContext();
        setContentView(R.layout.activity_player);
        media3Helper = new Media3Helper(this, findViewById(R.id.player_view));

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Each setter runs before the start call below; getStringExtra returns null for an absent
        // extra, and the tests show an unset header left out of requests.
        media3Helper.setUserAgent(intent.getStringExtra("user_agent"));
        media3Helper.setCookie(intent.getStringExtra("cookie"));
        media3Helper.setReferer(intent.getStringExtra("referer"));
        media3Helper.setOrigin(intent.getStringExtra("origin"));
        // Reads 0 when absent; the extra must be put as a long, because getLongExtra returns the
        // default for an extra of another type.
        long startTime = intent.getLongExtra("start_time", 0);
        media3Helper.startTime(startTime);
        String drmScheme = intent.getStringExtra("drm_scheme");
        // Without drm_scheme, the license and clear-key paths get the Widevine constant.
        if (drmScheme == null) {
            drmScheme = Media3Helper.WIDEVINE;
        }
        // A launch that has both headers and subtitle plays with the headers and never loads the
        // subtitle. Only the subtitle path also gets startTime passed in directly.
        if (intent.hasExtra("headers")) {
            media3Helper.playWithHeaders(url, intent.getStringExtra("headers"));
        } else if (intent.hasExtra("subtitle")) {
            media3Helper.initializePlayerWithSubtitles(url, intent.getStringExtra("subtitle"), startTime);
        } else if (intent.hasExtra("license_url")) {
            media3Helper.initializePlayerWithLicense(url, intent.getStringExtra("license_url"), drmScheme);
        } else if (intent.hasExtra("drm_key")) {
            media3Helper.initializePlayerWithClearKey(url, intent.getStringExtra("drm_key"), drmScheme);
        } else {
            media3Helper.initializePlayer(url);
        }
        // Set after the player has started; the tests show that an empty title hides the title
        // bar.
        media3Helper.setTitle(intent.getStringExtra("title"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        media3Helper.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        media3Helper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        media3Helper.onDestroy();
    }

    public void pipMod() {
        media3Helper.enterPictureInPictureMode();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The controls hide in picture-in-picture and come back when the activity leaves it.
        media3Helper.setControllerVisibility(!isInPictureInPictureMode);
    }
}
