// Stand-in for ByteDance's AppLog SDK (not served by any registry): AppLog settings, kept as set.
package com.bytedance.applog;

public class InitConfig {
    private final String appId;
    private final String channel;
    private int uriConfig;
    private boolean imeiEnable = true;
    private boolean autoTrackEnabled = true;
    private boolean logEnable;
    private boolean playEnable;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public InitConfig setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
        return this;
    }

    public InitConfig setImeiEnable(boolean enable) {
        imeiEnable = enable;
        return this;
    }

    public InitConfig setAutoTrackEnabled(boolean enable) {
        autoTrackEnabled = enable;
        return this;
    }

    public InitConfig setLogEnable(boolean enable) {
        logEnable = enable;
        return this;
    }

    public InitConfig setEnablePlay(boolean enable) {
        playEnable = enable;
        return this;
    }

    public boolean isPlayEnable() {
        return playEnable;
    }
}
