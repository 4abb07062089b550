// Stand-in for Vitamio (io.vov.vitamio.Vitamio): its native decoder libraries are not on this
// host, so it never counts as initialized.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context ctx) {
        return false;
    }
}
