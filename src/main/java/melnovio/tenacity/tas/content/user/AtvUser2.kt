/*
 * Builds a user profile screen around two shared, app-wide LiveData caches. requestUserInfo
 * fetches one user's info and merges it into the users map. AtvUser2 reads a user id from its
 * intent and starts requests for that user's info, pictures and videos. Observers on the shared
 * caches then fill the header, the photo strip and the follow button. A collapsing app bar
 * switches between a large cover and a compact title bar. A follow or unfollow tap calls the API
 * and then re-requests the info, so the same observer redraws the button.
 */
package melnovio.tenacity.tas.content.user

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.AtvReport
import melnovio.tenacity.tas.content.PopSheet
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.UserPictureInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.requestUserPictures
import melnovio.tenacity.tas.requestUserVideos
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.usersPictures

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import core.drawable
import core.colorInt
import core.AppTheme
import core.appScope
import core.CombineSpan
import core.SuperActivity
import core.activityList
import core.asyncLoad
import core.displayViewer
import core.getColorInt
import core.getDp
import core.printInfo
import core.screenWidth
import core.setupClickListener
import core.systemWindowInsetsTop
import core.topActStartActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Set true before every info request and false after it succeeds or fails. All requests share this
 * one flag, so whichever request finishes first clears it even if others are still running.
 */
val loadingUserInfo = MutableLiveData<Boolean>()
/**
 * Maps a user id to that user's UserInfo and is shared by every screen. Each update assigns a new
 * map instead of changing the old one, so observers receive a fresh value.
 */
val users = MutableLiveData<Map<Int, UserInfo>>()

/**
 * Runs on appScope rather than an activity scope, so a response still lands in users after the
 * requesting screen has closed. LiveData values are only set inside Main-dispatcher blocks because
 * the value setter must run on the main thread.
 */
fun requestUserInfo(userId: Int) {
    appScope.launch(Dispatchers.IO) {
        withContext(Dispatchers.Main) {
            loadingUserInfo.value = true
        }

        processRequest { api.userInfo(userId) }.onSuccess {
            withContext(Dispatchers.Main) {
                // A null body leaves the map unchanged, but the loading flag is still cleared
                // below.
                it?.let {
                    // Example: with no map yet, a request for id 5 gives {5}. A later request for
                    // id 7 copies that map and adds 7, giving {5, 7}. Requesting 5 again
                    // overwrites its entry.
                    if (users.value == null) {
                        users.value = buildMap {
                            put(userId, it)
                        }
                    } else {
                        users.value = users.value!!.toMutableMap().apply {
                            put(userId, it)
                        }
                    }
                }
                loadingUserInfo.value = false
            }
        }.onFailure {
            withContext(Dispatchers.Main) {
                loadingUserInfo.value = false
            }
        }
    }
}

class AtvUser2 : SuperActivity() {

    override val windowBackgroundColorDark = "#101418".getColorInt()
    override val statusBarColorLight = "#01FFFFFF".getColorInt()
    override val statusBarColorDark = "#01151515".getColorInt()

    /**
     * Falls back to 0 when the intent carries no "userId" extra.
     */
    @get:JvmName("userUserId")
    private val userId by lazy { intent.getIntExtra("userId", 0) }

    private val loadingText by lazy { findViewById<TextView>(R.id.loadingText) }
    private val enterLoading by lazy { findViewById<ProgressBar>(R.id.enterLoading) }
    private val close by lazy { findViewById<ImageView>(R.id.close) }
    private val sysStatusBar by lazy { findViewById<ImageView>(R.id.sysStatusBar) }

    private val viewPager2 by lazy { findViewById<ViewPager2>(R.id.viewPager2) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }

    private val cover by lazy { findViewById<ImageView>(R.id.cover) }
    private val nickname by lazy { findViewById<TextView>(R.id.nickname) }

    private val photoList by lazy { findViewById<RecyclerView>(R.id.photoList) }
    private val photoAdapter by lazy { UserPhotoAdapter() }

    private val menus by lazy { findViewById<ImageView>(R.id.menus) }

    private val appBarLayout by lazy { findViewById<AppBarLayout>(R.id.appBarLayout) }

    private val hide by lazy { findViewById<View>(R.id.hide) }
    private val line by lazy { findViewById<View>(R.id.line) }

    private val followText by lazy { findViewById<TextView>(R.id.followText) }
    private val followImage by lazy { findViewById<ImageView>(R.id.followImage) }

    val menuFollow by lazy { findViewById<View>(R.id.menuFollow) }

    private val menuChat by lazy { findViewById<View>(R.id.menuChat) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_user2)

