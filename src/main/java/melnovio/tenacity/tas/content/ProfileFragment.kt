/*
 * Fills the profile tab from two shared LiveData sources, self for the account and selfCoins for
 * the balance, and requests both again in onResume so numbers are current after returning from
 * other screens. onViewCreated wires menu rows and header areas to activities through the local
 * open helper, and shows or hides rows by the account's gender and invite flags. The latest
 * account is kept in a local variable that the click handlers and the coin observer read, and the
 * theme switch flips AppTheme and repaints the tab.
 */
package melnovio.tenacity.tas.content

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.invite.AtvInviteCodeInput
import melnovio.tenacity.tas.content.invite.AtvInviteSummaries
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.content.user.AtvUserEdit
import melnovio.tenacity.tas.content.user.AtvUserRefUserList
import melnovio.tenacity.tas.content.widgets.ProfileMenuLayout
import melnovio.tenacity.tas.model.AccountInfo
import melnovio.tenacity.tas.requestRefreshSelfInfo
import melnovio.tenacity.tas.requestSelfCoins
import melnovio.tenacity.tas.self
import melnovio.tenacity.tas.selfCoins

import core.AppTheme
import core.SuperFragment
import core.asyncLoad
import core.getCircleCrop
import core.getColorInt
import core.getCustomerMemberId
import core.getDp
import core.requireAppConfig
import core.setupClickListener
import core.systemWindowInsetsTop
import core.tip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The home screen's profile tab: my account, my counts and coins, and the menu of my pages.
 */
