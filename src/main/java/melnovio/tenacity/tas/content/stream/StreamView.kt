/*
 * Custom view holding the stream's TextureView and a closed-camera overlay. When it is attached,
 * it keeps the newest activity's screen on and adds FLAG_SECURE outside debug builds. It also
 * observes StreamController.hideCameraUserId to show or hide the overlay, based on whether this
 * view renders the local user (set by setup).
 */
package melnovio.tenacity.tas.content.stream

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.selfId
import core.activityList
import core.getLifecycleOwner
import core.isDebug

class StreamView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    constructor(context: Context) : this(context, null)
    init {
        LayoutInflater.from(context).inflate(R.layout.unit_render_view, this, true)
    }

    val textureView by lazy {
        findViewById<TextureView>(R.id.textureView)
    }

    private val closedCameraEffect by lazy {
        findViewById<View>(R.id.closedCameraEffect)
    }

    /**
     * Stays null until setup is called. While null, neither visibility condition can match, so the
     * overlay stays gone.
     */
    private var bindSelf: Boolean? = null
    fun setup(self: Boolean) {
        bindSelf = self
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Skips the window flags and LiveData observation in the layout editor preview.
        if (isInEditMode) return

        // Applies to the last activity in activityList, which may differ from the activity hosting
        // this view.
        activityList.lastOrNull()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (!isDebug) {
            activityList.lastOrNull()?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // For example, with selfId 7 and a hidden id of "7", a self view shows the overlay. A
        // remote view shows it for "9" but not for "7". A null or empty id hides the overlay in
        // both views.
        StreamController.hideCameraUserId.observe(getLifecycleOwner(this)) {
            closedCameraEffect.visibility = if (
                (bindSelf == true && it.isNullOrEmpty().not() && it == selfId?.toString())
                || (bindSelf == false && it.isNullOrEmpty().not() && it != selfId?.toString())
            ) VISIBLE else GONE
        }
    }

}
