/*
 * Binds one FeedDetailInfo into the top block of a feed detail list: the author header, post text,
 * like and comment counts, an overflow menu, a greeting button and a media area. The constructor
 * inflates the layout and looks up each view once. The init block then repaints colors whenever
 * AppTheme.light emits, separately from binding. bind() fills text and counts, wires clicks, then
 * hands off to setupMediaLayout, which picks a video cover, a single picture, or a two-, three- or
 * four-cell grid. Like, delete and sayHello go to the callback with the FeedDetailInfo, while the
 * profile, report and image-viewer screens are started directly.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Intent
import android.content.res.ColorStateList
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.content.AtvReport
import melnovio.tenacity.tas.content.PopSheet
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.model.FeedDetailInfo
import core.timeString
import core.feedTimeString
import core.drawable
import core.AppTheme
import core.CombineSpan
import core.ImageViewerPhoto
import core.PagingItemInfo
import core.SimpleTransformer
import core.asyncLoad
import core.asyncLoadOriginal
import core.circleCrop
import core.colorInt
import core.displayViewer
import core.dp
import core.getLifecycleOwner
import core.getTimeString
import core.processOssUrl
import core.screenWidth
import core.setupClickListener
import core.topActStartActivity
import kotlin.math.max
import kotlin.math.min

/**
 * The rootView default inflates the layout against parent without attaching it, because
 * RecyclerView adds the view itself. The callback receives an action string and the bound
 * FeedDetailInfo.
 */
