package norrira.muhibes.game;

import static norrira.muhibes.game.PlayerTestSupport.files;
import static norrira.muhibes.game.PlayerTestSupport.launch;
import static norrira.muhibes.game.PlayerTestSupport.player;
import static norrira.muhibes.game.PlayerTestSupport.requested;
import static norrira.muhibes.game.PlayerTestSupport.serve;
import static norrira.muhibes.game.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * .ci/run runs this again with -Dvpn.interface=NAME in a network namespace where an interface of
 * that name is up; the plain run has none.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnGuardTest {

    @Test
    public void vpnInterfaceRefusesGuardedLoadsElsePlaybackGoesOn() throws Exception {
        boolean vpnUp = System.getProperty("vpn.interface") != null;
        files.put("/vpn/clip.wav", PlayerTestSupport.wav(1));
        PlayerActivity activity = launch();
        // Already finishing: the guard's posted exit returns at its isFinishing check, so this JVM lives on.
        activity.finish();
        assertEquals(vpnUp, activity.media3Helper.isVpnActive());

        activity.media3Helper.playWithHeaders(serve() + "/vpn/clip.wav", "{}");
        Player player = player(activity);
        if (vpnUp) {
            assertTrue(waitFor(() -> player.getPlayerError() != null));
            assertEquals("VPN", player.getPlayerError().getCause().getMessage());
            assertNull(requested("/vpn/clip.wav"));
        } else {
            assertTrue(waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED));
        }
    }
}
