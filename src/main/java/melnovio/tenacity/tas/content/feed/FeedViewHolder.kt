/*
 * Renders one feed post into a list row and routes the row's taps. FeedViewHolder inflates its
 * layout once and looks up its views as fields; bind() then fills them from a FeedDetailInfo:
 * author header, text, like and comment counters, an overflow menu, a media area and a greeting
 * button. The media area takes one of three forms: a video cover when videoCoverPicture is
 * non-empty, nothing when there are no images, or an image grid shaped by the image count. The row
 * sends like, delete and greeting actions to its owner through callback with a key and the item,
 * and starts the detail, profile and report screens itself. Colors are reapplied each time
 * AppTheme.light emits.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Intent
import android.content.res.ColorStateList
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.AtvReport
import melnovio.tenacity.tas.content.PopSheet
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.model.FeedDetailInfo
import melnovio.tenacity.tas.selfId

import com.makeramen.roundedimageview.RoundedImageView

import core.feedTimeString
import core.drawable
import core.colorInt
import core.AppTheme
import core.CombineSpan
import core.ImageViewerPhoto
import core.SimpleTransformer
import core.asyncLoad
import core.asyncLoadOriginal
import core.circleCrop
import core.displayViewer
import core.dp
import core.getColorInt
import core.getLifecycleOwner
import core.printInfo
import core.processOssUrl
import core.screenWidth
import core.setupClickListener
import core.topActStartActivity

import kotlin.math.max
import kotlin.math.min

/**
 * The default rootView inflates the row with attachToRoot false, because RecyclerView attaches
 * item views itself. When userProfile is true, the greeting button is hidden on every row.
 * callback receives an action key ("like", "delete" or "sayHello") and the bound FeedDetailInfo
 * typed as Any, so receivers must cast it.
 */
