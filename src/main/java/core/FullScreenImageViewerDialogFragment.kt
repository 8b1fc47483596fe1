/*
 * Full-screen image viewer dialog that darkens the host activity's system bars while it is showing
 * and puts them back when its view is destroyed. setWindow saves the activity window's status bar
 * and navigation bar colors, plus the divider color from API 28. It then paints the navigation bar
 * and divider dark. onViewCreated lays a black view, sized screenWidth by systemWindowInsetsTop,
 * on the decor view over the status bar area. onDestroyView removes that view and writes the saved
 * colors back. The companion factory lets the viewer library create this subclass.
 */
package core

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.github.iielse.imageviewer.ImageViewerDialogFragment
import com.google.android.flexbox.FlexboxLayout

class FullScreenImageViewerDialogFragment : ImageViewerDialogFragment() {
    /**
     * Stays null until setWindow runs, and a null value means onDestroyView restores nothing.
     */
    private var lastStatusBarColor: Int? = null
    private var lastNavigationBarColor: Int? = null
    private var lastNavigationBarDividerColor: Int? = null
    private var activityStatusBarView: View? = null

    override fun setWindow(win: Window) {
        super.setWindow(win)
        lastStatusBarColor = activity?.window?.statusBarColor
        lastNavigationBarColor = activity?.window?.navigationBarColor
        activity?.window?.navigationBarColor = "#ff111111".getColorInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lastNavigationBarDividerColor = activity?.window?.navigationBarDividerColor
            activity?.window?.setNavigationBarDividerColor("#ff111111".getColorInt())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Black strip over the activity's status bar area while the viewer is shown
        activityStatusBarView = View(view.context).apply {
            layoutParams = FlexboxLayout.LayoutParams(screenWidth, systemWindowInsetsTop)
            setBackgroundColor(Color.BLACK)
        }
        (activity?.window?.decorView as? ViewGroup)?.addView(activityStatusBarView)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        (activityStatusBarView?.parent as? ViewGroup)?.removeView(activityStatusBarView)
        lastStatusBarColor?.let { activity?.window?.statusBarColor = it }
        // The divider color is restored only inside this block, so it is skipped whenever no
        // navigation bar color was saved.
        lastNavigationBarColor?.let {
            activity?.window?.navigationBarColor = it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lastNavigationBarDividerColor?.let { divider -> activity?.window?.setNavigationBarDividerColor(divider) }
            }
        }
    }


    companion object {
        val factory: ImageViewerDialogFragment.Factory = object : ImageViewerDialogFragment.Factory {
            override fun build(): FullScreenImageViewerDialogFragment {
                return FullScreenImageViewerDialogFragment()
            }
        }
    }
}
