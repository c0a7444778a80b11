package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.requested;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TurboTest {

    @Test
    public void turboUrlPlaysAsDashThroughTheEngineProxy() throws Exception {
        files.put("/turbo/live.mpd", PlayerTestSupport.mpd());
        String turboUrl = serve().replace("http://", "turbo://") + "/turbo/live.mpd";
        PlayerActivity activity = launch("url", turboUrl);

        // Seeing the manifest's duration shows that the proxy relayed the manifest.
        assertTrue(waitFor(() -> player(activity).getDuration() == 4000));
        assertNotNull(requested("/turbo/live.mpd"));
        // The raw turbo address is appended unencoded as the me_url value.
        assertEquals("http://127.0.0.1:63001/live/me_channel?me_url=" + turboUrl,
                player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void engineRefusesAStreamThatWasNeverRegistered() throws Exception {
        files.put("/turbo/secret.mpd", PlayerTestSupport.mpd());
        String turboUrl = serve().replace("http://", "turbo://") + "/turbo/secret.mpd";
        // Launching with no url leaves this stream unregistered, so the relay answers 403.
        launch();

        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:63001/live/me_channel?me_url=" + turboUrl).openConnection();
        assertEquals(403, connection.getResponseCode());
    }
}
