/*
 * Tells whether the system UI is in night mode, asking UiModeManager first and reading the
 * configuration's night bit only for AUTO, and logs the answer through printInfo.
 */
package core

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

fun isSystemNightMode(context: Context) = ((context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).nightMode
  .let {
    when(it) {
      // AUTO defers to the night bit of the current configuration.
      UiModeManager.MODE_NIGHT_AUTO -> {
        // Example: uiMode 0x21 masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES, so the
        // result is true.
        context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) ==
          Configuration.UI_MODE_NIGHT_YES
      }
      // Any other mode, YES or otherwise, counts as night.
      UiModeManager.MODE_NIGHT_NO -> false
      else -> true
    }
  }).also { printInfo { "AppTheme isSystemNightMode $it" } }
