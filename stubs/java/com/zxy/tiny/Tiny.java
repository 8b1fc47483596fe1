// Stand-in for the Tiny image compression library (not served by any registry): only its init is
// called; it keeps the application.
package com.zxy.tiny;

import android.app.Application;

public final class Tiny {
    private static final Tiny INSTANCE = new Tiny();
    private Application application;

    private Tiny() {
    }

    public static Tiny getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }
}
