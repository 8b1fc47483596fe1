/*
 * Shows a bottom sheet for buying coins with Alipay or WeChat, driven by string parameters that
 * take stores in the fragment's arguments and the getters read back. onViewCreated fills in the
 * account and price views, and hands the pay buttons to ClickWxPay and ClickAliPay together with
 * the agreement checkbox. requestAliPay and requestWxPay set their loading LiveData to true, then
 * request an order on the IO dispatcher. A successful Alipay order goes to payAliOrder and a
 * WeChat one to WxPayOrderHandler; launchBillingFlowByAli and launchBillingFlowByWx start the
 * matching SDK. Each onResume takes the current coin balance and passes it to OnResumeFlow.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.OrderByAliInfo
import melnovio.tenacity.tas.model.OrderByWxInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.requestRefreshSelfInfo
import melnovio.tenacity.tas.requestSelfCoins
import melnovio.tenacity.tas.self
import melnovio.tenacity.tas.selfCoins
import melnovio.tenacity.tas.selfInfo
import melnovio.tenacity.tas.selfToken
import com.alipay.sdk.app.PayTask
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import core.AppTheme
import core.activityList
import core.appChannel
import core.appType
import core.appVersionCode
import core.dp
import core.isDebug
import core.printInfo
import core.screenHeight
import core.screenWidth
import core.setupClickListener
import core.systemWindowInsetsTop
import core.tip
import core.wxPayAppId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PopPurchase : BottomSheetDialogFragment() {

    companion object {
        /**
         * The apiAliId parameter is stored under the key "apiAliPId", which is the key the
         * apiAliPId getter reads. Keeping the values in the arguments Bundle means they come back
         * when the framework recreates the fragment.
         */
        fun take(
            apiAliId: String,
            apiWxPId: String,
            apiCost: String,
            apiTake: String,
            apiWxType: String,
            apiCostUnit: String,
            costInfo: String,
            takeInfo: String,
        ): PopPurchase {
            val pop = PopPurchase()
            val arguments = Bundle()
            arguments.putString("apiAliPId", apiAliId)
            arguments.putString("apiWxPId", apiWxPId)
            arguments.putString("apiCost", apiCost)
            arguments.putString("apiTake", apiTake)
            arguments.putString("apiWxType", apiWxType)
            arguments.putString("apiCostUnit", apiCostUnit)
            arguments.putString("takeInfo", takeInfo)
            arguments.putString("costInfo", costInfo)
            pop.arguments = arguments
            return pop
        }
    }

    fun display(fm: FragmentManager?) {
        // Showing a dialog after the state is saved would make the fragment transaction throw, so
        // a null or saved FragmentManager makes this call do nothing.
        if (fm != null && !fm.isStateSaved) {
            show(fm, javaClass.simpleName)
        }
    }

    /**
     * Recomputed on each read as the screen height minus 10dp and the top system inset, e.g. 2400
     * px − 30 px (10dp at 3x density) − 90 px = 2280 px.
     */
    private val peekHeight: Int
        get() {
            return screenHeight - 10.dp - systemWindowInsetsTop
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        // The window takes the full screen width and peekHeight, and sits at the bottom with a
        // rising animation.
        dialog.window?.setLayout(screenWidth, peekHeight)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before onCreateDialog builds the dialog, which is why it is set in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onStart() {
        super.onStart()
        // By onStart the fragment's view is attached inside the sheet's FrameLayout. Setting the
        // peek height to the same value as the window height opens the sheet at full height
        // instead of the default peek.
        val bottomSheetView = view?.parent as FrameLayout?
        val bottomSheetBehavior = bottomSheetView?.let { BottomSheetBehavior.from(it) }
        bottomSheetBehavior?.peekHeight = peekHeight
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pop_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 关闭按钮
        val closeButton = view.findViewById<ImageView>(R.id.close)
        closeButton.setupClickListener {
            dismissAllowingStateLoss()
        }
        // 基本信息
        val tv_take = view.findViewById<TextView>(R.id.take)
        val tv_cost = view.findViewById<TextView>(R.id.cost)
        tv_take.text = takeInfo
        tv_cost.text = costInfo
        val tv_name = view.findViewById<TextView>(R.id.name)
        val tv_userId = view.findViewById<TextView>(R.id.userId)
        val avatar = view.findViewById<ImageView>(R.id.avatar)
        // Observing with viewLifecycleOwner removes this binder when the view is destroyed, so it
        // never writes into views that no longer exist.
        self.observe(viewLifecycleOwner, AccountInfoBinder(tv_name, tv_userId, avatar))
        // 充值政策选择
        val state = view.findViewById<ImageView>(R.id.state)
        val topUpPolicy = view.findViewById<TextView>(R.id.topUpPolicy)
        // The state image serves as the agreement checkbox: ToggleCheckbox flips it, and both pay
        // click handlers receive the same view.
        state.setupClickListener(ToggleCheckbox(state))
        topUpPolicy.setupClickListener { clicked ->
            lifecycleScope.launch(Dispatchers.Main) {
                TopUpPolicyOpener(this@PopPurchase, clicked)()
            }
        }
        // 充值选择按钮
        val payWithWx = view.findViewById<View>(R.id.payWithWx)
        val wxpayImage = view.findViewById<ImageView>(R.id.wxpayImage)
        val wxpayLoading = view.findViewById<View>(R.id.wxpayLoading)
        val payWithAli = view.findViewById<View>(R.id.payWithAli)
        val alipayImage = view.findViewById<ImageView>(R.id.alipayImage)
        val alipayLoading = view.findViewById<View>(R.id.alipayLoading)
        payWithWx.setupClickListener(ClickWxPay(state, this))
        payWithAli.setupClickListener(ClickAliPay(state, this))
        // These two LiveData fields, set by requestAliPay and requestWxPay, control whether each
        // button's loading indicator is shown.
        loadingAliPay.observe(viewLifecycleOwner, AlipayLoadingVisibility(alipayLoading))
        loadingWxPay.observe(viewLifecycleOwner, WxpayLoadingVisibility(wxpayLoading))
        // 其他信息
        val loadingText = view.findViewById<TextView>(R.id.loadingText)
        val info = view.findViewById<TextView>(R.id.info)
        val policy1 = view.findViewById<TextView>(R.id.policy1)
        val tip = view.findViewById<TextView>(R.id.tip)
        AppTheme.light.observe(
            viewLifecycleOwner,
            ThemeApplier(
                view,
                closeButton,
                loadingText,
                tv_name,
                tv_userId,
                info,
                tv_take,
                tv_cost,
                policy1,
                state,
                tip,
                topUpPolicy,
            )
        )
    }

    /**
     * Like each argument getter below, this returns "" when the arguments are missing or the key
     * is absent.
     */
    val apiAliPId: String
        get() {
            return arguments?.getString("apiAliPId") ?: ""
        }

    val apiWxPId: String
        get() {
            return arguments?.getString("apiWxPId") ?: ""
        }

    val apiCost: String
        get() {
            return arguments?.getString("apiCost") ?: ""
        }

    val apiTake: String
        get() {
            return arguments?.getString("apiTake") ?: ""
        }

    private val apiWxType: String
        get() {
            return arguments?.getString("apiWxType") ?: ""
        }

    val apiCostUnit: String
        get() {
            return arguments?.getString("apiCostUnit") ?: ""
        }

    private val takeInfo: String
        get() {
            return arguments?.getString("takeInfo") ?: ""
        }

    private val costInfo: String
        get() {
            return arguments?.getString("costInfo") ?: ""
        }

    val loadingAliPay = MutableLiveData<Boolean>()

    /**
     * loadingAliPay must be set on the main thread before the coroutine starts, because .value
     * cannot be assigned from the IO dispatcher. lifecycleScope cancels the request if the
     * fragment is destroyed.
     */
    fun requestAliPay() {
        loadingAliPay.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest { requestAliOrder() }
                .onSuccess { data -> payAliOrder(data!!) }
                .onFailure { failure -> aliOrderResult(failure) }
        }
    }

    fun launchBillingFlowByAli(order: OrderByAliInfo) {
        // An order with a null or empty body only shows the [102] tip and starts no payment.
        if (order.body.isNullOrEmpty()) {
            "支付订单信息错误[102]".tip()
            return
        }
        // Any type other than "h5", null included, goes through the native PayTask. Only "h5"
        // loads the body as a page URL.
        if (order.type != "h5") {
            lifecycleScope.launch(Dispatchers.Main) {
                val activity = activityList.lastOrNull()
                val payTask = PayTask(activity)
                // The fetch runs on IO, and its result map is read back on Main, where the tips
                // and the dismiss may touch the UI.
                val result = withContext(Dispatchers.IO) {
                    AliPayResultFetcher(payTask, order)()
                }
                val status: String? = result["resultStatus"]
                printInfo { "alipay resultStatus $status" }
                // "9000" is handled as success and "6001" as a cancel. Any other status, including
                // a null one, shows the failure tip.
                when (status) {
                    "9000" -> {
                        // 支付成功刷新币余额
                        dismissAllowingStateLoss()
                        requestSelfCoins()
                        requestRefreshSelfInfo()
                        "支付成功".tip()
                    }

                    "6001" -> {
                        "支付取消".tip()
                    }

                    else -> {
                        "支付失败".tip()
                    }
                }
            }
            return
        }
        activityList.lastOrNull()?.let {
            // Nothing is loaded when activityList has no activity. The WebView is built from that
            // activity and is not added to a layout here.
            val webView = AliPayWebView(it)
            webView.loadUrl(order.body ?: "")
        }
        return
    }

    val loadingWxPay = MutableLiveData<Boolean>()

    fun requestWxPay() {
        loadingWxPay.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            // The WeChat display type is mapped to an order type: "1"→"9", "2"→"11", "4"→"12". Any
            // other value, including "3" and "", also gives "12".
            val type = when (apiWxType) {
                "1" -> "9"
                "2" -> "11"
                "4" -> "12"
                else -> "12" // 默认
            }
            processRequest { requestWxOrder(type) }
                .onSuccess { data -> WxPayOrderHandler(this@PopPurchase).handle(data!!) }
                .onFailure { failure -> WxPayResultHandler(this@PopPurchase).handle(failure) }
        }
    }

    fun launchBillingFlowByWx(order: OrderByWxInfo) {
        // Types "1", "3" and "4" open a WeChat mini program. Type "2" and any unmatched value send
        // a direct app payment (PayReq).
        val req: BaseReq = when (apiWxType) {
            "1" -> {
                WXLaunchMiniProgram.Req().apply {
                    userName = order.reqUserName
                    // In the WeChat SDK, mini program type 0 is the release build and 2 is the
                    // preview build, so debug builds open the preview.
                    miniprogramType = if (isDebug) 2 else 0
                    // The values are joined as raw text, e.g. reqPath "pages/pay", money "6", body
                    // "coins", orderNo "A1" give "pages/pay?money=6&body=coins&orderNo=A1".
                    path = "${order.reqPath}?" +
                            "money=${order.money}" +
                            "&body=${order.body}" +
                            "&orderNo=${order.orderNo}"
                }
            }
            "2" -> {
                // 微信支付订单
                PayReq().apply {
                    appId = order.appid
                    partnerId = order.partnerid
                    prepayId = order.prepayid
                    nonceStr = order.noncestr
                    timeStamp = order.timestamp
                    // "Sign=WXPay" is the fixed package value that WeChat app payment expects,
                    // while the other fields come from the server's order.
                    packageValue = "Sign=WXPay"
                    sign = order.sign
                }
            }
            "3" -> {
                WXLaunchMiniProgram.Req().apply {
                    userName = order.reqUserName
                    miniprogramType = if (isDebug) 2 else 0
                    // Unlike type "1", this path takes the product, amount and count from the
                    // fragment arguments rather than from the order, and adds the session token.
                    path = "${order.reqPath}?" +
                            "productId=${apiWxPId}" +
                            "&amount=${apiCost}" +
                            "&buyAmount=${apiTake}" +
                            "&testEnv=${if (isDebug) 1 else 0}" +
                            "&deviceType=$appType" +
                            "&version=$appVersionCode" +
                            "&channel=$appChannel" +
                            "&token=$selfToken"
                }
            }
            "4" -> {
                WXLaunchMiniProgram.Req().apply {
                    userName = order.reqUserName
                    miniprogramType = if (isDebug) 2 else 0
                    path = "${order.reqPath}?" +
                            "chargeId=${apiWxPId}" +
                            "&buyAmount=${apiTake}" +
                            "&money=${apiCost}" +
                            "&roomNo=${selfInfo?.roomNo}" +
                            "&testEnv=${if (isDebug) 1 else 0}" +
                            "&deviceType=$appType" +
                            "&version=$appVersionCode" +
                            "&channel=$appChannel" +
                            "&token=$selfToken"
                }
            }
            else -> {
                // 默认微信支付订单
                PayReq().apply {
                    appId = order.appid
                    partnerId = order.partnerid
                    prepayId = order.prepayid
                    nonceStr = order.noncestr
                    timeStamp = order.timestamp
                    packageValue = "Sign=WXPay"
                    sign = order.sign
                }
            }
        }
        // The order's WeChat app id is written to the shared wxPayAppId before the request is
        // sent, and the same id is used to create the API that sends it.
        val appId = order.wxAppId
        wxPayAppId = appId
        printInfo { "wx appId $appId" }
        // 调起微信支付
        WXAPIFactory.createWXAPI(activityList.lastOrNull(), appId).sendReq(req)
    }

    /**
     * Returning from the payment app resumes the fragment. The balance captured at that moment,
     * which is null if no coin info is loaded yet, is passed to OnResumeFlow on IO.
     */
    override fun onResume() {
        super.onResume()
        val coinInfo = selfCoins.value
        val originBalance = coinInfo?.balance
        printInfo { "onResume balance $originBalance" }
        lifecycleScope.launch(Dispatchers.IO) {
            OnResumeFlow(originBalance, this@PopPurchase)()
        }
    }

    // 用于打开支付宝 h5 支付页面
    private class AliPayWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
    ) : WebView(context, attrs) {
        /**
         * JavaScript and multiple windows are enabled for the payment page, and pinch zoom works
         * while the on-screen zoom buttons stay hidden.
         */
        init {
            settings.apply {
                javaScriptCanOpenWindowsAutomatically = true
                javaScriptEnabled = true
                allowContentAccess = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
                builtInZoomControls = true
                displayZoomControls = false
                setSupportZoom(true)
                setSupportMultipleWindows(true)
                loadWithOverviewMode = true
            }
            webChromeClient = WebChromeClient()
            // Setting any WebViewClient makes links load inside this WebView instead of being
            // handed to an external browser.
            webViewClient = object : WebViewClient() {}
        }
    }
}
