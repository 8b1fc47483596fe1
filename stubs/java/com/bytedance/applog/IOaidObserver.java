// Stand-in for ByteDance's AppLog SDK (not served by any registry): told when the device's OAID is
// read. The stand-in has no OAID provider, so it is never called.
package com.bytedance.applog;

public interface IOaidObserver {
    void onOaidLoaded(Oaid oaid);

    final class Oaid {
        public final String id;

        public Oaid(String id) {
            this.id = id;
        }
    }
}
