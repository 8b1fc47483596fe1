/*
 * Holds the light-theme flag as LiveData, loaded from the saved "app_theme_light" value or, if
 * none is saved, from the opposite of the system night mode.
 */
package core

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object AppTheme {

  private val appLight = MutableLiveData<Boolean>()
  val light: LiveData<Boolean> = appLight

  fun initialize(app: Context) {
    appLight.postValue(readByDisk("app_theme_light")?.toBooleanStrictOrNull()
      ?: !isSystemNightMode(app))
  }

  /**
   * Before a posted value arrives, light.value is null, so the getter falls back to disk and then
   * to false.
   */
  val appThemeLight
    get() = light.value
      ?: readByDisk("app_theme_light")?.toBooleanStrictOrNull()
      ?: false

  fun update(value: Boolean) {
    if (appLight.value != value) {
      appLight.postValue(value)
    }
    // The value is saved even when it is unchanged.
    writeToDisk("app_theme_light", value.toString())
  }

}
