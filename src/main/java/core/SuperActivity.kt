/*
 * Base activity that registers itself on create and unregisters on destroy, logging both, and
 * restyles its window whenever AppTheme.light emits. A true value selects the light colours and
 * false the dark ones. The choice covers the status bar, the navigation bar and its divider, and
 * the window background. Subclasses change the look by overriding the open colour properties and
 * navigationBarTranslucent.
 */
package core

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

open class SuperActivity : FragmentActivity() {

    /**
     * Subclasses may override this flag. It is passed to useStatusBar on each theme change.
     */
    open val navigationBarTranslucent = false

    //Light
    open val windowBackgroundColorLight = "#FFFFFF".colorInt
    open val statusBarColorLight = "#FFFFFF".colorInt
    open val navigationBarColorLight = "#FFFFFF".colorInt

    //Dark
    open val windowBackgroundColorDark = "#151515".colorInt
    open val statusBarColorDark = "#151515".colorInt
    open val navigationBarColorDark = "#151515".colorInt

    /**
     * The observer is bound to this activity as owner. It reapplies every window colour on each
     * emitted value, reading the open properties so that subclass overrides take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityRecordRef(this)
        printInfo { "$this onCreate" }
        initializeSystemWindowInsets(this)
        AppTheme.light.observe(this) {
            useStatusBar(
                it,
                it,
                true,
                navigationBarTranslucent
            )
            window.statusBarColor = if (it) statusBarColorLight else statusBarColorDark
            window.navigationBarColor =
                if (it) navigationBarColorLight else navigationBarColorDark
            // navigationBarDividerColor exists only from API 28 (P). It gets the same value as the
            // navigation bar, for example #151515 in dark mode, so the divider does not contrast
            // with the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor =
                    if (it) navigationBarColorLight else navigationBarColorDark
            }
            window.setBackgroundDrawable(ColorDrawable(if (it) windowBackgroundColorLight else windowBackgroundColorDark))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        printInfo { "$this onDestroy" }
        // This runs after super.onDestroy and pairs with the activityRecordRef call in onCreate.
        activityRemoveRef(this)
    }

    override fun finish() {
        super.finish()
        // closeKeyboard is called after super.finish on every finish call.
        closeKeyboard()
    }
}
