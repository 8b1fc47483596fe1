// Stand-in for ByteDance's ad conversion SDK (not served by any registry; the real one reports
// installs to ByteDance): keeps the AppLog instance and reports nothing.
package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.applog.IAppLogInstance;

public final class BDConvert {
    private static final BDConvert INSTANCE = new BDConvert();
    private IAppLogInstance appLogInstance;

    private BDConvert() {
    }

    public static BDConvert getInstance() {
        return INSTANCE;
    }

    public void init(Context context, IAppLogInstance appLogInstance) {
        this.appLogInstance = appLogInstance;
    }
}
