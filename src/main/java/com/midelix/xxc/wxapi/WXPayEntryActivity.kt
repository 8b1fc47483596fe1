/*
 * Receives WeChat Pay results. onCreate and onNewIntent both pass the incoming intent to a WeChat
 * API built for wxPayAppId, and the API reports back through onResp. For a pay response, onResp
 * shows a tip chosen by the error code and, on success, calls requestSelfCoins.
 */
package com.midelix.xxc.wxapi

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
        WXAPIFactory.createWXAPI(this, wxPayAppId).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Android calls onNewIntent when a new intent reaches this existing instance, so a result
        // delivered that way is still handled.
        WXAPIFactory.createWXAPI(this, wxPayAppId).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    /**
     * A null resp and non-pay types are ignored. Like WXEntryActivity, the callback screen then
     * finishes.
     */
    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    tip("微信支付成功")
                    // The coin request is made only for ERR_OK, not for a cancelled or failed
                    // payment.
                    requestSelfCoins()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    tip("微信支付取消")
                }
                else -> {
                    // Any other code is shown in brackets; for example, errCode -1 gives a tip
                    // ending in "[-1]".
                    tip("微信支付错误[${resp.errCode}]")
                }
            }
        }
        finish()
    }

}