        // The overflow menu and chat entry appear when nobody is logged in (selfId is null) or
        // when the profile belongs to someone else. The edit button below uses the opposite rule.
        menus.visibility = if (selfId == null || userId != selfId) View.VISIBLE else View.GONE
        menuChat.visibility = if (selfId == null || userId != selfId) View.VISIBLE else View.GONE

        loadingText.visibility = View.GONE

        val edit = findViewById<View>(R.id.edit)

        edit.visibility = if (selfId == null || userId != selfId) View.GONE else View.VISIBLE

        edit.setupClickListener {
            startActivity(Intent(this, AtvUserEdit::class.java))
        }

        menuChat.setupClickListener {
            topActStartActivity(Intent(it.context, AtvChat::class.java).apply {
                putExtra("userId", userId)
            })
        }

        // Top padding equal to the system inset keeps the bar's content below the status bar.
        sysStatusBar.setPadding(0, systemWindowInsetsTop, 0, 0)

        // Finishes whichever activity is last in activityList rather than calling finish on this
        // activity directly.
        close.setupClickListener { activityList.lastOrNull()?.finish() }

        // Both values are captured and changed by the listener below. A scrollRange of -1 means it
        // has not been read yet, and it is cached on the first callback.
        var isShow = true
        var scrollRange = -1

        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOff ->
            if (scrollRange == -1) {
                scrollRange = appBarLayout.totalScrollRange
            }

