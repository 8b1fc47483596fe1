/*
 * Drives the wallet and payout screens under Robolectric against the in-process backend, covering
 * top-up orders, WeChat Pay callbacks, coin records, identity and payout binding, withdrawal and
 * price setting. Most tests start in profile and then reach a screen through tapTo or
 * controllerOf. Those helpers click a view, check the intent it started and build that activity,
 * keeping its controller so that closeControllers tears it down after the test. Backend state is
 * changed directly with Backend helpers such as creditCoins, payOrder and reviewFace, and is read
 * back under the State lock. Each step waits on a loading flag, tip or view state before
 * asserting, since the screens update after their requests finish.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.State
import backend.orders
import backend.payOrder
import backend.reviewFace
import com.tencent.mm.opensdk.modelpay.PayResp
import core.uploadFileToOSS
import core.writeBitmapToDisk
import core.wxPayAppId
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.content.AtvAuth
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvListCoin
import melnovio.tenacity.tas.content.AtvPipeline
import melnovio.tenacity.tas.content.AtvSetPrice
import melnovio.tenacity.tas.content.AtvWithdraw
import melnovio.tenacity.tas.content.PopPurchase
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.userFace
import melnovio.tenacity.tas.content.userFaceStickyEvent
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class WalletTest : AppTest() {

    /**
     * Holds the controllers built by controllerOf so they can be torn down after each test;
     * activities opened through launch are not listed here.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun closeControllers() {
        // runCatching lets the teardown go on to the next controller when one fails part way, and
        // idle then runs once more before the next test.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    /** Signs in and opens the profile tab of the home screen, as the app's start leads there. */
    private fun profile(gender: Int): AtvHome {
        signInAs(gender)
        val home = launch(AtvHome::class.java)
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.profileLayout))
        // Both the self-info refresh and the coin refresh must have finished, because the wallet
        // labels and coin checks below read what they load.
        waitUntil { refreshSelfLoading.value == false && refreshSelfCoinsLoading.value == false }
        return home
    }

    /** Taps [id] on [from] and opens the screen it starts. */
    private fun <T : Activity> tapTo(from: Activity, id: Int, clazz: Class<T>): T = controllerOf(from, id, clazz).get()

    private fun <T : Activity> controllerOf(from: Activity, id: Int, clazz: Class<T>): ActivityController<T> {
        click(from.findViewById(id))
        // nextStartedActivity takes the intent off the shadow's queue, and building with that same
        // intent hands its extras to the new screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(clazz.name, intent.component!!.className)
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(clazz, intent).setup().also { controllers += it; idle() }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun type(activity: Activity, id: Int, value: String) = activity.findViewById<MaterialEditText>(id).input.setText(value)

    /**
     * Throws if no one is signed in or if the id has no account.
     */
    private fun coins(id: Int = selfId!!) = synchronized(State) { State.users.getValue(id).coins }

    private fun productCell(pipeline: AtvPipeline): View {
        val products = pipeline.findViewById<RecyclerView>(R.id.productLayout)
        // Waits for both adapter items and a laid-out child, because getChildAt(0) gives null
        // until the list has been laid out.
        waitUntil { (products.adapter?.itemCount ?: 0) > 0 && products.childCount > 0 }
        return products.getChildAt(0)
    }

    @Test
    fun walletShowsBalanceProductsAndService() {
        val pipeline = tapTo(profile(1), R.id.menuBalance, AtvPipeline::class.java)
        productCell(pipeline)
        assertEquals(3, pipeline.findViewById<RecyclerView>(R.id.productLayout).adapter!!.itemCount)
        assertEquals("余额 0金币", text(pipeline, R.id.pipeline))
        click(pipeline.findViewById(R.id.customerLayout))
        // The chat screen may be started after the click returns, so peek waits without taking the
        // intent that the next line consumes.
        waitUntil { shadowOf(pipeline).peekNextStartedActivity() != null }
        val chat = shadowOf(pipeline).nextStartedActivity
        assertEquals(AtvChat::class.java.name, chat.component!!.className)
        // getIntExtra falls back to 0 when the extra is missing.
        assertEquals(State.customerService.id, chat.getIntExtra("userId", 0))
    }

    @Test
    fun topUpLeavesAnUnpaidOrderUntilThePaymentIsReported() {
        val home = profile(1)
        // 9 -> 69: "69" < "9" as text
        Backend.creditCoins(selfId!!, 9)
        // Uses controllerOf rather than tapTo because this test later pauses and resumes the
        // screen.
        val controller = controllerOf(home, R.id.menuBalance, AtvPipeline::class.java)
        val pipeline = controller.get()
        click(productCell(pipeline))
        val pop = pipeline.supportFragmentManager.findFragmentByTag("PopPurchase") as PopPurchase
        val sheet = pop.requireView()
        // Is a lambda, so each call filters the orders as they stand at that moment rather than at
        // this line.
        val mine = { synchronized(State) { orders.values.filter { it.userId == selfId } } }

        // Until the agreement box (R.id.state) is ticked, both pay buttons only show the same tip
        // and create no order.
        click(sheet.findViewById(R.id.payWithWx))
        assertEquals("请先阅读并勾选《充值服务协议》", lastTip())
        click(sheet.findViewById(R.id.payWithAli))
        assertEquals("请先阅读并勾选《充值服务协议》", lastTip())
        assertTrue(mine().isEmpty())

        click(sheet.findViewById(R.id.state))
        click(sheet.findViewById(R.id.payWithWx))
        waitUntil { pop.loadingWxPay.value == false }
        // single fails unless the WeChat attempt left exactly one order.
        val wxOrder = mine().single()
        assertTrue(wxPayAppId!!.startsWith("wx"))
        click(sheet.findViewById(R.id.payWithAli))
        // The Alipay attempt reports failure yet still leaves its own order, so there are two
        // unpaid orders and the balance stays at 9.
        waitUntil { pop.loadingAliPay.value == false && lastTip() == "支付失败" }
        assertEquals(2, mine().size)
        assertTrue(mine().none { it.paid })
        assertEquals(9, coins())

        // back from the payment app while the order is unpaid: the sheet stays
        controller.pause().resume()
        waitUntil { refreshSelfCoinsLoading.value == false }
        assertTrue(pop.isAdded)

        // Only the WeChat order is marked paid; the Alipay one stays unpaid.
        Backend.payOrder(wxOrder.orderNo)
        controller.pause().resume()
        waitUntil { lastTip() == "支付成功" }
        // 69 - 9 = 60, the worth of one product, reported on the resume that follows payOrder.
        assertEquals(69, coins())
        assertEquals("69", selfCoins.value!!.balance)
        assertFalse(pop.isAdded)
    }

    @Test
    fun weChatPayResultsTipAndCreditNothing() {
        signInAs(1)
        // Both WXPayEntryActivity classes, from different packages, must show the same tips and
        // then close.
        for (screen in listOf(melnovio.tenacity.tas.wxapi.WXPayEntryActivity::class.java, com.midelix.xxc.wxapi.WXPayEntryActivity::class.java)) {
            val activity = launch(screen)
            for ((code, tip) in listOf(0 to "微信支付成功", -2 to "微信支付取消", -1 to "微信支付错误[-1]")) {
                (activity as com.tencent.mm.opensdk.openapi.IWXAPIEventHandler).onResp(PayResp().apply { errCode = code })
                // The check `!= true` also passes while the flag is still null.
                waitUntil { refreshSelfCoinsLoading.value != true }
                assertEquals(tip, lastTip())
            }
            // the callback screen closes over the app
            assertTrue(activity.isFinishing)
        }
        // The callback only shows tips and refreshes; it credits no coins, because coins come from
        // paid orders on the backend.
        assertEquals(0, coins())
        assertEquals("0", selfCoins.value!!.balance)
    }

    @Test
    fun coinRecordsShowTheTopUpAndAGift() {
        val host = Peer(2)
        val home = profile(1)
        Backend.creditCoins(selfId!!, 100)
        // Sends the gift through the app's api as the signed-in user, so its cost appears in her
        // spending records.
        runBlocking { api.sendGift(host.id, backend.gifts.first().id) }
        val pipeline = tapTo(home, R.id.menuBalance, AtvPipeline::class.java)

        fun records(row: Int): List<String> {
            // Reopens the menu dialog for each row.
            click(pipeline.findViewById(R.id.menus))
            val menu = ShadowDialog.getLatestDialog()
            // The outCoinTake row is hidden on this account's menu.
            assertEquals(View.GONE, menu.findViewById<View>(R.id.outCoinTake).visibility)
            click(menu.findViewById(row))
            val list = launch(AtvListCoin::class.java, shadowOf(pipeline).nextStartedActivity)
            val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
            waitUntil { recycler.childCount > 0 }
            // Each row reads as "content value", for example the top-up line "充值 +100".
            return (0 until recycler.childCount).map {
                val item = recycler.getChildAt(it)
                item.findViewById<TextView>(R.id.content).text.toString() + " " + item.findViewById<TextView>(R.id.value).text
            }
        }
        assertEquals(listOf("充值 +100"), records(R.id.inCoinTake))
        // The first gift costs 10 coins, as its record shows.
        assertEquals(listOf("礼物 -10"), records(R.id.inCoinCost))
    }

    /** Real name of the test accounts. */
    private val idCard = "11010519491231002X"

    @Test
    fun authOpensItsStepsInOrder() {
        val auth = tapTo(profile(2), R.id.menuAuth, AtvAuth::class.java)
        waitUntil { refreshSelfLoading.value == false }
        val faceLayout = auth.findViewById<View>(R.id.faceLayout)
        val stashLayout = auth.findViewById<View>(R.id.stashLayout)
        // The face step stays hidden until a real name is bound.
        assertEquals(View.GONE, faceLayout.visibility)

        click(auth.findViewById(R.id.submitBindName))
        assertEquals("请填写完整信息后进行身份证绑定", lastTip())
        type(auth, R.id.realNameInput, "张三")
        // This number is refused with the invalid-id tip, while the idCard value below is
        // accepted.
        type(auth, R.id.num18, "110105194912310021")
        click(auth.findViewById(R.id.submitBindName))
        waitUntil { auth.loadingRealName.value == false }
        assertEquals("身份证号码无效", lastTip())
        type(auth, R.id.num18, idCard)
        click(auth.findViewById(R.id.submitBindName))
        // Binding the name reveals the face step; the bank step stays hidden until the face is
        // approved.
        waitUntil { faceLayout.visibility == View.VISIBLE }
        assertEquals("已绑定(张三|$idCard)", text(auth, R.id.nameStatus))
        assertEquals(View.GONE, stashLayout.visibility)

        // the face frame AtvTakeFace hands over
        userFace = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        // The event's value is a bare Any, so the frame comes only from userFace, which is set
        // just above.
        userFaceStickyEvent.value = Any()
        waitUntil { auth.loadingFace.value == false && refreshSelfLoading.value == false }
        assertEquals("人脸绑定认证已成功提交.请耐心等待人工审核.", lastTip())
        // A submitted face shows as under review until reviewFace approves it.
        assertTrue(text(auth, R.id.faceStatus).startsWith("审查中("))
        assertEquals(View.GONE, stashLayout.visibility)

        Backend.reviewFace(selfId!!, true)
        // requestRefreshSelfInfo pulls the approved status, which reveals the bank step.
        requestRefreshSelfInfo()
        waitUntil { stashLayout.visibility == View.VISIBLE }
        assertTrue(text(auth, R.id.faceStatus).startsWith("已绑定("))

        click(auth.findViewById(R.id.queryCardRef))
        // An empty card number is stopped before any lookup is made.
        assertEquals("请输入借记卡/信用卡号后再查询开户行", lastTip())
        type(auth, R.id.num32, "6222021000000000017")
        click(auth.findViewById(R.id.queryCardRef))
        waitUntil { auth.loadingTakeNum32Ref.value == false }
        // The lookup writes the bank name into num32Ref's input.
        assertEquals("中国工商银行", auth.num32Ref.input.text.toString())
        // The bank step and the Alipay step each have their own name and id inputs.
        type(auth, R.id.realNameInput2, "张三")
        type(auth, R.id.num182, idCard)
        click(auth.findViewById(R.id.submitBindStash))
        waitUntil { auth.findViewById<View>(R.id.stashStatus).visibility == View.VISIBLE }
        assertEquals("已绑定(中国工商银行|6222021000000000017)", text(auth, R.id.stashStatus))

        click(auth.findViewById(R.id.submitBindAli))
        assertEquals("请填写完整信息后进行支付宝绑定", lastTip())
        type(auth, R.id.realNameInput3, "张三")
        type(auth, R.id.num183, idCard)
        type(auth, R.id.aliText, "zhang@example.com")
        type(auth, R.id.phone, "13800000000")
        click(auth.findViewById(R.id.submitBindAli))
        waitUntil { auth.findViewById<View>(R.id.aliStatus).visibility == View.VISIBLE }
        assertEquals("已绑定(zhang@example.com)", text(auth, R.id.aliStatus))
    }

    @Test
    fun cardLookupAndBindingRules() {
        val host = Peer(2)
        // One card number is accepted with an empty bank name, while the next is refused; post
        // exposes the refusal's message in the response body.
        assertEquals("", host.call("takeNum32Refer", "num32" to "9999991000000000013").asString)
        assertEquals("银行卡号无效", host.post("takeNum32Refer", "num32" to "6222021000000000018")["message"].asString)
        // no payout account before the face check
        host.call("bindRealName", "realName" to "张三", "idCard" to idCard)
        val bind = arrayOf("realName" to "张三", "idCard" to idCard, "num32" to "6222021000000000017", "num32Ref" to "中国工商银行")
        // The real name is bound, yet the bank card is still refused until the face check passes.
        assertEquals("请先完成人脸认证", host.post("bindNum32", *bind)["message"].asString)
    }

    /** Binds the signed-in account's Alipay the way AtvAuth does, the face passed by review. */
    private fun bindAlipay() = runBlocking {
        api.bindRealName("张三", idCard)
        val face = uploadFileToOSS(writeBitmapToDisk(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)), true)
        api.compareFace(null, face)
        // Approval comes before bindAli, since payout bindings need the face check passed, as
        // cardLookupAndBindingRules shows for the bank card.
        Backend.reviewFace(selfId!!, true)
        api.bindAli("张三", idCard, "zhang@example.com", "13800000000")
    }

    @Test
    fun withdrawNeedsAgreementAccountAndEarnings() {
        val home = profile(2)
        val fan = Peer(1)
        Backend.creditCoins(fan.id, 1000)
        // The 520-coin gift sets the figures below: selfUserCoinInfo reports earned /
        // COINS_PER_YUAN, so 520 / 10 = 52 yuan.
        val car = backend.gifts.first { it.price == 520 }.id
        fan.call("sendGift", "userId" to selfId, "giftId" to car)
        requestSelfCoins()
        val withdraw = tapTo(home, R.id.coinLayout, AtvWithdraw::class.java)
        waitUntil { refreshSelfCoinsLoading.value == false }
        assertEquals("可提52元", text(withdraw, R.id.takeAble))
        // Types an amount and taps submit; each check below shows its tip before the next one is
        // tried.
        val submit = { amount: String -> type(withdraw, R.id.take, amount); click(withdraw.findViewById(R.id.submit)) }

        // Checks come in order: the agreement first, then a payout account, then the amount.
        submit("10")
        assertEquals("请先阅读并勾选《灵活就业合作伙伴协议》", lastTip())
        click(withdraw.findViewById(R.id.state))
        submit("10")
        assertEquals("该账号未绑定提现方式.请在账号安全中设置", lastTip())

        bindAlipay()
        requestRefreshSelfInfo()
        // Waits for the refreshed info to show the Alipay payout option.
        waitUntil { withdraw.findViewById<View>(R.id.takeType1Layout).visibility == View.VISIBLE }
        submit("0")
        assertEquals("提现金额输入错误", lastTip())
        // 53 exceeds the 52 available, so the request is refused; submit is enabled again when the
        // request ends.
        submit("53")
        waitUntil { withdraw.findViewById<View>(R.id.submit).isEnabled }
        assertEquals("可提现金额不足", lastTip())
        submit("50")
        waitUntil { lastTip() == "申请成功" && refreshSelfCoinsLoading.value == false }
        // Withdrawing 50 yuan takes 500 earned, leaving 20, which shows as 20 / 10 = 2 yuan.
        assertEquals("可提2元", text(withdraw, R.id.takeAble))
        assertEquals(20, synchronized(State) { State.users.getValue(selfId!!).earned })
    }

    @Test
    fun pricesStepAlongTheListToItsEnd() {
        val prices = tapTo(profile(2), R.id.menuSetPrice, AtvSetPrice::class.java)
        waitUntil { prices.loading.value == false }
        val plus = prices.findViewById<View>(R.id.plusText)
        val minus = prices.findViewById<View>(R.id.minusText)
        // The price starts at 0, with minus disabled at the bottom of the list.
        assertEquals("0", text(prices, R.id.priceText))
        assertFalse(minus.isEnabled)
        for (price in 1..3) {
            click(plus)
            // Each click saves the next price, so the wait covers both the request and the new
            // label.
            waitUntil { prices.loading.value == false && text(prices, R.id.priceText) == "$price" }
        }
        // After three steps, plus is disabled at the end of the list and the stored textPrice is
        // 3.
        assertFalse(plus.isEnabled)
        assertTrue(minus.isEnabled)
        assertEquals(3, synchronized(State) { State.users.getValue(selfId!!).textPrice })

        click(prices.findViewById(R.id.ruleTitleText))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val fan = Peer(1)
        // fan is refused as not a host, and setVideoPrice refuses 7 as outside its choices.
        assertEquals("仅主播可设置价格", fan.post("setTextPrice", "price" to 1)["message"].asString)
        assertEquals("价格不在可选范围内", Peer(2).post("setVideoPrice", "price" to 7)["message"].asString)
    }
}
