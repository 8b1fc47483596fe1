/*
 * Shows one user's profile header, inflated from user_top_layout. Once attached, it watches the
 * shared users map and redraws from the entry for the bound id, and it recolours its text when the
 * theme flag changes. update fills in the avatar, nickname, an optional row of join date, age and
 * height, the chat and follow buttons, and the follow counts. A follow tap calls the follow or
 * unfollow API on the IO dispatcher, then calls requestUserInfo for that user; the button's text
 * only changes through a later update.
 */
package melnovio.tenacity.tas.content.user

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.selfId
import core.AppTheme
import core.asyncLoad
import core.asyncLoadOriginal
import core.circleCrop
import core.displayViewer
import core.dp
import core.getColorInt
import core.getLifecycleOwner
import core.observe
import core.processOssUrl
import core.setupClickListener
import core.topActStartActivity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserTopLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {
    /**
     * Stays null until bind is called, so the observer looks up the map with a null key until
     * then.
     */
    private var userId: Int? = null

    /**
     * Each view is looked up once, on first use, which is after init has inflated the layout into
     * this view.
     */
    private val avatar by lazy { findViewById<ImageView>(R.id.avatar) }
    private val menuChat by lazy { findViewById<View>(R.id.menuChat) }
    internal val menuFollow by lazy { findViewById<View>(R.id.menuFollow) }
    private val followText by lazy { findViewById<TextView>(R.id.followText) }
    private val followImage by lazy { findViewById<ImageView>(R.id.followImage) }
    private val info by lazy { findViewById<TextView>(R.id.info) }

    private val nickname by lazy { findViewById<TextView>(R.id.nickname) }
    private val simpleInfo by lazy { findViewById<View>(R.id.simpleInfo) }
    private val createTimeImage by lazy { findViewById<ImageView>(R.id.createTimeImage) }
    private val createTime by lazy { findViewById<TextView>(R.id.createTime) }
    private val ageImage by lazy { findViewById<ImageView>(R.id.ageImage) }
    private val age by lazy { findViewById<TextView>(R.id.age) }
    private val heightImage by lazy { findViewById<ImageView>(R.id.heightImage) }
    private val heightText by lazy { findViewById<TextView>(R.id.height) }
    private val moreInfo by lazy { findViewById<TextView>(R.id.moreInfo) }
    private val followingCount by lazy { findViewById<TextView>(R.id.followingCount) }
    private val followingCountText by lazy { findViewById<TextView>(R.id.followingCountText) }
    private val followerCount by lazy { findViewById<TextView>(R.id.followerCount) }
    private val followerCountText by lazy { findViewById<TextView>(R.id.followerCountText) }
    private val topImage by lazy { findViewById<ImageView>(R.id.topImage) }
    private val bottomLayout by lazy { findViewById<View>(R.id.bottomLayout) }

    init {
        // Attaching to root makes the inflated children direct children of this layout, which is
        // what lets the findViewById calls above work.
        LayoutInflater.from(context).inflate(R.layout.user_top_layout, this, true)
    }

    /**
     * Only stores the id and draws nothing; the content fills in when the users observer set up in
     * onAttachedToWindow next delivers the map.
     */
    fun bind(id: Int) {
        userId = id
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Layout previews return early, so no observers or data are set up there.
        if (isInEditMode) return
        // Entries for other ids are ignored, and a missing entry leaves whatever was drawn before.
        users.observe(this) { it[userId]?.let { info -> update(info) } }
        // A true flag picks dark text (#101418 for names and numbers, #566470 for secondary text);
        // false picks light greys for a dark background.
        AppTheme.light.observe(this.getLifecycleOwner()) {
            nickname.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            info.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            createTime.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            age.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            heightText.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            followingCount.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            followingCountText.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
            followerCount.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            followerCountText.setTextColor(if (it) getColorInt("#566470") else getColorInt("#797979"))
        }
    }

    /**
     * Rewrites every view and replaces every click listener on each call, so the listeners always
     * capture the latest UserInfo.
     */
    private fun update(data: UserInfo) {
        avatar.asyncLoad(data.profilePicture, 100.dp, 100.dp, circleCrop)
        nickname.text = data.nickName
        info.text = "ID ${data.roomNo}"
        val registerTime = data.registerTime
        val age = data.age
        val height = data.height
        // Null and 0 both count as absent. The row appears if any of the three values is present.
        // Example: registerTime 0, age 25 and height null show the row with only the age entry.
        if ((registerTime != null && registerTime != 0L) ||
            (age != null && age != 0) ||
            (height != null && height != 0)) {
            simpleInfo.visibility = View.VISIBLE
            bottomLayout.visibility = View.VISIBLE
            if (registerTime != null && registerTime != 0L) {
                createTimeImage.visibility = View.VISIBLE
                createTime.visibility = View.VISIBLE
                // The Long is passed to format as a Number, so it is read as epoch milliseconds
                // and printed as a year and a month.
                val dateString = SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(registerTime)
                createTime.text = "$dateString 加入"
            } else {
                createTimeImage.visibility = View.GONE
                createTime.visibility = View.GONE
            }
            if (age != null && age != 0) {
                ageImage.visibility = View.VISIBLE
                this.age.visibility = View.VISIBLE
                this.age.text = "${age}岁"
            } else {
                ageImage.visibility = View.GONE
                this.age.visibility = View.GONE
            }
            if (height != null && height != 0) {
                heightImage.visibility = View.VISIBLE
                heightText.visibility = View.VISIBLE
                heightText.text = "${height}cm"
            } else {
                heightImage.visibility = View.GONE
                heightText.visibility = View.GONE
            }
            // Only the first top photo is used. A null or empty list gives a null photo and passes
            // a null URL on to processOssUrl.
            val photo = data.infoTopPhoto?.firstOrNull()
            val url = processOssUrl(photo?.infoUrl, 0, 0, false)
            topImage.asyncLoadOriginal(url)
            topImage.setupClickListener {
                // The last argument is true only when the photo's infoType is 1.
                displayViewer(topImage, url, photo?.infoType == 1)
            }
        } else {
            simpleInfo.visibility = View.GONE
        }
        moreInfo.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        moreInfo.setupClickListener {

        }

        // Opens AtvChat for this user, passing data.userId under the "userId" extra.
        menuChat.setupClickListener {
            val intent = Intent(it.context, AtvChat::class.java)
            intent.putExtra("userId", data.userId)
            topActStartActivity(intent)
        }
        // Follow and chat are hidden only when selfId is known and equals this user; a null selfId
        // shows both.
        menuFollow.visibility = if (selfId == null || data.userId != selfId!!) View.VISIBLE else View.GONE
        menuChat.visibility = if (selfId == null || data.userId != selfId!!) View.VISIBLE else View.GONE
        // Only isFollowMember == 1 counts as followed; any other value shows the follow label and
        // icon.
        followText.text = if (data.isFollowMember == 1) "取关" else "关注"
        followImage.setImageResource(if (data.isFollowMember == 1) R.mipmap.follow_delete else R.mipmap.follow_add)
        menuFollow.setupClickListener {
            // Disabled while the request is in flight so repeated taps do not send duplicate
            // calls; both outcomes turn it back on via the Main dispatcher.
            menuFollow.isEnabled = false
            // Runs in the owner's lifecycleScope, so the request is cancelled if that owner is
            // destroyed.
            getLifecycleOwner().lifecycleScope.launch(Dispatchers.IO) {
                val result = processRequest {
                    // The direction comes from the data captured by this update call, so until a
                    // new update arrives another tap sends the same call again.
                    if (data.isFollowMember != 1) api.followUser(data.userId)
                    else api.unfollowUser(data.userId)
                }
                result.onSuccess {
                    withContext(Dispatchers.Main) {
                        menuFollow.isEnabled = true
                    }
                    // Runs on the IO dispatcher after the button is re-enabled; the label and icon
                    // here are not changed directly.
                    requestUserInfo(data.userId)
                }.onFailure {
                    withContext(Dispatchers.Main) {
                        menuFollow.isEnabled = true
                    }
                }
            }
        }

        followingCount.text = data.followNum.toString()
        followerCount.text = data.fanNum.toString()

        // The label and the number both open the same list screen. It is keyed by roomNo rather
        // than userId, with refType "following".
        arrayOf(followingCountText, followingCount).forEach { view ->
            view.setupClickListener {
                val intent = Intent(context, AtvUserRefUserList::class.java)
                intent.putExtra("roomNo", data.roomNo)
                intent.putExtra("refType", "following")
                topActStartActivity(intent)
            }
        }

        // Same as the following list, with refType "follower".
        arrayOf(followerCountText, followerCount).forEach { view ->
            view.setupClickListener {
                val intent = Intent(context, AtvUserRefUserList::class.java)
                intent.putExtra("roomNo", data.roomNo)
                intent.putExtra("refType", "follower")
                topActStartActivity(intent)
            }
        }
    }
}
