/*
 * Reads this app's own version name from the package manager of appCtx. It returns an empty string
 * when the lookup throws NameNotFoundException.
 */
package core

import android.content.pm.PackageManager

internal object AppVersionName : () -> String {
    override fun invoke(): String {
        var versionName = ""
        try {
            // Flags 0 asks for the basic PackageInfo, which includes the version fields.
            val pInfo = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            versionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }
}
