/*
 * Receives callbacks from the WeChat SDK. On creation it hands the launching intent to an API
 * object built with wxPayAppId, and the SDK calls back onReq or onResp with this activity as
 * handler. onResp only logs auth and mini-program results, then finishes the activity.
 */
package melnovio.tenacity.tas.wxapi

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

        val wxAPI = WXAPIFactory.createWXAPI(this, wxPayAppId)
        wxAPI.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                printInfo { "WXEntryActivity onResp COMMAND_SENDAUTH " }
            }

            ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM -> {
                // The cast relies on the type match above; extMsg is logged and then matched
                // against "cancel" and "fail".
                val launchMiniProgramResp = resp as WXLaunchMiniProgram.Resp
                val extMsg = launchMiniProgramResp.extMsg
                printInfo {
                    "WXEntryActivity onResp COMMAND_LAUNCH_WX_MINIPROGRAM $extMsg"
                }

                when (extMsg) {
                    "cancel" -> {

                    }
                    "fail" -> {

                    }
                }
            }
        }

        // Reached for every response, including a null one or an unmatched type.
        finish()
    }

}
