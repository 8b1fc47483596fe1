// Stand-in for Kwai's Turbo payload reader (vendor-distributed, not served by any registry): this
// build writes no channel block into the APK, so there is no channel.
package com.kwai.monitor.payload;

import android.content.Context;

public final class TurboHelper {
    private TurboHelper() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
