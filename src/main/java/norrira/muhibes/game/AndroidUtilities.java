/*
 * Static helpers shared by the app's UI: one Handler on the main looper posts work to the UI
 * thread from any thread, dp scales by the system display density, and showToast uses a context
 * field that must be set before it is called.
 */
package norrira.muhibes.game;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AndroidUtilities {
    /** Set by PlayerActivity; showToast needs it. */
    public static Context applicationContext;
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static int dp(int value) {
        // Rounds up, so dp(1) at density 1.5 gives ceil(1.5) = 2 rather than 1.
        return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
    }

    public static void showToast(String text) {
        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show();
    }
}
