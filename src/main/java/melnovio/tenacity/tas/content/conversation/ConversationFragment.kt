/*
 * Shows the user's conversations as a paged, pull-to-refresh list under a blurred top bar, with a
 * connection status label and a notification-permission prompt. The adapter reloads its pages on
 * several triggers: a pull gesture, a change into the connected state, an external refresh event,
 * and every onResume. Paging data comes from the activity-scoped ConversationViewModel, whose
 * loading flag drives the refresh spinner. View lookups go through getters that return null when
 * there is no view, so callbacks that outlive the view do nothing.
 */
package melnovio.tenacity.tas.content.conversation

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopAlert
import melnovio.tenacity.tas.content.stream.notificationChannelMessage
import melnovio.tenacity.tas.content.stream.hasNotificationPermission
import melnovio.tenacity.tas.content.stream.isNotificationMessageChannelEnabled
import melnovio.tenacity.tas.content.stream.openNotificationSettings
import melnovio.tenacity.tas.selfInfo
import core.AppTheme
import core.SignalSDK
import core.SuperFragment
import core.getDp
import core.getSystemWindowInsetsBottom
import core.getSystemWindowInsetsTop
import core.getSystemWindowInsetsUpdated
import core.printInfo
import core.requirePermissions
import core.setupClickListener
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus
import io.rong.imlib.model.Conversation

class ConversationFragment : SuperFragment() {

    private val viewModel by activityViewModels<ConversationViewModel>()

    /**
     * The fragment holds this adapter, not the view, so the same adapter and its loaded pages are
     * reattached when the view is created again; first use builds it.
     */
    private val adapter by lazy { ConversationAdapter(pagingAdapterDiff) }

    /**
     * Each lookup reads the current view, so a view created again is the one updated; before
     * onCreateView returns, and after the view is destroyed, it gives null.
     */
    internal val imStatus get() = view?.findViewById<TextView>(R.id.imStatus)

    internal val notification get() = view?.findViewById<ImageView>(R.id.notification)

    internal val notificationWarning get() = view?.findViewById<ImageView>(R.id.notificationWarning)

    private val topBg get() = view?.findViewById<View>(R.id.topBg)

    internal val title get() = view?.findViewById<TextView>(R.id.title)