            // The offset runs from 0 (fully expanded) to -totalScrollRange (fully collapsed). With
            // a range of 600, an offset of -600 sums to 0, so the compact bar is shown. Any other
            // offset calls animateTop(true) only while isShow is true and then clears isShow, so
            // that branch runs once per return from collapse. The collapsed branch, by contrast,
            // runs on every callback at full collapse.
            if (scrollRange + verticalOff == 0) {
                printInfo { "AppBarLayout Collapsed" }

                animateTop(false)

                isShow = true
            } else if (isShow) {
                printInfo { "AppBarLayout Expanded" }

                animateTop(true)

                isShow = false
            }
        })

        photoList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // No item animator, so each full data refresh redraws the list without change animations.
        photoList.itemAnimator = null
        photoList.adapter = photoAdapter

        // The pager has a fixed count of three pages: 0 is the base profile, 1 is videos and 2 is
        // the feed. The tab labels below must stay in the same order.
        viewPager2.adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    1 -> UserVideosFragment.newInstance(userId)
                    2 -> UserFeedFragment.newInstance(userId)
                    else -> UserBaseFragment.newInstance(userId)
                }
            }

            override fun getItemCount(): Int {
                return 3
            }
        }

        // The third argument enables auto-refresh, so the tabs follow the adapter's data. Each
        // label is chosen by the same position mapping as createFragment.
        TabLayoutMediator(tabLayout, viewPager2, true) { tab, position ->
            tab.text = when (position) {
                1 -> "视频"
                2 -> "动态"
                else -> "资料"
            }
        }.attach()

        // The follow button is hidden only when a user is logged in and is viewing their own
        // profile.
        menuFollow.visibility = if (null != selfId && userId == selfId) View.GONE else View.VISIBLE

        // The map is shared, so this observer fires for updates about any user. It acts only when
        // the map holds this screen's userId. It also receives the current map as soon as it
        // becomes active.
        users.observe(this) { data ->
            data[userId]?.let {
                // Builds the nickname followed by "(ID: roomNo)" at 60% size. The same span is
                // reused as the compact title in loadingText.
                val nicknameId = CombineSpan().apply {
                    add(it.nickName.toString())
                    add("(ID: ${it.roomNo})", listOf(RelativeSizeSpan(0.6f)))
                }

                nickname.text = nicknameId

                loadingText.text = nicknameId

                val width = screenWidth
                // The cover keeps a 360:380 ratio using integer math. For example, a width of 1080
                // gives 1080 * 380 / 360 = 1140.
                val height = width * 380 / 360

                cover.asyncLoad(it.profilePicture, width, height)

                // Called again on every update, which re-registers the click listeners so they
                // capture the latest UserInfo, including its follow state.
                setupMenus(it)

                // An isFollowMember value of exactly 1 means already followed, so the text and
                // icon offer unfollow. Null or any other value offers follow.
                followText.text =
                    if (null != it.isFollowMember && it.isFollowMember == 1) "取关" else "关注"
                followImage.setImageResource(if (null != it.isFollowMember && it.isFollowMember == 1) R.mipmap.follow_delete else R.mipmap.follow_add)
            }
        }

        // Picture lists are keyed by user id. An empty list hides the whole strip.
        usersPictures.observe(this) { data ->
            data[userId]?.let {
                photoAdapter.submitData(it)

                photoList.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
            }
        }

        // These three requests run on every onCreate, including after the activity is recreated.
        requestUserInfo(userId)
        requestUserPictures(userId)
        requestUserVideos(userId)

        // animateTop also sets the tab background and the menu tint, so whichever of the two ran
        // last decides those colors.
        AppTheme.light.observe(this) {
            hide.setBackgroundColor(if (it) "#FFFFFF".getColorInt() else "#151515".getColorInt())

            menus.imageTintList =
                ColorStateList.valueOf(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())

            tabLayout.setSelectedTabIndicatorColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            tabLayout.setTabTextColors(
                "#566470".getColorInt(),
                if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt()
            )

            tabLayout.setBackgroundColor(if (it) "#FFFFFF".getColorInt() else "#101418".getColorInt())

            line.setBackgroundResource(if (it) R.drawable.z_ffffff_15_top else R.drawable.z_101418_15_top)
        }
    }

    /**
     * When expanded, the dark overlay fades out, the compact title is hidden and the icons turn
     * light in either theme. When collapsed, the overlay becomes opaque, the title shows and the
     * icons turn dark in the light theme. The running animation is cancelled first so quick
     * toggles do not stack.
     */
    private fun animateTop(isExpanded: Boolean) {
        hide.animate().cancel()
        hide.animate().alpha(if (isExpanded) 0f else 1f).start()

        loadingText.setTextColor(if (isExpanded) "#E9E9E9".getColorInt() else if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        loadingText.visibility = if (!isExpanded) View.VISIBLE else View.GONE

        close.imageTintList =
            ColorStateList.valueOf(if (isExpanded) "#E9E9E9".getColorInt() else if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        menus.imageTintList =
            ColorStateList.valueOf(if (isExpanded) "#E9E9E9".getColorInt() else if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        enterLoading.indeterminateTintList =
            ColorStateList.valueOf(if (isExpanded) "#E9E9E9".getColorInt() else if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())

        tabLayout.setBackgroundColor(
            if (isExpanded) if (AppTheme.appThemeLight) "#FFFFFF".getColorInt() else "#101418".getColorInt()
            else if (AppTheme.appThemeLight) "#FFFFFF".getColorInt() else "#151515".getColorInt()
        )
    }

    private fun setupMenus(data: UserInfo) {
        menus.setupClickListener {
            PopSheet.Builder(it.context).apply {
                // Opens the report screen with the reported user's id, nickname and avatar.
                addMenu("举报") { _, _ ->
                    topActStartActivity(Intent(it.context, AtvReport::class.java).apply {
                        putExtra("reportId", data.userId)
                        putExtra("userName", data.nickName)
                        putExtra("avatar", data.profilePicture)
                        putExtra("reportSource", 2)
                    })
                }
            }.create().show()
        }

        menuFollow.setupClickListener {
            // The button is disabled until the request finishes, to block duplicate taps. Whether
            // to follow or unfollow depends on the data captured at the last setupMenus call.
            menuFollow.isEnabled = false
            // Runs in lifecycleScope, so the job is cancelled if the activity is destroyed. The
            // info refresh it triggers runs in appScope instead.
            lifecycleScope.launch(Dispatchers.IO) {
                processRequest {
                    if (null != data.isFollowMember && data.isFollowMember == 1) {
                        api.unfollowUser(data.userId)
                    } else {
                        api.followUser(data.userId)
                    }
                }.onSuccess {
                    withContext(Dispatchers.Main) {
                        menuFollow.isEnabled = true
                    }
                    // Re-fetching updates users, which makes the observer flip the text and icon
                    // and rebind the listeners with the new follow state.
                    requestUserInfo(data.userId)
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        menuFollow.isEnabled = true
                    }
                }
            }
        }
    }

    class UserPhotoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = mutableListOf<UserPictureInfo?>()

        /**
         * Replaces the whole list and redraws every item.
         */
        fun submitData(data: List<UserPictureInfo>) {
            dataList.clear()
            dataList.addAll(data)
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return UserPhotoViewHolder(parent)
        }

        /**
         * onCreateViewHolder only creates UserPhotoViewHolder, so this cast always matches.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as? UserPhotoViewHolder)?.bind(dataList[position])
        }
    }

    /**
     * The default rootView is inflated with attachToRoot set to false, so the RecyclerView itself
     * attaches the view.
     */
    class UserPhotoViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.user_photo_view_holder, parent, false)
    ) : RecyclerView.ViewHolder(rootView) {
        private val p1 = rootView.findViewById<ImageView>(R.id.p1)

        /**
         * Loads a 60dp square thumbnail; a null item passes a null URL. The click listener is
         * replaced on each bind, so a recycled holder opens the viewer for its current item's URL.
         */
        fun bind(data: UserPictureInfo?) {
            p1.asyncLoad(data?.headImageUrl, getDp(60), getDp(60))

            p1.setupClickListener {
                p1.displayViewer(data?.headImageUrl, false)
            }
        }
    }
}
