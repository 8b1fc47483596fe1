// Stand-in for ByteDance's Hume channel reader (vendor-distributed, not served by any registry):
// this build writes no channel block into the APK, so there is no channel.
package com.bytedance.hume.readapk;

import android.content.Context;

public final class HumeSDK {
    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        return null;
    }
}