class FeedViewHolder(
    parent: ViewGroup,
    private val userProfile: Boolean,
    private val callback: (String, Any) -> Unit,
    rootView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.feed_view_holder, parent, false),
) : RecyclerView.ViewHolder(rootView) {

    private val avatar: ImageView = rootView.findViewById(R.id.avatar)
    private val title: TextView = rootView.findViewById(R.id.title)
    private val menus: ImageView = rootView.findViewById(R.id.menus)
    private val content: TextView = rootView.findViewById(R.id.content)
    private val likeCount: TextView = rootView.findViewById(R.id.likeCount)
    /**
     * These two icons show the like state, and bind leaves exactly one of them visible.
     */
    private val likeStateNormal: ImageView = rootView.findViewById(R.id.likeStateNormal)
    private val likeStateSelected: ImageView = rootView.findViewById(R.id.likeStateSelected)
    private val commentCount: TextView = rootView.findViewById(R.id.commentCount)
    private val commentState: ImageView = rootView.findViewById(R.id.commentState)
    private val underline: View = rootView.findViewById(R.id.underline)

    /**
     * bind hides mediaLayout when a post has neither a video cover nor images, and shows it
     * otherwise.
     */
    private val mediaLayout: View = rootView.findViewById(R.id.mediaLayout)
    /**
     * picture21 to picture44 form the multi-image grid, and bind picks which of them show for each
     * image count. These and videoCover are public, unlike the other views.
     */
    val picture21: ImageView = rootView.findViewById(R.id.picture21)
    val picture22: ImageView = rootView.findViewById(R.id.picture22)
    val picture32: ImageView = rootView.findViewById(R.id.picture32)
    val picture33: ImageView = rootView.findViewById(R.id.picture33)
    val picture41: ImageView = rootView.findViewById(R.id.picture41)
    val picture44: ImageView = rootView.findViewById(R.id.picture44)
    /**
     * picture1 is used only when a post has exactly one image. It is sized to that image's aspect
     * ratio.
     */
    private val picture1: ImageView = rootView.findViewById(R.id.picture1)
    private val videoLayout: View = rootView.findViewById(R.id.videoLayout)
    val videoCover: RoundedImageView = rootView.findViewById(R.id.videoCover)
    private val sayHelloLayout: View = rootView.findViewById(R.id.sayHelloLayout)

    /**
     * bind runs on every reuse of the holder, so the video and image branches set the visibility
     * of every picture view to undo the previous item's layout. Every click listener below closes
     * over this call's item.
     */
    fun bind(item: FeedDetailInfo) {
        // A tap anywhere on the row opens the post detail by dynamicId. The avatar, menu, like and
        // greeting views have listeners of their own.
        itemView.setupClickListener {
            val intent = Intent(it.context, AtvFeedDetail::class.java)
            intent.putExtra("feedId", item.dynamicId)
            topActStartActivity(intent)
        }

        // Opens AtvUser2 for the post's author, keyed by memberId.
        avatar.setupClickListener {
            val intent = Intent(itemView.context, AtvUser2::class.java)
            intent.putExtra("userId", item.memberId)
            topActStartActivity(intent)
        }
        // Requests a 40dp by 40dp image with a circle crop.
        avatar.asyncLoad(item.profilePicture, 40.dp, 40.dp, circleCrop)
        // Builds one spanned string: the nickname, a space, then the feedTimeString text at 80%
        // size.
        title.text = CombineSpan().apply {
            this.append(item.nickName)
            this.append(" ")
            this.add(item.createTime.feedTimeString, listOf(RelativeSizeSpan(0.8f)))
        }
        content.text = item.dynamicContent
        // Counts above 99 collapse to "99+", and a null count shows "0". The let yields either a
        // String or the Int itself, and toString handles both: 150 gives "99+" and 42 gives "42".
        likeCount.text = (item.dynamicPraiseNum?.let {
            if (it > 99) "99+"
            else it
        } ?: 0).toString()
        commentCount.text = (item.dynamicCommentNum?.let {
            if (it > 99) "99+"
            else it
        } ?: 0).toString()

        // Only isPraise == 1 counts as liked; null or any other value shows the unliked icon. The
        // unliked icon becomes INVISIBLE and keeps its space, while the liked icon becomes GONE.
        likeStateNormal.visibility = if (item.isPraise == 1) View.INVISIBLE else View.VISIBLE
        likeStateSelected.visibility = if (item.isPraise == 1) View.VISIBLE else View.GONE
        // All three views send the same "like" event. This holder changes no icon itself, so a new
        // like state appears only after the row is bound again.
        arrayOf(likeStateNormal, likeStateSelected, likeCount).forEach {
            it.setupClickListener { callback.invoke("like", item) }
        }

        menus.setupClickListener {
            val builder = PopSheet.Builder(itemView.context)
            // The first menu entry appears only on the viewer's own posts and invokes the "delete"
            // callback. The second entry is added for every post.
            if (item.memberId == selfId)
                builder.addMenu("删除") { _, _ -> callback.invoke("delete", item) }
            // Opens AtvReport with the post id, author name, avatar URL and reportSource 1.
            builder.addMenu("举报") { _, _ ->
                val intent = Intent(itemView.context, AtvReport::class.java)
                intent.putExtra("reportId", item.dynamicId)
                intent.putExtra("userName", item.nickName)
                intent.putExtra("avatar", item.profilePicture)
                intent.putExtra("reportSource", 1)
                topActStartActivity(intent)
            }
            builder.create().show()
        }

        // The video takes priority over images: any non-empty videoCoverPicture takes this branch
        // even when dynamicImgList has entries. In that case the first list entry supplies both
        // the size and the URL for the viewer.
        if (!item.videoCoverPicture.isNullOrEmpty()) {
            mediaLayout.visibility = View.VISIBLE
            videoLayout.visibility = View.VISIBLE
            picture1.visibility = View.GONE
            picture21.visibility = View.GONE
            picture22.visibility = View.GONE
            picture32.visibility = View.GONE
            picture33.visibility = View.GONE
            picture41.visibility = View.GONE
            picture44.visibility = View.GONE

            // Setting a local drawable first clears the image left by a previously bound item
            // while the cover loads. Every image branch below repeats this step.
            videoCover.setImageResource(R.drawable.z_f5f5f5_10)
            // The width is the screen width minus 72dp, and the height follows the first image's
            // width-to-height ratio. A missing size counts as 0, and a height of 0 falls back to a
            // ratio of 1.
            val imageWidth = screenWidth - 72.dp
            val photoWidth = item.dynamicImgList?.getOrNull(0)?.width ?: 0
            val photoHeight = item.dynamicImgList?.getOrNull(0)?.height ?: 0
            // Example, assuming 72.dp is 216px on a 1080px screen, so the width is 864px. A
            // 1920x1080 image has a ratio of 1.78, giving a height of 864 / 1.78 = 486px. A
            // 1080x1920 image has a ratio of 0.56, which is clamped to 0.7, giving 1234px.
            val imageWRatio = if (photoHeight == 0) 1f else photoWidth.toFloat() / photoHeight
            // aspect ratio clamped to 0.7..1.8
            val imageHeight =
                (imageWidth / max(0.7f, min(1.8f, imageWRatio))).toInt()
            // The params are changed in place and then assigned back, because assigning
            // layoutParams makes the view lay out again at the new size.
            videoCover.layoutParams = videoCover.layoutParams.apply {
                this.width = imageWidth
                this.height = imageHeight
            }
            videoCover.asyncLoadOriginal(
                processOssUrl(
                    item.videoCoverPicture,
                    0,
                    0,
                    false
                )
            )
            // Tapping the cover passes the first image's URL to the viewer, not the cover URL,
            // with true as the third argument. If the image list is null or empty, null is passed.
            videoCover.setupClickListener {
                displayViewer(
                    videoCover,
                    item.dynamicImgList?.getOrNull(0)?.imgUrl,
                    true
                )
            }
        } else if (item.dynamicImgList.isNullOrEmpty()) {
            // With no video and no images, only mediaLayout is hidden; the picture views keep
            // whatever state they had.
            mediaLayout.visibility = View.GONE
        } else {
            mediaLayout.visibility = View.VISIBLE
            videoLayout.visibility = View.GONE

            // Sizes 1 to 3 each have their own layout. A size of 4 or more falls into else, which
            // shows only the first four images.
            when (item.dynamicImgList.size) {
                1 -> {
                    picture1.visibility = View.VISIBLE
                    picture21.visibility = View.GONE
                    picture22.visibility = View.GONE
                    picture32.visibility = View.GONE
                    picture33.visibility = View.GONE
                    picture41.visibility = View.GONE
                    picture44.visibility = View.GONE

                    picture1.setImageResource(R.drawable.z_f5f5f5_10)
                    // The sizing matches the video cover, but uses this image's own width and
                    // height.
                    val imageWidth = screenWidth - 72.dp
                    val photoWidth = item.dynamicImgList[0].width ?: 0
                    val photoHeight = item.dynamicImgList[0].height ?: 0
                    // aspect ratio clamped to 0.7..1.8
                    val imageHeight =
                        (imageWidth /
                                max(
                                    0.7f,
                                    min(
                                        1.8f,
                                        if (photoHeight == 0) 1f else photoWidth.toFloat() / photoHeight
                                    )
                                )).toInt()
                    picture1.layoutParams = picture1.layoutParams.apply {
                        this.width = imageWidth
                        this.height = imageHeight
                    }
                    // The processed URL is used both for loading and for the viewer, so the viewer
                    // opens the same image the row shows.
                    val ossUrl = processOssUrl(item.dynamicImgList[0].imgUrl, 0, 0, false)
                    picture1.asyncLoadOriginal(ossUrl)
                    picture1.setupClickListener {
                        displayViewer(picture1, ossUrl, false)
                    }
                }

                2 -> {
                    picture1.visibility = View.GONE
                    picture21.visibility = View.VISIBLE
                    picture22.visibility = View.VISIBLE
                    picture32.visibility = View.GONE
                    picture33.visibility = View.GONE
                    picture41.visibility = View.GONE
                    picture44.visibility = View.GONE

                    // Two columns with a 3dp gap after the 72dp margin: at 1080px and density 3,
                    // (1080 - 216 - 9) / 2 = 427px, as integer division drops the half pixel. The
                    // height is a fixed 192dp.
                    val imageWidth = (screenWidth - 72.dp - 3.dp) / 2
                    val imageHeight = 192.dp
                    picture21.setImageResource(R.drawable.z_f5f5f5_10)
                    picture21.asyncLoad(item.dynamicImgList[0].imgUrl, imageWidth, imageHeight)
                    picture22.setImageResource(R.drawable.z_f5f5f5_10)
                    picture22.asyncLoad(item.dynamicImgList[1].imgUrl, imageWidth, imageHeight)
                    // A null imgUrl becomes an empty string for the viewer, while asyncLoad above
                    // received the raw URL, which may be null.
                    val photo1 = ImageViewerPhoto(item.dynamicImgList[0].imgUrl ?: "", false)
                    val photo2 = ImageViewerPhoto(item.dynamicImgList[1].imgUrl ?: "", false)
                    val photos = listOf(photo1, photo2)
                    // Each tap first records, under each photo's id, which view shows it, for the
                    // whole set. It then opens the viewer at the tapped photo with the full list,
                    // so either tile can start the gallery.
                    picture21.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture21)
                        SimpleTransformer.put(photo2.id(), picture22)
                        displayViewer(picture21, photo1, photos)
                    }
                    picture22.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture21)
                        SimpleTransformer.put(photo2.id(), picture22)
                        displayViewer(picture22, photo2, photos)
                    }
                }

                // Three images: picture21 is the full-height tile. picture22 is INVISIBLE, so its
                // slot keeps its space, and picture32 and picture33 take the two half-height
                // tiles.
                3 -> {
                    picture1.visibility = View.GONE
                    picture21.visibility = View.VISIBLE
                    picture22.visibility = View.INVISIBLE
                    picture32.visibility = View.VISIBLE
                    picture33.visibility = View.VISIBLE
                    picture41.visibility = View.GONE
                    picture44.visibility = View.GONE

                    val imageWidth = (screenWidth - 72.dp - 3.dp) / 2
                    val imageHeightBig = 192.dp
                    // Two half-height tiles plus a 3dp gap fill the 192dp: at density 3, each is
                    // (576 - 9) / 2 = 283px.
                    val imageHeightSmall = (192.dp - 3.dp) / 2
                    picture21.setImageResource(R.drawable.z_f5f5f5_10)
                    picture21.asyncLoad(item.dynamicImgList[0].imgUrl, imageWidth, imageHeightBig)
                    picture32.setImageResource(R.drawable.z_f5f5f5_10)
                    picture32.asyncLoad(item.dynamicImgList[1].imgUrl, imageWidth, imageHeightSmall)
                    picture33.setImageResource(R.drawable.z_f5f5f5_10)
                    picture33.asyncLoad(item.dynamicImgList[2].imgUrl, imageWidth, imageHeightSmall)
                    val photo1 = ImageViewerPhoto(item.dynamicImgList[0].imgUrl ?: "", false)
                    val photo2 = ImageViewerPhoto(item.dynamicImgList[1].imgUrl ?: "", false)
                    val photo3 = ImageViewerPhoto(item.dynamicImgList[2].imgUrl ?: "", false)
                    val photos = listOf(photo1, photo2, photo3)
                    // This is the same id-to-view registration as the two-image case, with three
                    // entries, so every tile registers the full set before opening the viewer.
                    picture21.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture21)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture33)
                        displayViewer(picture21, photo1, photos)
                    }
                    picture32.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture21)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture33)
                        displayViewer(picture32, photo2, photos)
                    }
                    picture33.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture21)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture33)
                        displayViewer(picture33, photo3, photos)
                    }
                }

                else -> {
                    // Four or more images: picture21 and picture22 become INVISIBLE and four
                    // half-height tiles show. Indexes 0 to 3 map to picture41, picture32,
                    // picture44 and picture33 in that order, and the loads, the photo list and the
                    // id map all use that order.
                    picture1.visibility = View.GONE
                    picture21.visibility = View.INVISIBLE
                    picture22.visibility = View.INVISIBLE
                    picture32.visibility = View.VISIBLE
                    picture33.visibility = View.VISIBLE
                    picture41.visibility = View.VISIBLE
                    picture44.visibility = View.VISIBLE

                    val imageWidth = (screenWidth - 72.dp - 3.dp) / 2
                    val imageHeight = (192.dp - 3.dp) / 2
                    picture41.setImageResource(R.drawable.z_f5f5f5_10)
                    picture41.asyncLoad(item.dynamicImgList[0].imgUrl, imageWidth, imageHeight)
                    picture32.setImageResource(R.drawable.z_f5f5f5_10)
                    picture32.asyncLoad(item.dynamicImgList[1].imgUrl, imageWidth, imageHeight)
                    picture44.setImageResource(R.drawable.z_f5f5f5_10)
                    picture44.asyncLoad(item.dynamicImgList[2].imgUrl, imageWidth, imageHeight)
                    picture33.setImageResource(R.drawable.z_f5f5f5_10)
                    picture33.asyncLoad(item.dynamicImgList[3].imgUrl, imageWidth, imageHeight)
                    // Only indexes 0 to 3 are read, so a fifth or later image never appears in the
                    // row or in the viewer.
                    val photo1 = ImageViewerPhoto(item.dynamicImgList[0].imgUrl ?: "", false)
                    val photo2 = ImageViewerPhoto(item.dynamicImgList[1].imgUrl ?: "", false)
                    val photo3 = ImageViewerPhoto(item.dynamicImgList[2].imgUrl ?: "", false)
                    val photo4 = ImageViewerPhoto(item.dynamicImgList[3].imgUrl ?: "", false)
                    val photos = listOf(photo1, photo2, photo3, photo4)
                    picture41.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture41)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture44)
                        SimpleTransformer.put(photo4.id(), picture33)
                        displayViewer(picture41, photo1, photos)
                    }
                    picture32.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture41)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture44)
                        SimpleTransformer.put(photo4.id(), picture33)
                        displayViewer(picture32, photo2, photos)
                    }
                    picture44.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture41)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture44)
                        SimpleTransformer.put(photo4.id(), picture33)
                        displayViewer(picture44, photo3, photos)
                    }
                    picture33.setupClickListener {
                        SimpleTransformer.put(photo1.id(), picture41)
                        SimpleTransformer.put(photo2.id(), picture32)
                        SimpleTransformer.put(photo3.id(), picture44)
                        SimpleTransformer.put(photo4.id(), picture33)
                        displayViewer(picture33, photo4, photos)
                    }
                }
            }
        }
        // The greeting button shows only on other members' posts and only outside the profile
        // list. Its listener is set even when the button is hidden.
        sayHelloLayout.visibility =
            if (item.memberId != selfId && !userProfile) View.VISIBLE else View.GONE
        sayHelloLayout.setupClickListener { callback.invoke("sayHello", item) }

        // Colors follow the observed theme value. The three tints read AppTheme.appThemeLight
        // instead of it. A rebind replaces the observer of the bind before it.
        AppTheme.light.removeObservers(itemView.getLifecycleOwner())
        // In this block, it is the emitted light value. True picks the first color of each pair
        // for the avatar background, the title, the content, both counts and the underline; false
        // picks the second.
        AppTheme.light.observe(itemView.getLifecycleOwner()) {
            printInfo { "AppTheme.light.observe FeedViewHolder $it" }
            avatar.setBackgroundResource(if (it) R.drawable.z_f5f5f5_oval else R.drawable.z_999999_oval)
            title.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            content.setTextColor((if (it) "#101418" else "#E9E9E9").getColorInt())
            commentState.imageTintList = ColorStateList.valueOf(
                if (AppTheme.appThemeLight) "#566470".getColorInt() else "#AAAAAA".getColorInt()
            )
            commentCount.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            likeStateNormal.imageTintList = ColorStateList.valueOf(
                if (AppTheme.appThemeLight) "#566470".getColorInt() else "#AAAAAA".getColorInt()
            )
            likeCount.setTextColor(if (it) "#566470".getColorInt() else "#797979".getColorInt())
            underline.setBackgroundColor((if (it) "#d7dde2" else "#444444").getColorInt())
            menus.imageTintList = ColorStateList.valueOf(
                if (AppTheme.appThemeLight) "#566470".getColorInt() else "#AAAAAA".getColorInt()
            )
        }
    }
}
