/*
 * Shows a full-screen floating overlay containing RenderFloatLayoutOutSide on top of each resumed
 * activity while a stream call is active. AtvStream itself gets no overlay. floatViews records
 * every overlay created. releaseAll detaches them all on each pause and before each resume, so at
 * most one overlay stays attached.
 */
package melnovio.tenacity.tas.content.stream

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import core.appCtx

private val floatViews = mutableSetOf<FrameLayout>()

/**
 * Every call builds a new overlay and adds it to floatViews.
 */
private fun provideFloatView() : FrameLayout {
    return FrameLayout(appCtx)
        .apply {
            addView(RenderFloatLayoutOutSide(appCtx))
            floatViews.add(this)
        }
}

/**
 * Overlays with no parent are simply dropped from the set.
 */
internal fun releaseAll() {
    floatViews.forEach { view ->
        (view.parent as? ViewGroup)?.also { parent -> parent.removeView(view) }
    }
    floatViews.clear()
}

/**
 * One shared instance fills the decor view and is pinned to the top.
 */
private val layoutParams by lazy {
    FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
        .apply {
            gravity = Gravity.TOP
        }
}

/**
 * Must be called with the Application for overlays to appear; each call registers another set of
 * callbacks.
 */
fun supportStreamWindowMode(app: Application) {
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            // Removes the overlay left on the previous activity before deciding whether this one
            // needs one.
            releaseAll()

            if (activity is AtvStream) return

            // Both a null status and STREAM_STATUS_NONE leave the activity without an overlay.
            if (StreamController.currentStatus != null) {
                if (StreamController.currentStatus?.callStatus != STREAM_STATUS_NONE) {
                    (activity.window.decorView as? ViewGroup)?.also { parent ->
                        parent.addView(provideFloatView(), layoutParams)
                    }
                }
            }
        }

        // Detaches the overlay when the activity leaves the foreground.
        override fun onActivityPaused(activity: Activity) {
            releaseAll()
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    })
}
