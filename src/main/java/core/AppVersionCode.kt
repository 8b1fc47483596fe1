/*
 * Reads this app's own integer version code from the package manager of appCtx. It returns 0 when
 * the lookup throws NameNotFoundException.
 */
package core

import android.content.pm.PackageManager

internal object AppVersionCode : () -> Int {
    override fun invoke(): Int {
        var versionCode = 0
        try {
            // Flags 0 asks for the basic PackageInfo, which includes the version fields.
            val pInfo = appCtx.packageManager.getPackageInfo(appCtx.packageName, 0)
            versionCode = pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }
}
