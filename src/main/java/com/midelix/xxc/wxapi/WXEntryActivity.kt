/*
 * Receives the results WeChat sends back to the app. onCreate builds a WeChat API for wxPayAppId
 * and gives it the launching intent, and the API reports back through onReq or onResp on this
 * activity. onResp logs sign-in and mini-program launch responses and then closes the screen.
 */
package com.midelix.xxc.wxapi

import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import core.SuperActivity
import core.printInfo
import core.wxPayAppId

class WXEntryActivity : SuperActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        printInfo { "WXEntryActivity onCreate" }
        WXAPIFactory.createWXAPI(this, wxPayAppId).handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        // resp may be null; then its type is null, no branch matches, and finish still runs.
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                printInfo { "WXEntryActivity onResp COMMAND_SENDAUTH " }
            }
            ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                // The cast is reached only when the type is COMMAND_LAUNCH_WX_MINIPROGRAM, so resp
                // is non-null here.
                val respMiniResp = resp as WXLaunchMiniProgram.Resp
                // extMsg is the text the mini program returns, and it is logged on the next line.
                val extraData = respMiniResp.extMsg
                printInfo { "WXEntryActivity onResp COMMAND_LAUNCH_WX_MINIPROGRAM $extraData" }
                when (extraData) {
                    "cancel" -> { //小程序被取消
                    }
                    "fail" -> { //失败
                    }
                }
            }
        }
        finish()
    }
}
