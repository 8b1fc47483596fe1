// Stand-in for BlurView 2.0.x (not served by any registry; the real one blurs with
// android.renderscript, which Robolectric does not implement): holds no RenderScript context.
package eightbitlab.com.blurview

import android.content.Context

class RenderScriptBlur(context: Context) : BlurAlgorithm {
    override fun destroy() {}
}
