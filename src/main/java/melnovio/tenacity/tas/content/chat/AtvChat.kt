/*
 * Shows a one-to-one chat with the user whose id comes from the "userId" intent extra. Paged
 * messages from ChatViewModel go into ChatAdapter on a reversed RecyclerView. Keyboard,
 * input-height and menu-panel changes are all reported to KeyboardViewModel, whose offsets move
 * the panel and the list up. Results from the audio, picture and video popups arrive through
 * shared LiveData, which is set back to null after use. SignalSDK message events mark the
 * conversation read and refresh the adapter.
 */
package melnovio.tenacity.tas.content.chat

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopAudioRecord
import melnovio.tenacity.tas.content.PopGift
import melnovio.tenacity.tas.content.conversation.deleteConversationByErrorTid
import melnovio.tenacity.tas.content.stream.STREAM_CALL_TYPE_AUDIO
import melnovio.tenacity.tas.content.stream.STREAM_CALL_TYPE_VIDEO
import melnovio.tenacity.tas.content.stream.StreamController
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.content.user.PopUserMedia
import melnovio.tenacity.tas.content.widgets.ChatMenuLayout
import core.drawable
import core.AppTheme
import core.KeyboardViewModel
import core.SignalSDK
import core.SuperActivity
import core.asyncLoad
import core.circleCrop
import core.closeKeyboard
import core.dp
import core.getColorInt
import core.keyboardStatus
import core.openKeyboard
import core.printInfo
import core.registerKeyboardStatusListener
import core.setupClickListener
import core.softKeyboardHeight
import core.systemWindowInsetsTop
import core.tip
import io.rong.imlib.model.Message
import io.rong.message.ReadReceiptMessage
import kotlin.math.max

class AtvChat : SuperActivity() {
    /**
     * The dark colours here match the dark backgrounds set on topLayout and panelLayout in the
     * AppTheme observer, and the light navigation bar matches the light panelLayout colour.
     */
    override val statusBarColorDark = getColorInt("#191b1e")
    override val navigationBarColorDark = getColorInt("#191b1e")
    override val navigationBarColorLight = getColorInt("#f5f8f8f8")