class FeedDetailTopViewHolder(
  parent: ViewGroup,
  private val callback: (action: String, bean: Any) -> Unit,
  rootView: View = LayoutInflater.from(parent.context)
      .inflate(R.layout.feed_detail_top_view_holder, parent, false)
) : RecyclerView.ViewHolder(rootView) {

  /**
   * Views are looked up once here, so bind() can reuse them each time the holder is recycled for
   * another item.
   */
  private val avatar = rootView.findViewById<ImageView>(R.id.avatar)
  private val title = rootView.findViewById<TextView>(R.id.title)
  private val time = rootView.findViewById<TextView>(R.id.time)
  private val menus = rootView.findViewById<ImageView>(R.id.menus)
  private val content = rootView.findViewById<TextView>(R.id.content)
  private val likeCount = rootView.findViewById<TextView>(R.id.likeCount)
  /**
   * bind() swaps the two like icons by visibility instead of changing the image on one view.
   */
  private val likeStateNormal = rootView.findViewById<ImageView>(R.id.likeStateNormal)
  private val likeStateSelected = rootView.findViewById<ImageView>(R.id.likeStateSelected)
  private val commentState = rootView.findViewById<ImageView>(R.id.commentState)
  private val commentCount = rootView.findViewById<TextView>(R.id.commentCount)

  /**
   * mediaLayout wraps every picture slot and the video cover, and it is hidden when a post has
   * neither.
   */
  private val mediaLayout = rootView.findViewById<View>(R.id.mediaLayout)
  /**
   * picture1 is used only for a single image. The other slots form the grids for two, three, and
   * four or more images, as chosen in setupMediaLayout.
   */
  private val picture1 = rootView.findViewById<ImageView>(R.id.picture1)
  private val picture21 = rootView.findViewById<ImageView>(R.id.picture21)
  private val picture22 = rootView.findViewById<ImageView>(R.id.picture22)
  private val picture32 = rootView.findViewById<ImageView>(R.id.picture32)
  private val picture33 = rootView.findViewById<ImageView>(R.id.picture33)
  private val picture41 = rootView.findViewById<ImageView>(R.id.picture41)
  private val picture44 = rootView.findViewById<ImageView>(R.id.picture44)
  private val videoLayout = rootView.findViewById<View>(R.id.videoLayout)
  private val videoCover = rootView.findViewById<ImageView>(R.id.videoCover)
  private val underline = rootView.findViewById<View>(R.id.underline)
  /**
   * Shown only on posts by other members.
   */
  private val sayHelloLayout = rootView.findViewById<View>(R.id.sayHelloLayout)

  init {
    // This is registered once at construction, so the colors below follow AppTheme.light with no
    // work in bind(). Each emission repaints every themed view.
    AppTheme.light.observe(rootView.getLifecycleOwner()) { light: Boolean ->
      avatar.setBackgroundResource(
          if (light) R.drawable.z_f5f5f5_oval else R.drawable.z_999999_oval
      )
      title.setTextColor(if (light) "#566470".colorInt else "#797979".colorInt)
      content.setTextColor((if (light) "#101418" else "#E9E9E9").colorInt)
      commentState.imageTintList = ColorStateList.valueOf(
          if (AppTheme.appThemeLight) "#566470".colorInt else "#AAAAAA".colorInt
      )
      commentCount.setTextColor(if (light) "#566470".colorInt else "#797979".colorInt)
      likeStateNormal.imageTintList = ColorStateList.valueOf(
          if (AppTheme.appThemeLight) "#566470".colorInt else "#AAAAAA".colorInt
      )
      likeCount.setTextColor(if (light) "#566470".colorInt else "#797979".colorInt)
      time.setTextColor(if (light) "#566470".colorInt else "#797979".colorInt)
      underline.setBackgroundColor((if (light) "#d7dde2" else "#444444").colorInt)
      menus.imageTintList = ColorStateList.valueOf(
          if (AppTheme.appThemeLight) "#566470".colorInt else "#AAAAAA".colorInt
      )
    }
  }

  fun bind(data: PagingItemInfo) {
    // Items whose payload is not a FeedDetailInfo return here and keep whatever the holder showed
    // for its previous item.
    val feedInfo = data.data as? FeedDetailInfo ?: return
    itemView.setupClickListener {}

    avatar.asyncLoad(
        url = feedInfo.profilePicture,
        width = 40.dp,
        height = 40.dp,
        transformation = circleCrop
    )

    // The header is the nickname, a space, then the relative post time shrunk to 80% size. The
    // full time string goes into the separate time view.
    val headerSpan = CombineSpan()
    headerSpan.append(feedInfo.nickName)
    headerSpan.append(" ")
    headerSpan.add(feedInfo.createTime.feedTimeString, listOf(RelativeSizeSpan(0.8f)))
    title.text = headerSpan

    // Avatar and name share one handler, which opens the author's profile screen with memberId
    // passed as "userId".
    listOf(avatar, title).forEach { userInfoView ->
      userInfoView.setupClickListener { view ->
        topActStartActivity(
            Intent(view.context, AtvUser2::class.java).apply {
              putExtra("userId", feedInfo.memberId)
            }
        )
      }
    }
    content.text = feedInfo.dynamicContent
    time.text = feedInfo.createTime.timeString
    // Counts of 100 or more collapse to "99+", and null counts as 0. For example, 42 shows "42",
    // 150 shows "99+", and a negative value falls to the else branch and prints as it is.
    likeCount.text = when (feedInfo.dynamicPraiseNum ?: 0) {
      in 100..Int.MAX_VALUE -> "99+"
      else -> "${feedInfo.dynamicPraiseNum ?: 0}"
    }
    commentCount.text = when (feedInfo.dynamicCommentNum ?: 0) {
      in 100..Int.MAX_VALUE -> "99+"
      else -> "${feedInfo.dynamicCommentNum ?: 0}"
    }

    // When isPraise is 1, the normal icon goes INVISIBLE and keeps its space while the selected
    // icon shows. Any other value, null included, shows the normal icon and removes the selected
    // one with GONE.
    likeStateNormal.visibility = if (feedInfo.isPraise == 1) INVISIBLE else VISIBLE
    likeStateSelected.visibility = if (feedInfo.isPraise == 1) VISIBLE else GONE
    // All three like views send the same "like" action. The count and icons change only when the
    // item is bound again with new data.
    listOf(likeStateNormal, likeStateSelected, likeCount).forEach {
      it.setupClickListener {
        callback("like", feedInfo)
      }
    }

    menus.setupClickListener {
      // A new sheet is built on every tap, so the menu reflects the memberId of the item bound at
      // that moment.
      PopSheet.Builder(itemView.context).apply {
        // The entry that sends "delete" is added only when the post's memberId equals selfId.
        if (feedInfo.memberId == selfId) {
          addMenu("删除") { _, _ ->
            callback("delete", feedInfo)
          }
        }
        // The report entry is always present. It opens the report screen with the post id, author
        // name, avatar and a reportSource of 1.
        addMenu("举报") { _, _ ->
          topActStartActivity(
              Intent(itemView.context, AtvReport::class.java).apply {
                putExtra("reportId", feedInfo.dynamicId)
                putExtra("userName", feedInfo.nickName)
                putExtra("avatar", feedInfo.profilePicture)
                putExtra("reportSource", 1)
              }
          )
        }
      }.create().show()
    }

    // Each branch of setupMediaLayout either hides mediaLayout or sets the visibility of every
    // picture slot, so a recycled holder does not keep the previous post's arrangement.
    setupMediaLayout(feedInfo)

    // The button is hidden on posts whose memberId equals selfId. Its listener is set either way,
    // but a GONE view receives no taps.
    sayHelloLayout.visibility =
        if (feedInfo.memberId != selfId) VISIBLE else GONE
    sayHelloLayout.setupClickListener {
      callback("sayHello", feedInfo)
    }
  }

  /**
   * A non-empty videoCoverPicture takes priority over any image list. Otherwise the image count
   * picks the layout, and an absent or empty list hides the whole media area.
   */
  private fun setupMediaLayout(info: FeedDetailInfo) {
    // This amount is taken off the screen width for the full-width cases and for each two-column
    // grid.
    val horizontalPadding = 24.dp
    val videoCoverPicture = info.videoCoverPicture
    if (videoCoverPicture.isNullOrEmpty()) {
      val images = info.dynamicImgList
      if (images.isNullOrEmpty()) {
        mediaLayout.visibility = GONE
      } else {
        mediaLayout.visibility = VISIBLE
        videoLayout.visibility = GONE
        // At most the first four images are shown. A list of five or more uses the four-cell
        // branch with images 0 to 3.
        when (images.size) {
          1 -> {
            picture1.visibility = VISIBLE
            picture21.visibility = GONE
            picture22.visibility = GONE
            picture32.visibility = GONE
            picture33.visibility = GONE
            picture41.visibility = GONE
            picture44.visibility = GONE

            // The placeholder drawable is set before loading, so the previous post's picture is
            // not left showing while the new one loads.
            picture1.setImageResource(R.drawable.z_f5f5f5)
            val width = screenWidth - horizontalPadding

            val oW = images[0].width ?: 0
            val oH = images[0].height ?: 0
            // The height is the width divided by the aspect ratio clamped to 0.7..1.8, and a zero
            // height counts as square. With a width of 1000 px, a 400x800 image has ratio 0.5,
            // which is clamped to 0.7 and gives 1428. A 1920x1080 image gives about 562. A
            // 4000x1000 image is clamped to 1.8 and gives 555.
            val h = width / max(0.7f, min(1.8f, if (oH == 0) 1f else oW.toFloat() / oH.toFloat()))

            val layoutParams = picture1.layoutParams
            layoutParams.width = width
            layoutParams.height = h.toInt()
            // Reassigning layoutParams is what applies the new size. Editing the object alone
            // would not request a layout.
            picture1.layoutParams = layoutParams

            // The same processed URL is used for loading and for the viewer, so both show the same
            // image.
            val pictureUrl = processOssUrl(images[0].imgUrl, 0, 0, false)
            picture1.asyncLoadOriginal(pictureUrl)
            picture1.setupClickListener {
              picture1.displayViewer(pictureUrl, false)
            }
          }
          2 -> {
            picture1.visibility = GONE
            picture21.visibility = VISIBLE
            picture22.visibility = VISIBLE
            picture32.visibility = GONE
            picture33.visibility = GONE
            picture41.visibility = GONE
            picture44.visibility = GONE

            // Two columns share the width minus a 3.dp gap. If 24.dp were 72 px, 3.dp were 9 px
            // and the screen were 1080 px, each cell would be (1080 - 72 - 9) / 2 = 499 px after
            // integer division.
            val imageWidth = (screenWidth - horizontalPadding - 3.dp) / 2
            val imageHeight = 192.dp

            picture21.setImageResource(R.drawable.z_f5f5f5)
            picture21.asyncLoad(
                url = images[0].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            picture22.setImageResource(R.drawable.z_f5f5f5)
            picture22.asyncLoad(
                url = images[1].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            // These photos are built once per bind and captured by both listeners, so either tap
            // opens the same two-photo list and differs only in the starting photo.
            val pictureUrl1 = ImageViewerPhoto(images[0].imgUrl ?: "", false)
            val pictureUrl2 = ImageViewerPhoto(images[1].imgUrl ?: "", false)
            // Views are registered against their photo ids at tap time rather than bind time. This
            // way the shared SimpleTransformer entries point at this holder's views even if
            // another holder has since registered the same ids.
            picture21.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture21)
              SimpleTransformer.put(pictureUrl2.id(), picture22)
              picture21.displayViewer(
                  pictureUrl1,
                  listOf(
                      pictureUrl1,
                      pictureUrl2
                  )
              )
            }
            picture22.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture21)
              SimpleTransformer.put(pictureUrl2.id(), picture22)
              picture22.displayViewer(
                  pictureUrl2,
                  listOf(
                      pictureUrl1,
                      pictureUrl2
                  )
              )
            }
          }
          3 -> {
            picture1.visibility = GONE
            picture21.visibility = VISIBLE
            // picture22 is INVISIBLE rather than GONE, so it keeps its place in the layout while
            // picture32 and picture33 show the second and third images.
            picture22.visibility = INVISIBLE
            picture32.visibility = VISIBLE
            picture33.visibility = VISIBLE
            picture41.visibility = GONE
            picture44.visibility = GONE

            val imageWidth = (screenWidth - horizontalPadding - 3.dp) / 2
            val imageHeightBig = 192.dp
            // Two small cells stack within the 192.dp height of the large one, with 3.dp between
            // them. At 3 px per dp, that is (576 - 9) / 2 = 283 px each.
            val imageHeightSmall = (192.dp - 3.dp) / 2

            picture21.setImageResource(R.drawable.z_f5f5f5)
            picture21.asyncLoad(
                url = images[0].imgUrl,
                width = imageWidth,
                height = imageHeightBig
            )
            picture32.setImageResource(R.drawable.z_f5f5f5)
            picture32.asyncLoad(
                url = images[1].imgUrl,
                width = imageWidth,
                height = imageHeightSmall
            )
            picture33.setImageResource(R.drawable.z_f5f5f5)
            picture33.asyncLoad(
                url = images[2].imgUrl,
                width = imageWidth,
                height = imageHeightSmall
            )
            val pictureUrl1 = ImageViewerPhoto(images[0].imgUrl ?: "", false)
            val pictureUrl2 = ImageViewerPhoto(images[1].imgUrl ?: "", false)
            val pictureUrl3 = ImageViewerPhoto(images[2].imgUrl ?: "", false)
            // Each of the three listeners registers all three views in image order and opens the
            // viewer at its own photo.
            picture21.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture21)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture33)
              picture21.displayViewer(
                  pictureUrl1,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3
                  )
              )
            }
            picture32.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture21)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture33)
              picture32.displayViewer(
                  pictureUrl2,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3
                  ),
              )
            }
            picture33.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture21)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture33)
              picture33.displayViewer(
                  pictureUrl3,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3
                  )
              )
            }
          }
          else -> {
            picture1.visibility = GONE
            // Both two-image slots stay INVISIBLE so they hold their space. The four images go to
            // picture41, picture32, picture44 and picture33, in that order.
            picture21.visibility = INVISIBLE
            picture22.visibility = INVISIBLE
            picture32.visibility = VISIBLE
            picture33.visibility = VISIBLE
            picture41.visibility = VISIBLE
            picture44.visibility = VISIBLE

            val imageWidth = (screenWidth - horizontalPadding - 3.dp) / 2
            val imageHeight = (192.dp - 3.dp) / 2

            picture41.setImageResource(R.drawable.z_f5f5f5)
            picture41.asyncLoad(
                url = images[0].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            picture32.setImageResource(R.drawable.z_f5f5f5)
            picture32.asyncLoad(
                url = images[1].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            picture44.setImageResource(R.drawable.z_f5f5f5)
            picture44.asyncLoad(
                url = images[2].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            picture33.setImageResource(R.drawable.z_f5f5f5)
            picture33.asyncLoad(
                url = images[3].imgUrl,
                width = imageWidth,
                height = imageHeight
            )
            // The viewer order follows images 0 to 3, matching the slot assignment above, so each
            // tap starts the viewer at the photo that was tapped.
            val pictureUrl1 = ImageViewerPhoto(images[0].imgUrl ?: "", false)
            val pictureUrl2 = ImageViewerPhoto(images[1].imgUrl ?: "", false)
            val pictureUrl3 = ImageViewerPhoto(images[2].imgUrl ?: "", false)
            val pictureUrl4 = ImageViewerPhoto(images[3].imgUrl ?: "", false)
            picture41.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture41)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture44)
              SimpleTransformer.put(pictureUrl4.id(), picture33)
              picture41.displayViewer(
                  pictureUrl1,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3,
                      pictureUrl4
                  ),
              )
            }
            picture32.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture41)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture44)
              SimpleTransformer.put(pictureUrl4.id(), picture33)
              picture32.displayViewer(
                  pictureUrl2,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3,
                      pictureUrl4
                  )
              )
            }
            picture44.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture41)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture44)
              SimpleTransformer.put(pictureUrl4.id(), picture33)
              picture44.displayViewer(
                  pictureUrl3,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3,
                      pictureUrl4
                  )
              )
            }
            picture33.setupClickListener {
              SimpleTransformer.put(pictureUrl1.id(), picture41)
              SimpleTransformer.put(pictureUrl2.id(), picture32)
              SimpleTransformer.put(pictureUrl3.id(), picture44)
              SimpleTransformer.put(pictureUrl4.id(), picture33)
              picture33.displayViewer(
                  pictureUrl4,
                  listOf(
                      pictureUrl1,
                      pictureUrl2,
                      pictureUrl3,
                      pictureUrl4
                  )
              )
            }
          }
        }
      }
    } else {
      // In the video branch, every picture slot is hidden and only the cover shows. The cover is
      // sized with the same clamped ratio as a single image.
      mediaLayout.visibility = VISIBLE
      videoLayout.visibility = VISIBLE

      picture1.visibility = GONE
      picture21.visibility = GONE
      picture22.visibility = GONE
      picture32.visibility = GONE
      picture33.visibility = GONE
      picture41.visibility = GONE
      picture44.visibility = GONE

      videoCover.setImageResource(R.drawable.z_f5f5f5)
      val width = screenWidth - horizontalPadding

      // The cover's size comes from the first entry of dynamicImgList, not from the cover picture.
      // With no entry, both values are 0 and the cover is square.
      val oW = info.dynamicImgList?.getOrNull(0)?.width ?: 0
      val oH = info.dynamicImgList?.getOrNull(0)?.height ?: 0
      val h = width / max(0.7f, min(1.8f, if (oH == 0) 1f else oW.toFloat() / oH.toFloat()))

      val layoutParams = videoCover.layoutParams
      layoutParams.width = width
      layoutParams.height = h.toInt()
      videoCover.layoutParams = layoutParams

      val pictureUrl = processOssUrl(info.videoCoverPicture, 0, 0, false)
      videoCover.asyncLoadOriginal(pictureUrl)
      // A tap passes the first list entry's imgUrl with true as the second argument, not the cover
      // URL. If the list is empty, the argument is null.
      videoCover.setupClickListener {
        videoCover.displayViewer(info.dynamicImgList?.getOrNull(0)?.imgUrl, true)
      }
    }
  }
}