    // A fresh diff callback for every adapter instance
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<Conversation>() {
            // Two rows are the same conversation only when both the target id and the conversation
            // type match; a target id alone may repeat across types.
            override fun areItemsTheSame(oldItem: Conversation, newItem: Conversation): Boolean =
                oldItem.targetId == newItem.targetId && oldItem.conversationType == newItem.conversationType

            // A row is rebound only when its sent time, unread count or latest message id changes.
            // For example, a new message changes sentTime and latestMessageId, so only that row
            // redraws and the others keep their bindings.
            override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation): Boolean =
                oldItem.sentTime == newItem.sentTime &&
                        oldItem.unreadMessageCount == newItem.unreadMessageCount &&
                        oldItem.latestMessageId == newItem.latestMessageId
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates through the fragment's context instead of the given inflater; the framework
        // attaches the view later, hence attachToRoot false.
        return LayoutInflater.from(context).inflate(R.layout.conversation_fragment, container, false)
    }

    @Suppress("LocalVariableName")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        printInfo { "ConversationFragment onViewCreated" }
        printInfo { "connection status: ${SignalSDK.connectionStatus.value}" }
        // Pads the status bar backdrop by the top system inset so the content below starts under
        // the inset.
        view.findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, getSystemWindowInsetsTop(), 0, 0)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setColorSchemeResources(R.color.primary)
            setOnRefreshListener {
                // Reconnects only when not already connected; the refresh then runs at once, and
                // the connection observer refreshes again when CONNECTED arrives.
                if (SignalSDK.connectionStatus.value != ConnectionStatus.CONNECTED) {
                    SignalSDK.connect()
                }
                // Clears the gesture's own spinner at once; after this, only viewModel.loading
                // shows the spinner.
                isRefreshing = false
                adapter.refresh()
                viewModel.updateConversationBySystemMessage()
            }
            // Both offsets share a base of getDp(50) plus the top inset, so the spinner appears
            // getDp(20) below that base and settles getDp(40) below it, under the header.
            setProgressViewOffset(
                false,
                getDp(50) + getSystemWindowInsetsTop() + getDp(20),
                getDp(50) + getSystemWindowInsetsTop() + getDp(40)
            )
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            getSystemWindowInsetsUpdated().observe(viewLifecycleOwner) {
                // Skips a null inset update, so the last padding stays.
                it ?: return@observe
                // Top and bottom padding add getDp(49) beyond the system insets, so the first and
                // last rows are not hidden under the bars.
                setPadding(0, getSystemWindowInsetsTop() + getDp(49), 0, getSystemWindowInsetsBottom() + getDp(49))
            }
            adapter = this@ConversationFragment.adapter
            // With no item animator, refreshed pages swap rows in place without change animations.
            itemAnimator = null
            layoutManager = LinearLayoutManager(context)
        }
        SignalSDK.connectionStatus.observe(viewLifecycleOwner) {
            // The label's tag keeps the last status seen, so the list refreshes only on a change
            // into CONNECTED and repeated CONNECTED values do nothing. A recreated view has no
            // tag, so it refreshes on its first CONNECTED.
            if (it == ConnectionStatus.CONNECTED && imStatus?.tag != it) {
                adapter.refresh()
            }
            imStatus?.tag = it
            // Each listed status maps to a short bracketed label; CONNECTED and unlisted statuses
            // clear the label.
            imStatus?.text = when (it) {
                ConnectionStatus.CONNECTED -> ""
                ConnectionStatus.CONNECTING -> "(连接中)"
                ConnectionStatus.TOKEN_INCORRECT -> "(凭据错误)"
                ConnectionStatus.SUSPEND -> "(挂起)"
                ConnectionStatus.CONN_USER_BLOCKED -> "(用户被封禁)"
                ConnectionStatus.TIMEOUT -> "(超时)"
                ConnectionStatus.NETWORK_UNAVAILABLE -> "(无网络)"
                ConnectionStatus.SIGN_OUT -> "(用户退出)"
                ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT -> "(被踢下线)"
                ConnectionStatus.CONNECTION_STATUS_PROXY_UNAVAILABLE -> "(代理不可用)"
                ConnectionStatus.UNCONNECTED -> "(未连接)"
                ConnectionStatus.USER_ABANDON -> "(用户已经放弃)"
                else -> ""
            }
        }
        viewModel.loading.observe(viewLifecycleOwner) {
            // A null loading value counts as not loading.
            swipeRefreshLayout.isRefreshing = it == true
        }
        // Each new PagingData goes to the adapter tied to the fragment's lifecycle, not the
        // view's.
        viewModel.pagingData.observe(viewLifecycleOwner) { pagingData ->
            adapter.submitData(lifecycle, pagingData)
        }
        letConversationAdapterRefreshEvent.observe(viewLifecycleOwner) {
            if (it != null) {
                adapter.refresh()
                // Clearing the value consumes the event, so one posting causes one refresh; the
                // check above ignores the null this dispatches.
                letConversationAdapterRefreshEvent.value = null
            }
        }
        val blurView = view.findViewById<BlurView>(R.id.blurViewTop).apply {
            // Blurs the activity content behind the top bar at radius 20, clearing each frame with
            // the window background; without an attached activity the blur is left unconfigured.
            activity?.window?.decorView?.let {
                val windowBackground = it.background
                val content = it.findViewById<ViewGroup>(android.R.id.content)
                setupWith(content, RenderScriptBlur(view.context))
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(20f)
            }
        }
        AppTheme.light.observe(viewLifecycleOwner) {
            // A null theme value counts as dark. Light gives a white spinner background, a white
            // overlay at alpha 200 and a black title; dark gives dark gray, black at alpha 200 and
            // a white title.
            val isLight = it == true
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(if (isLight) Color.WHITE else Color.DKGRAY)
            blurView.setOverlayColor(if (isLight) Color.argb(200, 255, 255, 255) else Color.argb(200, 0, 0, 0))
            title?.setTextColor(if (isLight) Color.BLACK else Color.WHITE)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads the list and updates from system messages, the same pair of calls
        // the pull gesture makes.
        adapter.refresh()
        viewModel.updateConversationBySystemMessage()
        // Gender 1 takes the first branch; any other value, or a null selfInfo, takes the second.
        val isBoy = selfInfo?.gender == 1
        if (isBoy) {
            // This branch checks only the runtime permission; it ignores the message channel state
            // and always hides the warning icon.
            notification?.isGone = hasNotificationPermission()
            notificationWarning?.isGone = true
            notification?.setupClickListener { v ->
                PopAlert.Builder(v.context).setTitle("通知权限").setMessage("开启通知权限后在应用外也能展示收到消息通知")
                    .setPositiveButton("去开启") { d, w ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The request is made only on API 33 and later; on older versions the
                            // positive button does nothing more.
                            activity?.requirePermissions(
                                listOf(android.Manifest.permission.POST_NOTIFICATIONS)
                            ) {
                                // Hides both icons when requirePermissions runs this callback; the
                                // null-returning getters make this a no-op if the view is gone.
                                notification?.isGone = true
                                notificationWarning?.isGone = true
                            }
                        }
                    }.setNegativeButton("取消") { d, w -> }.show()
            }
        } else {
            // The icon shows when either the permission or the message channel is off, and the
            // warning follows the same rule, so the two show and hide together.
            notification?.isVisible =
                !hasNotificationPermission() || !isNotificationMessageChannelEnabled()
            notificationWarning?.isGone =
                hasNotificationPermission() && isNotificationMessageChannelEnabled()
            printInfo {
                "notification permission: ${hasNotificationPermission()}, channel enabled: ${isNotificationMessageChannelEnabled()}"
            }
            notification?.setupClickListener { v ->
                if (hasNotificationPermission()) {
                    openNotificationSettings(v.context, notificationChannelMessage)
                } else {
                    PopAlert.Builder(v.context).setTitle("通知权限").setMessage("开启通知权限后在应用外也能展示收到消息通知")
                        .setPositiveButton("去开启") { d, w ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                activity?.requirePermissions(
                                    listOf(android.Manifest.permission.POST_NOTIFICATIONS)
                                ) {
                                    notification?.isGone = true
                                    notificationWarning?.isGone = true
                                }
                            }
                        }.setNegativeButton("取消") { d, w -> }.show()
                }
            }
        }
    }

}
