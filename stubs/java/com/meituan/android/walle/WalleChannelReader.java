// Stand-in for Meituan's Walle channel reader (not served by any registry): this build writes no
// channel block into the APK, so there is never a channel to read and the default is returned.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}