class ProfileFragment : SuperFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.profile_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(0, systemWindowInsetsTop, 0, getDp(50))

        // Starts an activity of the given class, first applying the extras block to its Intent,
        // e.g. putExtra calls.
        fun open(clazz: Class<*>, extras: Intent.() -> Unit = {}) =
            startActivity(Intent(requireContext(), clazz).apply(extras))

        // Sets up a menu row with icon, label and click action, and returns it so the account
        // observer can change its visibility later.
        fun menu(id: Int, icon: Int, name: String, action: () -> Unit) =
            view.findViewById<ProfileMenuLayout>(id).apply { setup(icon, name) { action() } }

        val menuBalance = menu(R.id.menuBalance, R.mipmap.wallet, "我的钱包") { open(AtvPipeline::class.java) }
        val menuPerformance = menu(R.id.menuPerformance, R.mipmap.performance, "我的业绩") { open(AtvFootprint::class.java) }
        val menuSetPrice = menu(R.id.menuSetPrice, R.mipmap.set_price, "价格设置") { open(AtvSetPrice::class.java) }
        val menuGirlLv = menu(R.id.menuGirlLv, R.mipmap.girl_lv, "心动等级") { open(AtvGirlLv::class.java) }
        val menuTask = menu(R.id.menuTask, R.mipmap.task2, "任务中心") { open(AtvTask::class.java) }
        menu(R.id.menuAuth, R.mipmap.auth, "账号安全") { open(AtvAuth::class.java) }
        menu(R.id.menuBeauty, R.mipmap.beauty3, "美颜设置") { open(AtvBeauty::class.java) }
        val menuInvite = menu(R.id.menuInvite, R.mipmap.invite2, "邀请好友") { open(AtvInviteSummaries::class.java) }
        val menuInputInviteCode = menu(R.id.menuInputInviteCode, R.mipmap.input_invite_code, "绑定邀请人") {
            open(AtvInviteCodeInput::class.java)
        }
        menu(R.id.menuOnlineHelp, R.mipmap.customer_service, "在线客服") {
            // Runs in the view's lifecycle scope, so the lookup is dropped if the view is
            // destroyed first; when requireAppConfig returns false nothing happens.
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
                if (requireAppConfig()) {
                    // The id arrives as a string: "1024" opens a chat with user 1024, while null,
                    // non-numeric text or 0 shows the offline tip.
                    val customerId = getCustomerMemberId()?.toIntOrNull()
                    if (customerId != null && customerId != 0) {
                        open(AtvChat::class.java) { putExtra("userId", customerId) }
                    } else {
                        tip("客服未上线.")
                    }
                }
            }
        }
        menu(R.id.menuSettings, R.mipmap.settings, "设置") { open(AtvSettings::class.java) }

        val avatar = view.findViewById<ImageView>(R.id.avatar)
        val nickname = view.findViewById<TextView>(R.id.nickname)
        val copyId = view.findViewById<TextView>(R.id.copyId)
        val followValue = view.findViewById<TextView>(R.id.followValue)
        val fansValue = view.findViewById<TextView>(R.id.fansValue)
        val feedValue = view.findViewById<TextView>(R.id.feedValue)
        val coinText = view.findViewById<TextView>(R.id.coinText)
        val coinValue = view.findViewById<TextView>(R.id.coinValue)

        // Latest account from self, null until the first value arrives; the click handlers and the
        // coin observer read it.
        var info: AccountInfo? = null
        self.observe(viewLifecycleOwner) {
            info = it
            avatar.asyncLoad(it?.profilePicture, getDp(64), getDp(64), getCircleCrop())
            nickname.text = it?.nickName
            // A null account leaves "ID: " with no number, and the counts below show 0.
            copyId.text = "ID: ${it?.roomNo ?: ""}"
            followValue.text = (it?.followNum ?: 0).toString()
            fansValue.text = (it?.fanNum ?: 0).toString()
            feedValue.text = (it?.dynamicNum ?: 0).toString()
            // Hosts (gender 2) earn and withdraw; the others top up and spend.
            val host = it?.gender == 2
            coinText.text = if (host) "我的收益" else "我的金币"
            menuBalance.visibility = if (host) View.GONE else View.VISIBLE
            // Performance, price, level and task rows appear only for hosts, the wallet row only
            // for others.
            listOf(menuPerformance, menuSetPrice, menuGirlLv, menuTask).forEach { menu ->
                menu.visibility = if (host) View.VISIBLE else View.GONE
            }
            // Each invite row shows only when its flag is exactly 1.
            menuInvite.visibility = if (it?.showInviteEntrance == 1) View.VISIBLE else View.GONE
            menuInputInviteCode.visibility = if (it?.showMemberInvite == 1) View.VISIBLE else View.GONE
        }
        selfCoins.observe(viewLifecycleOwner) {
            // Hosts see goldBalance and others balance, chosen by the gender in the last account
            // received; a missing value shows "0".
            coinValue.text = (if (info?.gender == 2) it?.goldBalance else it?.balance)?.toString() ?: "0"
        }

        setupClickListener(view.findViewById(R.id.copyIdLayout)) {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the room number, or an empty string when there is no account.
            clipboard.setPrimaryClip(ClipData.newPlainText("id", info?.roomNo?.toString() ?: ""))
            tip("已复制")
        }
        setupClickListener(view.findViewById(R.id.editLayout)) { open(AtvUserEdit::class.java) }
        setupClickListener(view.findViewById(R.id.followLayout)) {
            // Follow and fan lists are opened by room number, 0 when unknown, and refType picks
            // which list.
            open(AtvUserRefUserList::class.java) { putExtra("roomNo", info?.roomNo ?: 0); putExtra("refType", "following") }
        }
        setupClickListener(view.findViewById(R.id.fansLayout)) {
            open(AtvUserRefUserList::class.java) { putExtra("roomNo", info?.roomNo ?: 0); putExtra("refType", "follower") }
        }
        setupClickListener(view.findViewById(R.id.feedLayout)) {
            open(AtvUser2::class.java) { putExtra("userId", info?.id ?: 0) }
        }
        setupClickListener(view.findViewById(R.id.coinLayout)) {
            // Following the same gender rule, hosts go to withdrawal and others to the wallet.
            open(if (info?.gender == 2) AtvWithdraw::class.java else AtvPipeline::class.java)
        }

        val light = view.findViewById<ImageView>(R.id.light)
        val lightText = view.findViewById<TextView>(R.id.lightText)
        // Flips the app theme; the observer below and every other theme observer then repaint.
        setupClickListener(light) { AppTheme.update(!AppTheme.appThemeLight) }
        AppTheme.light.observe(viewLifecycleOwner) { isLight ->
            light.setImageResource(if (isLight) R.mipmap.sun else R.mipmap.moon)
            lightText.text = if (isLight) "浅色" else "深色"
            view.setBackgroundColor(getColorInt(if (isLight) "#F5F5F5" else "#101418"))
            listOf(nickname, followValue, fansValue, feedValue, coinValue, lightText).forEach {
                it.setTextColor(getColorInt(if (isLight) "#101418" else "#E9E9E9"))
            }
        }
    }

    /**
     * Asks for fresh account and coin data each time the tab resumes; the observers update the
     * view when the data arrives.
     */
    override fun onResume() {
        super.onResume()
        requestRefreshSelfInfo()
        requestSelfCoins()
    }
}
