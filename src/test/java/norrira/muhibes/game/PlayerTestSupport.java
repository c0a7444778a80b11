/*
 * Test plumbing shared by every test class. A single HTTP server on a loopback port serves byte
 * arrays from a path map and records each request's path and headers. launch builds the Intent
 * that PlayerActivity reads and starts the activity through Robolectric. waitFor and idle advance
 * the paused main looper, and mpd and wav generate the media that tests put into the map. The map,
 * the request log and the server are static and persist across tests in the same JVM.
 */
package norrira.muhibes.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.media3.common.Player;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Media served from 127.0.0.1 and the player screen started as the launcher starts it. */
final class PlayerTestSupport {
    /**
     * Maps a path to its response body; tests fill it before launching, and nothing here removes
     * entries.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths requested, with their headers. */
    static final List<Map.Entry<String, Headers>> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private PlayerTestSupport() {
    }

    /** Serves files under "/"; returns the server's base URL. */
    static synchronized String serve() throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, and a backlog of 0 uses the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Recorded before the lookup, so requests that get a 404 are logged too.
                requests.add(Map.entry(path, exchange.getRequestHeaders()));
                byte[] body = files.get(path);
                // A length of -1 sends no body, which the 404 case needs; otherwise the exact
                // length is declared.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                // Closing the response body stream ends the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Headers requested(String path) {
        // Returns the headers of the first request to the path, or null if there is none yet;
        // later requests to the same path are not returned.
        return requests.stream().filter(r -> r.getKey().equals(path)).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    static PlayerActivity launch(String... extras) {
        Map<String, String> map = new LinkedHashMap<>();
        // The values come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) map.put(extras[i], extras[i + 1]);
        return launch(map);
    }

    /** Opens the screen with these extras; start_time is a long, as PlayerActivity reads it. */
    static PlayerActivity launch(Map<String, String> extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("norrira.muhibes.game", PlayerActivity.class.getName());
        extras.forEach((name, value) -> {
            // Only start_time is turned into a long; a value that is not a number throws
            // NumberFormatException.
            if (name.equals("start_time")) intent.putExtra(name, Long.parseLong(value));
            else intent.putExtra(name, value);
        });
        // setup() runs create, start and resume and makes the activity visible, so onCreate's
        // player set-up has run when this returns.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    static Player player(PlayerActivity activity) {
        // Null when the view has no player, as with an empty URL.
        return activity.media3Helper.getPlayerView().getPlayer();
    }

    /** Runs the main looper until the condition holds or about ten seconds pass. */
    static boolean waitFor(BooleanSupplier condition) {
        // Up to 700 rounds, each advancing the looper 10 ms with a 5 ms real sleep, which comes to
        // about ten seconds in all.
        for (int i = 0; i < 700 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        // Checked once more, so the result reflects the state after the last round.
        return condition.getAsBoolean();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs any tasks that fall due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            // The real sleep lets the server and media-loading threads make progress between
            // looper steps.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the check boxes in a view tree, such as a track dialog's. */
    static void collectTexts(View view, List<String> texts) {
        // Recurses depth first, so texts come in the order of the view tree.
        if (view instanceof CheckedTextView) texts.add(((CheckedTextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A clear 4-second DASH manifest with two video qualities, 360p and 720p. */
    static byte[] mpd() {
        StringBuilder mpd = new StringBuilder("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.42c01e\">");
        for (int height : new int[]{360, 720}) {
            // Bandwidth is height × 2000 and width is height × 16 / 9: 360 gives 720000 and 640,
            // and 720 gives 1440000 and 1280.
            mpd.append("<Representation id=\"").append(height).append("\" bandwidth=\"").append(height * 2000)
                    .append("\" width=\"").append(height * 16 / 9).append("\" height=\"").append(height)
                    .append("\"><BaseURL>").append(height).append(".mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>");
        }
        return mpd.append("</AdaptationSet></Period></MPD>").toString().getBytes();
    }

    /** A mono 16-bit PCM WAV of silence, 8 kHz. */
    static byte[] wav(int seconds) {
        // 8000 samples a second at 2 bytes each, so 3 s gives 48000 data bytes.
        int dataSize = seconds * 8000 * 2;
        // A 44-byte header plus the data, little endian as WAV requires.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + data. The 16-byte fmt chunk holds PCM format 1, one channel, 8000
        // Hz, a byte rate of 16000, a block align of 2 and 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        // The data bytes are left at the zeros of allocate, which is silence for 16-bit PCM.
        return wav.array();
    }
}
