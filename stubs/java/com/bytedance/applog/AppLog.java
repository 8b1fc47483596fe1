// Stand-in for ByteDance's AppLog SDK (not served by any registry; the real one uploads analytics
// to ByteDance): keeps what it is given and sends nothing.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;

public final class AppLog {
    private static final IAppLogInstance INSTANCE = new IAppLogInstance() {
    };
    private static InitConfig initConfig;
    private static boolean encryptAndCompress = true;
    private static IOaidObserver oaidObserver;
    private static String userUniqueID;

    private AppLog() {
    }

    public static IAppLogInstance getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, InitConfig config) {
        initConfig = config;
    }

    public static void init(Context context, InitConfig config, Activity activity) {
        initConfig = config;
    }

    public static void setEncryptAndCompress(boolean enable) {
        encryptAndCompress = enable;
    }

    public static void setOaidObserver(IOaidObserver observer) {
        oaidObserver = observer;
    }

    public static void setUserUniqueID(String id) {
        userUniqueID = id;
    }
}
