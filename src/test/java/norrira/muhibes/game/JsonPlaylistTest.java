/*
 * Tests the player on a URL whose body is a JSON array of stream entries, a text that starts with
 * #EXTM3U, or anything else. The first two cases become a master playlist written to temp.m3u8 in
 * the cache directory, with every variant line made absolute against the source URL. In the third
 * case the URL itself is played as HLS. A last test checks which header setters reach the server.
 */
package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.requested;
import static norrira.muhibes.game.PlayerTestSupport.requests;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MimeTypes;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPlaylistTest {
    /**
     * A finished media playlist with one 2-second segment, served at both variant paths so the
     * player's requests for them succeed.
     */
    private static final String MEDIA_PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg.ts\n#EXT-X-ENDLIST\n";
    private String base;

    @Before
    public void serveVariants() throws Exception {
        base = serve();
        // A relative entry under /list/ resolves to /list/low/index.m3u8, and a root-relative one
        // resolves to /hi/index.m3u8.
        files.put("/list/low/index.m3u8", MEDIA_PLAYLIST.getBytes());
        files.put("/hi/index.m3u8", MEDIA_PLAYLIST.getBytes());
    }

    /**
     * Reads the file the player wrote, so the tests check the generated playlist text and not just
     * that playback began.
     */
    private static String tempPlaylist(PlayerActivity activity) throws Exception {
        return Files.readString(new File(activity.getCacheDir(), "temp.m3u8").toPath());
    }

    @Test
    public void jsonArrayBecomesMasterPlaylistWithAbsoluteVariants() throws Exception {
        // Covers three ways an entry can name a variant: a relative url, an absolute src, and a
        // root-relative url.
        files.put("/list/array.json", ("[{\"url\": \"low/index.m3u8\"}, {\"src\": \"" + base + "/hi/index.m3u8\"}, {\"url\": \"/hi/index.m3u8\"}]").getBytes());
        PlayerActivity activity = launch("url", base + "/list/array.json");

        // The player has requested the first variant, which shows that temp.m3u8 was written
        // before it is read below.
        assertTrue(waitFor(() -> requested("/list/low/index.m3u8") != null));
        // Every entry gets the same BANDWIDTH=500000, and the duplicate /hi entry is kept, so
        // three entries give three variants in their original order.
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000\n" + base + "/list/low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000\n" + base + "/hi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000\n" + base + "/hi/index.m3u8\n", tempPlaylist(activity));
        assertEquals(MimeTypes.APPLICATION_M3U8, player(activity).getCurrentMediaItem().localConfiguration.mimeType);
    }

    @Test
    public void extm3uAnswerGetsRelativeLinesMadeAbsolute() throws Exception {
        // An answer that is already a master playlist keeps its own BANDWIDTH lines (1000 and
        // 900); only the URI lines are rewritten.
        files.put("/list/master.json", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900\n/hi/index.m3u8\n".getBytes());
        PlayerActivity activity = launch("url", base + "/list/master.json");

        assertTrue(waitFor(() -> player(activity) != null && player(activity).getCurrentMediaItem() != null));
        assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\n" + base + "/list/low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=900\n" + base + "/hi/index.m3u8\n", tempPlaylist(activity));
    }

    @Test
    public void otherAnswerFallsBackToPlayingTheUrlAsHls() {
        files.put("/list/other.json", "{\"name\": \"no streams\"}".getBytes());
        PlayerActivity activity = launch("url", base + "/list/other.json");

        // The same path is requested twice: once for the first read of the body, and once when the
        // player fetches it as HLS.
        assertTrue(waitFor(() -> requests.stream().filter(r -> r.getKey().equals("/list/other.json")).count() == 2));
        assertEquals(base + "/list/other.json", player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        // The mime type is set to HLS even though the path ends in .json.
        assertEquals(MimeTypes.APPLICATION_M3U8, player(activity).getCurrentMediaItem().localConfiguration.mimeType);
    }

    @Test
    public void setterHeadersReachTheServerAndUnsetOnesAreLeftOut() {
        files.put("/list/headers.json", "[{\"url\": \"low/headers.m3u8\"}]".getBytes());
        files.put("/list/low/headers.m3u8", MEDIA_PLAYLIST.getBytes());
        // No origin extra is given, so the request below must carry no Origin header at all.
        launch("url", base + "/list/headers.json", "user_agent", "TestAgent/1", "cookie", "id=7", "referer", "https://referer.test/");

        // The variant request is the one checked, so the setter headers must also reach requests
        // made after the playlist is rewritten.
        assertTrue(waitFor(() -> requested("/list/low/headers.m3u8") != null));
        Headers headers = requested("/list/low/headers.m3u8");
        assertEquals("TestAgent/1", headers.getFirst("User-Agent"));
        assertEquals("id=7", headers.getFirst("Cookie"));
        assertEquals("https://referer.test/", headers.getFirst("Referer"));
        assertFalse(headers.containsKey("Origin"));
    }
}
