/*
 * Receives WeChat Pay results. Both onCreate and onNewIntent pass the incoming intent to a fresh
 * API object, so the SDK calls onResp. For payment responses it shows a tip chosen by error code
 * and, on success, calls requestSelfCoins before finishing.
 */
package melnovio.tenacity.tas.wxapi

import android.content.Intent
import android.os.Bundle

import melnovio.tenacity.tas.requestSelfCoins

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import core.SuperActivity
import core.printInfo
import core.tip
import core.wxPayAppId

class WXPayEntryActivity : SuperActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printInfo { "WXPayEntryActivity onCreate" }

        val wxAPI = WXAPIFactory.createWXAPI(this, wxPayAppId)
        wxAPI.handleIntent(intent, this)
    }

    /**
     * Covers results delivered to an already running instance, which onCreate would not see.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val wxAPI = WXAPIFactory.createWXAPI(this, wxPayAppId)
        wxAPI.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        when (resp?.type) {
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                // In the SDK, error code 0 means success and -2 means the user cancelled; any
                // other code is shown in brackets.
                when (resp.errCode) {
                    0 -> {
                        tip("微信支付成功")
                        requestSelfCoins()
                    }

                    -2 -> tip("微信支付取消")
                    else -> tip("微信支付错误[${resp.errCode}]")
                }
            }
        }
        finish()
    }

}