    /**
     * Defaults to 0 when the extra is missing. processErrorUid handles that case. The getter is
     * renamed on the JVM, where Context already has a getUserId().
     */
    @get:JvmName("chatUserId")
    private val userId by lazy { intent.getIntExtra("userId", 0) }
    /**
     * Created directly rather than through ViewModelProvider, so it belongs to this activity
     * instance and is not kept across recreation.
     */
    private val keyboardViewModel by lazy { KeyboardViewModel() }
    /**
     * The factory receives userId, so the ViewModel is built for this conversation and is kept
     * across configuration changes by the activity's ViewModelStore.
     */
    private val chatViewModel by lazy { ViewModelProvider(this, ChatViewModel.Factory(userId)).get(ChatViewModel::class.java) }
    /**
     * A getter, so each read builds a new callback; it is read only once, when the lazy adapter is
     * created.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<Message>() {
            override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
                return oldItem.messageId == newItem.messageId
            }

            override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
                // Rows count as changed only when sentStatus differs for the same messageId; a
                // change in any other field does not rebind the row.
                return oldItem.messageId == newItem.messageId && oldItem.sentStatus == newItem.sentStatus
            }
        }
    private val adapter by lazy { ChatAdapter(pagingAdapterDiff) }

    private val avatar by lazy { findViewById<ImageView>(R.id.avatar) }
    private val name by lazy { findViewById<TextView>(R.id.name) }
    private val status by lazy { findViewById<View>(R.id.status) }
    private val statusText by lazy { findViewById<TextView>(R.id.statusText) }
    private val inputValue by lazy { findViewById<EditText>(R.id.inputValue) }
    private val menus by lazy { findViewById<ImageView>(R.id.menus) }
    private val bottomExtraLayout by lazy { findViewById<View>(R.id.bottomExtraLayout) }
    private val send by lazy { findViewById<ImageView>(R.id.send) }
    private val micro by lazy { findViewById<ImageView>(R.id.micro) }
    private val topLayout by lazy { findViewById<View>(R.id.topLayout) }
    private val menuSayHello by lazy { findViewById<View>(R.id.menuSayHello) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_chat)
        registerKeyboardStatusListener()
        processErrorUid()
        // The top padding equals the status-bar inset, so content below this view starts under the
        // system bar.
        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)
        val close = findViewById<ImageView>(R.id.close)
        close.setupClickListener { finish() }

        findViewById<View>(R.id.userLayout).setupClickListener {
            startActivity(Intent(this, AtvUser2::class.java).putExtra("userId", userId))
        }

        val viewAnchor = findViewById<View>(R.id.viewAnchor)
        val bottomAnchorLine = findViewById<View>(R.id.bottomAnchorLine)
        // This runs in post so viewAnchor has been measured before its height is copied to
        // bottomAnchorLine.
        bottomAnchorLine.post {
            (bottomAnchorLine.layoutParams as? ConstraintLayout.LayoutParams)?.let {
                it.height = viewAnchor.height
            }
        }

        val panelLayout = findViewById<View>(R.id.panelLayout)
        findViewById<ChatMenuLayout>(R.id.picture).apply {
            setup(R.mipmap.chat_picture5, "照片") {
                PopUserMedia.take(false, false).display(supportFragmentManager)
            }
        }
        findViewById<ChatMenuLayout>(R.id.video).apply {
            setup(R.mipmap.chat_video5, "短视频") {
                PopUserMedia.take(true, false).display(supportFragmentManager)
            }
        }
        findViewById<ChatMenuLayout>(R.id.gift).apply {
            setup(R.mipmap.chat_gift5, "礼物") {
                PopGift.take(userId).display(supportFragmentManager)
            }
        }
        // Kept in a val so the second loadingSayHello observer can disable and dim this item.
        val sayHello = findViewById<ChatMenuLayout>(R.id.sayHello).apply {
            setup(R.mipmap.chat_say_hello5, "打招呼") {
                sendSayHelloMessage(userId)
            }
        }
        findViewById<ChatMenuLayout>(R.id.audioCall).apply {
            setup(R.mipmap.chat_call_voice5, "语音通话") {
                // While StreamController.currentStatus is non-null, no new invite is sent from either call
                // item.
                if (StreamController.currentStatus != null) {
                    tip("通话中")
                    return@setup
                }
                StreamController.senderInvite(this@AtvChat, userId, STREAM_CALL_TYPE_AUDIO)
            }
        }
        findViewById<ChatMenuLayout>(R.id.videoCall).apply {
            setup(R.mipmap.chat_call_video5, "视频通话") {
                // This is the same in-call guard as the audio item, so neither call type can start
                // a second invite.
                if (StreamController.currentStatus != null) {
                    tip("通话中")
                    return@setup
                }
                StreamController.senderInvite(this@AtvChat, userId, STREAM_CALL_TYPE_VIDEO)
            }
        }

        val chatLayout = findViewById<RecyclerView>(R.id.chatLayout).apply {
            // With no item animator, paging updates are applied without item animations.
            itemAnimator = null
            // reverseLayout is true, so adapter position 0 is drawn at the bottom, and
            // scrollToPosition(0) shows the bottom of the list.
            layoutManager = LinearLayoutManager(this@AtvChat, LinearLayoutManager.VERTICAL, true)
            adapter = this@AtvChat.adapter
        }
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            // The list is padded so it clears the header (50dp plus the status bar plus 3dp) and
            // the input row (57dp). For example, a 24dp inset gives 77dp at the top, and the
            // spinner moves from 77dp to 117dp.
            val paddingTop = 50.dp + systemWindowInsetsTop + 3.dp
            val paddingBottom = 54.dp + 3.dp
            setColorSchemeResources(R.color.primary)
            setProgressViewOffset(false, paddingTop, 40.dp + paddingTop)
            chatLayout.setPadding(0, paddingTop, 0, paddingBottom)
            // The refresh only stops the spinner; pulling down loads nothing here.
            setOnRefreshListener {
                isRefreshing = false
            }
        }
        // On the first touch, the menu panel and keyboard close and the input loses focus.
        // Returning false leaves the event to the RecyclerView, so scrolling still works.
        chatLayout.setOnTouchListener { _, event: MotionEvent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    updateMenus(false)
                    closeKeyboard()
                    inputValue.clearFocus()
                }
            }
            false
        }

        menus.apply {
            // The tag holds whether the menu panel is open; updateMenus is the only other writer.
            tag = false
            setupClickListener {
                val openPanel = tag as? Boolean ?: false
                // When the panel is open and the input has focus, a click switches back to the
                // keyboard. The last known keyboard height (0 if none) is reported before
                // updateMenus clears the panel height.
                if (openPanel && inputValue.isFocused) {
                    this@AtvChat.openKeyboard(inputValue)
                    keyboardViewModel.onKeyboardChanged(softKeyboardHeight ?: 0)
                }
                updateMenus(!openPanel)
            }
        }
        // Reports how far the input has grown beyond 38dp. For example, a 60dp input gives 22dp,
        // and anything shorter gives 0.
        inputValue.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            keyboardViewModel.onInputEditHeightChanged(max(0, inputValue.height - 38.dp))
        }

        send.apply {
            // An empty input shows micro and hides send. INVISIBLE keeps the send button's space,
            // while GONE removes micro's.
            visibility = if (inputValue.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
        micro.apply {
            visibility = if (inputValue.text.isEmpty()) View.VISIBLE else View.GONE
        }
        inputValue.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The same rule is applied after every edit, including the setText("") done after
            // sending.
            override fun afterTextChanged(s: Editable?) {
                send.apply {
                    visibility = if (inputValue.text.isEmpty()) View.INVISIBLE else View.VISIBLE
                }
                micro.apply {
                    visibility = if (inputValue.text.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
        // Any non-empty text is sent, even text that is only whitespace. The input is cleared
        // either way, which brings micro back.
        send.setupClickListener {
            inputValue.text.toString().let {
                if (it.isNotEmpty()) {
                    sendTextMessage(userId, it)
                }
            }
            inputValue.setText("")
        }
        // The keyboard and menu panel are closed before the recorder popup opens.
        micro.setupClickListener {
            closeKeyboard()
            updateMenus(false)
            PopAudioRecord.take().display(supportFragmentManager)
        }

        // This view shows only while the message list is empty (see the dataList observer).
        menuSayHello.setupClickListener {
            sendSayHelloMessage(userId)
        }

        // While a greeting is loading, the view is disabled and drawn at half opacity.
        loadingSayHello.observe(this) {
            menuSayHello.apply {
                isEnabled = it.not()
                alpha = if (it) 0.5f else 1.0f
            }
        }

        // The pair's second value is checked against 1, and anything below 1 is rejected with a
        // tip. Resetting to null stops the same recording from being sent again when LiveData
        // replays its last value to an observer; the null check skips that reset value.
        PopAudioRecord.outputAudio.observe(this) {
            it ?: return@observe
            if (it.second < 1) {
                tip("录音时间太短")
            } else {
                sendVoiceMessage(userId, it)
            }
            PopAudioRecord.outputAudio.value = null
        }

        // Selected pictures use the same consume-then-null pattern as recordings.
        PopUserMedia.pictureSelectedEvent.observe(this) {
            it ?: return@observe
            sendImageMessage(userId, it.headImageUrl, it.width, it.height)
            PopUserMedia.pictureSelectedEvent.value = null
        }

        PopUserMedia.videoSelectedEvent.observe(this) {
            it ?: return@observe
            sendVideoMessage(userId, it.videoUrl, it.videoWidth, it.videoHeight)
            PopUserMedia.videoSelectedEvent.value = null
        }

        // An empty list shows the greeting shortcut; any message hides it.
        chatViewModel.dataList.observe(this) {
            menuSayHello.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }

        // After the page data is submitted, the scroll to position 0 waits 40ms.
        chatViewModel.pagingData.observe(this) {
            adapter.submitData(lifecycle, it)
            chatLayout.postDelayed({ chatLayout.scrollToPosition(0) }, 40)
        }

        // A negative translation lifts the panel by the offset; for example, 300 moves it 300px
        // up.
        keyboardViewModel.keyboardOffset.observe(this) {
            panelLayout.translationY = -it.toFloat()
        }

        keyboardViewModel.recyclerContentOffset.observe(this) {
            chatLayout.translationY = -it.toFloat()
        }

        // When the keyboard opens, its height is reported and the menu panel closes. When it
        // hides, a height of 0 is reported.
        keyboardStatus.observe(this) {
            if (it.first) {
                keyboardViewModel.onKeyboardChanged(it.second)
                updateMenus(false)
            } else {
                keyboardViewModel.onKeyboardChanged(0)
            }
        }
        // Only results for this userId are used, and each entry is only logged; status and
        // statusText are not changed here.
        SignalSDK.onlineStatus.observe(this) { result ->
            if (result.first == userId) {
                result.second?.forEach {
                    printInfo { "subscribeInfoLog:$it" }
                }
            }
        }
        // Every received message refreshes the adapter, with no check on the sender. Unless the
        // content is a ReadReceiptMessage, this conversation is marked read. Null content also
        // counts, because null !is ReadReceiptMessage is true.
        SignalSDK.receivedMessage.observe(this) {
            printInfo { "receivedMessage" }
            val content = it?.content
            if (content !is ReadReceiptMessage) {
                SignalSDK.markReadReceiptMessage(userId)
                SignalSDK.clearMessagesUnreadStatus(userId)
            }
            adapter.refresh()
        }
        // This is a second observer on the same LiveData; it drives the panel's greeting item.
        loadingSayHello.observe(this) {
            sayHello.isEnabled = it.not()
            sayHello.alpha = if (it) 0.5f else 1.0f
        }

        // With null userInfo, asyncLoad gets a null picture and the name is cleared. The avatar
        // loads as a 36dp circle.
        chatViewModel.userInfo.observe(this) {
            avatar.asyncLoad(it?.profilePicture, 36.dp, 36.dp, circleCrop)
            name.text = it?.nickName
        }
        // These requests run after all observers are registered, so their results reach the views.
        SignalSDK.queryOnlineStatus(userId)
        chatViewModel.requestUserInfo(userId)

        // When light is true, light colours are used; otherwise, the dark colours that match the
        // bar colours are used.
        AppTheme.light.observe(this) {
            topLayout.setBackgroundColor(if (it) getColorInt("#E0FFFFFF") else getColorInt("#191b1e"))
            panelLayout.setBackgroundColor(if (it) getColorInt("#f5f8f8f8") else getColorInt("#191b1e"))

            close.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            send.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            micro.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            menus.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))

            inputValue.setBackgroundResource(if (it) R.drawable.z_ffffff_10 else R.drawable.z_242628_10)
            inputValue.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            inputValue.setHintTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))

            name.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            statusText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            swipeRefreshLayout.setBackgroundColor(getColorInt(if (it) "#f0f1f0" else "#0f1113"))
        }
    }

    /**
     * The conversation is marked read on resume and again on pause, so messages that arrived while
     * the screen was showing also count as read.
     */
    override fun onResume() {
        super.onResume()
        SignalSDK.markReadReceiptMessage(userId)
        SignalSDK.clearMessagesUnreadStatus(userId)
    }

    override fun onPause() {
        super.onPause()
        SignalSDK.markReadReceiptMessage(userId)
        SignalSDK.clearMessagesUnreadStatus(userId)
    }

    /**
     * Opening shows the keyboard icon, reserves 160dp for the panel and closes the keyboard.
     * Closing restores the menu icon and sets the panel height to 0. In both cases the tag stores
     * the new state.
     */
    private fun updateMenus(open: Boolean) {
        if (open) {
            menus.setImageResource(R.mipmap.keyboard2)
            keyboardViewModel.onPanelChanged(160.dp)
            closeKeyboard()
        } else {
            menus.setImageResource(R.mipmap.menus2)
            keyboardViewModel.onPanelChanged(0)
        }
        menus.tag = open
    }

    /**
     * A userId of 0 means the extra was missing. In that case the conversation with target id "0"
     * is deleted, but the screen still continues to set up.
     */
    private fun processErrorUid() {
        if (userId == 0) {
            deleteConversationByErrorTid("0")
        }
    }
}
