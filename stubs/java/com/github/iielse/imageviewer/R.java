// Stand-in for the iielse ImageViewer library's R class (the library is not served by any
// registry). In a real build the library's ids are merged into the app's resource table, so the
// app's R.id.videoView and this one are the same id: keep this value equal to
// melnovio.tenacity.tas.R.id.videoView.
package com.github.iielse.imageviewer;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int videoView = 0x7f0a0477;
    }
}
