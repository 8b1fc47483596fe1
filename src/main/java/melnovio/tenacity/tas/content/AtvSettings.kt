/*
 * Builds a settings screen whose menu rows sign out, open the terms-of-service and privacy-policy
 * pages in AtvH5 once the app config is available, and start a two-step account write-off. It also
 * shows the installed version name and reveals an update hint when the observed app config reports
 * a version number higher than appVersionCode. It recolours the version row whenever
 * AppTheme.light changes. Both observers are bound to this activity, so they stop touching its
 * views once it is destroyed.
 */
package melnovio.tenacity.tas.content

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.appConfig
import melnovio.tenacity.tas.signOut
import melnovio.tenacity.tas.writeOff
import melnovio.tenacity.tas.content.widgets.ProfileMenuLayout

import core.drawable
import core.AppTheme
import core.SuperActivity
import core.appConfigPrivacyPolicyUrl
import core.appConfigTermsOfServiceUrl
import core.appVersionCode
import core.appVersionName
import core.getColorInt
import core.requireAppConfig
import core.setupClickListener
import core.tip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AtvSettings : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_settings)
        findViewById<TitleLayout>(R.id.topLayout).loadingText.text = "设置"
        val menuLogout = findViewById<ProfileMenuLayout>(R.id.menuLogout)
        val menuPrivacy = findViewById<ProfileMenuLayout>(R.id.menuPrivacy)
        val menuWriteOff = findViewById<ProfileMenuLayout>(R.id.menuWriteOff)
        val menuTermsOfService = findViewById<ProfileMenuLayout>(R.id.menuTermsOfService)
        menuLogout.setup(R.mipmap.logout2, "退出登录") {
            signOut()
        }
        menuTermsOfService.setup(R.mipmap.terms_of_use, "服务条款") {
            // requireAppConfig runs inside a coroutine tied to this activity's lifecycle. When it
            // returns false, no page opens. If the activity is destroyed first, the coroutine is
            // cancelled.
            lifecycleScope.launch(Dispatchers.Main) {
                if (requireAppConfig()) {
                    startActivity(Intent(menuTermsOfService.context, AtvH5::class.java).apply {
                        // AtvH5 receives the page address under the extra key "url".
                        putExtra("url", appConfigTermsOfServiceUrl)
                    })
                }
            }
        }
        menuPrivacy.setup(R.mipmap.privacy_policy, "隐私政策") {
            lifecycleScope.launch(Dispatchers.Main) {
                // This follows the same flow as the terms row, but passes the privacy-policy
                // address instead.
                if (requireAppConfig()) {
                    startActivity(Intent(menuPrivacy.context, AtvH5::class.java).apply {
                        putExtra("url", appConfigPrivacyPolicyUrl)
                    })
                }
            }
        }
        menuWriteOff.setup(R.mipmap.write_off, "注销账户") {
            processWriteOff()
        }
        /*
        版本号
         */
        val versionText = findViewById<TextView>(R.id.versionText)
        versionText.text = "当前版本 $appVersionName"
        val versionUpdate = findViewById<View>(R.id.versionUpdate)
        // The tip shows on every tap, but the row can only be tapped once the config observer
        // below has made it visible.
        setupClickListener(versionUpdate) {
            tip("存在新版本，请前往应用市场商店等渠道手动下载更新到最新版本应用。")
        }
        appConfig.observe(this) { info ->
            val versionNo = info?.versionInfoDto?.versionNo
            // If the info, its DTO or the number is null, the hint stays as it was. For example,
            // versionNo 12 against appVersionCode 11 shows the hint, while 11 against 11 does not.
            // The hint is only ever made visible here and never hidden again, so a later config
            // with a lower number leaves it showing.
            if (versionNo != null && versionNo > appVersionCode) {
                versionUpdate.visibility = View.VISIBLE
            }
        }
        val menuVersionLayout = findViewById<View>(R.id.menuVersionLayout)
        val versionArrow = findViewById<ImageView>(R.id.versionArrow)
        // Each emitted value reapplies all three colours. Light uses dark text and arrow on the
        // ffffff background drawable, and dark uses light text on the 151515 one.
        AppTheme.light.observe(this) { isLight ->
            versionArrow.imageTintList = ColorStateList.valueOf(
                if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9")
            )
            menuVersionLayout.setBackgroundResource(if (isLight) R.drawable.s_ffffff else R.drawable.s_151515)
            versionText.setTextColor(if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }
    }

    /**
     * Account write-off needs two confirmations, and each dialog is given a countdown of 10
     * through setConfirmCountdown. The first dialog's positive button opens the second, and only
     * the second one's positive button calls writeOff. Cancelling either dialog does nothing.
     */
    private fun processWriteOff() {
        val cxt = this@AtvSettings
        PopAlert.Builder(cxt)
            .setTitle("注销说明")
            .setMessage(
                "1.注销账户后您将无法正常使用本产品;\n" +
                        "2.注销账户后与该账号有关的所有数据都将被删除，且无法恢复;\n" +
                        "3.如您注销后需要帮助，请联系客服为您处理;\n" +
                        "4.请你仔细阅读并知悉以上所有内容"
            )
            .setConfirmCountdown(10)
            .setPositiveButton("继续注销") { _, _ ->
                PopAlert.Builder(cxt)
                    .setTitle("注销最终确认")
                    .setMessage("该账号有关的所有数据都将被删除，且无法恢复。")
                    .setConfirmCountdown(10)
                    .setPositiveButton("删除账号") { _, _ ->
                        writeOff()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }.create().show()
            }
            .setNegativeButton("取消") { _, _ ->
            }.create().show()
    }
}
