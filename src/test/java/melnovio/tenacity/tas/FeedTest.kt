/*
 * Robolectric tests of the feed features: posting through AtvFeedEdit or the API, hiding feeds
 * until Backend.passReview, listing in the Feed tab and on a user's page, likes, deletion from
 * three places, comments with replies, and reports. The helpers answer the media picker with
 * freshly generated files, find a card by its feed id in a paged list (scrolling so that it is
 * bound), and collect a popup menu's entries by their text from the latest dialog's view tree.
 * Most checks wait with waitUntil, because loading and paging run asynchronously and results only
 * show once the adapters' snapshots change.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import backend.Backend
import com.github.iielse.imageviewer.ImageViewerDialogFragment
import core.PagingItemInfo
import core.appCtx
import core.uploadFileToOSS
import java.io.File
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvReport
import melnovio.tenacity.tas.content.ProfileFragment
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.feed.AtvFeedDetail
import melnovio.tenacity.tas.content.feed.AtvFeedEdit
import melnovio.tenacity.tas.content.feed.FeedFragment
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.content.user.UserFeedFragment
import melnovio.tenacity.tas.model.FeedCommentInfo
import melnovio.tenacity.tas.model.FeedDetailInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Feeds are shared by the whole run: the first test (by name) sees no passed feed yet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FeedTest : AppTest() {

    /**
     * The nanoTime in the name keeps repeated picks from overwriting each other; the 40x30 size
     * matches the "#40#30" suffix the API posts use.
     */
    private fun image(): File = File(appCtx.cacheDir, "in${System.nanoTime()}.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the media picker [activity] just opened with [file]. */
    private fun pick(activity: Activity, file: File) {
        // Maps the extension so that resolving the picked Uri's type gives image/png for png and
        // video/mp4 for anything else.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(file.extension, if (file.extension == "png") "image/png" else "video/mp4")
        // Takes the request the activity just started for a result; the preceding click must have
        // opened the picker, or there is no request.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Answers that request with RESULT_OK and the file's Uri, the way a picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** Posts through AtvFeedEdit: [pictures] pictures, or a video. */
    private fun post(text: String, pictures: Int = 0, video: Boolean = false): AtvFeedEdit {
        val edit = launch(AtvFeedEdit::class.java)
        edit.findViewById<EditText>(R.id.contentText).setText(text)
        // Each picture takes one click on the picture button and one pick.
        repeat(pictures) {
            click(edit.findViewById(R.id.pictureEdit))
            pick(edit, image())
        }
        if (video) {
            click(edit.findViewById(R.id.videoEdit))
            pick(edit, File(appCtx.cacheDir, "in${System.nanoTime()}.mp4").apply { writeBytes(ByteArray(64)) })
            // the picked copy: its size and first frame as the platform's retriever reads them
            val copy = appCtx.cacheDir.listFiles()!!.filter { it.name.contains("_temp_") && it.extension == "mp4" }.maxBy { it.lastModified() }
            // Without this metadata and a frame at time 0, the shadow retriever would report no
            // width, height or cover; 720 is the width the first test then expects.
            ShadowMediaMetadataRetriever.addMetadata(copy.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720")
            ShadowMediaMetadataRetriever.addMetadata(copy.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280")
            ShadowMediaMetadataRetriever.addFrame(copy.path, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888))
        }
        click(edit.findViewById(R.id.submit))
        // The wait ends on success (the activity finishes) or refusal (the loader hides), so
        // callers can tell the two apart with isFinishing.
        waitUntil { edit.isFinishing || edit.findViewById<View>(R.id.submitLoading).visibility == View.GONE }
        return edit
    }

    /** A picture feed of the signed-in user, posted over the API; its id. */
    private fun postAsSelf(text: String): Int = runBlocking {
        // Uploads through the app's own session, then creates a type 0 picture feed with a single
        // "url#40#30" entry.
        val url = uploadFileToOSS(image(), true)
        assertEquals(0, api.feedCreate(0, text, "", null, "$url#40#30").code)
        // The first entry of page 1 is the newest, that is, the feed just created.
        api.userFeedList(selfId!!, 1).data!!.first().dynamicId
    }

    /** A picture feed of [peer] (the picture uploaded by the app's session); its id. */
    private fun postAs(peer: Peer, text: String): Int {
        // The picture is uploaded with the app's session even though the peer creates the feed.
        val url = runBlocking { uploadFileToOSS(image(), true) }
        peer.call("feedCreate", "type" to 0, "content" to text, "videoUrl" to "", "pictureUrlList" to "$url#40#30")
        // The newest feed is the first element of page 1.
        return peer.call("userFeedList", "userId" to peer.id, "pageNo" to 1).asJsonArray[0].asJsonObject["dynamicId"].asInt
    }

    /** AtvHome's Feed tab: the home and the tab's view. */
    private fun feedTab(): Pair<AtvHome, View> {
        val home = launch(AtvHome::class.java)
        // Clicking the Feed button in the navigation bar creates FeedFragment, and exactly one is
        // expected.
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.feedLayout))
        val tab = home.supportFragmentManager.fragments.filterIsInstance<FeedFragment>().single().view!!
        // The wait ends once the first load has produced rows or the empty view.
        waitUntil { tab.list.feeds().isNotEmpty() || tab.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
        return home to tab
    }

    private val View.list: RecyclerView get() = findViewById(R.id.recyclerView)

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> RecyclerView.items(): List<T> = (adapter as PagingDataAdapter<T, *>).snapshot().items

    private fun RecyclerView.feeds(): List<FeedDetailInfo> = items()

    /**
     * Scrolls the position into view and idles so it is bound; the !! throws if no holder exists
     * for it.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * indexOfFirst gives -1 when the id is missing, so callers wait for the feed to be listed
     * first.
     */
    private fun RecyclerView.card(feedId: Int): View = row(feeds().indexOfFirst { it.dynamicId == feedId })

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens a row's menu; its entries by text. */
    private fun menu(row: View): Map<String, View> {
        // Opens the row's menu as a dialog; its entries are read from that dialog below.
        click(row.findViewById(R.id.menus))
        val entries = HashMap<String, View>()
        fun walk(view: View) {
            // Each entry is taken to be a TextView inside a FrameLayout, and the FrameLayout is
            // what gets clicked; with duplicate texts the last one wins.
            if (view is TextView && view.parent is FrameLayout) entries[view.text.toString()] = view.parent as View
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        // Walks the whole window of the most recently shown dialog, which is the menu just opened.
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        return entries
    }

    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /** The 动态 tab of a user's AtvUser2. */
    private fun userFeeds(intent: Intent): RecyclerView {
        val user = launch(AtvUser2::class.java, intent)
        // Page 2 of the pager holds UserFeedFragment; idle lets the pager create it before it is
        // looked up.
        user.findViewById<ViewPager2>(R.id.viewPager2).currentItem = 2
        idle()
        val list = user.supportFragmentManager.fragments.filterIsInstance<UserFeedFragment>().single().view!!
            .findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the swipe layout's refresh has ended, meaning the first load is done.
        waitUntil { (list.parent as SwipeRefreshLayout).isRefreshing.not() }
        return list
    }

    /**
     * Counts the image viewers currently added to the activity.
     */
    private fun viewers(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.count { it is ImageViewerDialogFragment }

    @Test
    fun a_feedTabShowsReviewedFeedsNewestFirst() {
        // A fresh phone gives a new author whose feeds nobody has seen yet.
        val author = newPhone()
        signInAs(2, author)
        post("一张图", pictures = 1)
        assertTrue(post("一段视频", video = true).isFinishing)
        val authorId = selfId!!

        // The reader signs in as a different account than the author.
        signInAs(1)
        val (home, tab) = feedTab()
        val list = tab.list
        // Before review, neither feed is listed and the empty view shows.
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.emptyLayout).visibility)
        // Reviewed feeds only appear after a pull refresh.
        Backend.passReview()
        pull(list)
        waitUntil { list.feeds().size == 2 }
        assertEquals(View.GONE, tab.findViewById<View>(R.id.emptyLayout).visibility)
        // Newest first: the video, posted second, comes before the picture.
        val (video, picture) = list.feeds()
        assertEquals(listOf("一段视频", "一张图"), listOf(video.dynamicContent, picture.dynamicContent))
        // A video feed's first image entry is the video itself, with the width of 720 taken from
        // the retriever metadata.
        assertEquals(video.videoUrl, video.dynamicImgList!![0].imgUrl)
        assertEquals(720, video.dynamicImgList!![0].width)

        click(list.card(picture.dynamicId).findViewById(R.id.picture1))
        // Viewers are not dismissed between the two clicks, so the count rises from 1 to 2.
        assertEquals(1, viewers(home))
        click(list.card(video.dynamicId).findViewById(R.id.videoCover))
        assertEquals(2, viewers(home))

        click(list.card(video.dynamicId))
        assertEquals(video.dynamicId, started(home).getIntExtra("feedId", 0))
        click(list.card(video.dynamicId).findViewById(R.id.avatar))
        assertEquals(authorId, started(home).getIntExtra("userId", 0))
    }

    @Test
    fun postingChecksTextAndMediaThenCountsAndLists() {
        signInAs(2)
        val edit = launch(AtvFeedEdit::class.java)
        // Submitting with no text gives the first tip and no request.
        click(edit.findViewById(R.id.submit))
        assertEquals("你文字内容还没填呀", lastTip())
        edit.findViewById<EditText>(R.id.contentText).setText("今天天气")
        // Text without media is refused next: one video or at most three pictures are required.
        click(edit.findViewById(R.id.submit))
        assertEquals("你需要选择1个视频或至多3张图片作为媒体附件发布", lastTip())
        assertFalse(edit.isFinishing)

        assertTrue(post("今天天气", pictures = 2).isFinishing)
        assertEquals("发布成功.请耐心等待人工审核.", lastTip())
        val home = launch(AtvHome::class.java)
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.profileLayout))
        waitUntil { refreshSelfLoading.value == false }
        val profile = home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().single().view!!
        // The profile counts the feed as soon as it is posted, before review.
        assertEquals("1", profile.text(R.id.feedValue))
        click(profile.findViewById(R.id.feedLayout))
        val mine = userFeeds(started(home))
        waitUntil { mine.feeds().size == 1 }
        assertEquals(2, mine.feeds()[0].dynamicImgList!!.size)

        val other = Peer(1)
        val feedId = mine.feeds()[0].dynamicId
        // Another user gets a non-zero code for the unreviewed feed's detail; after review it is
        // returned.
        assertTrue(other.post("userFeedDetail", "feedId" to feedId)["code"].asInt != 0)
        Backend.passReview()
        assertEquals("今天天气", other.call("userFeedDetail", "feedId" to feedId).asJsonObject["dynamicContent"].asString)
    }

    @Test
    fun likeCountsOnce() {
        signInAs(1)
        val author = Peer(2)
        val feedId = postAs(author, "点个赞")
        Backend.passReview()
        // The detail screen is opened first so that both it and the Feed tab hold the same feed.
        val detail = launch(AtvFeedDetail::class.java, Intent().putExtra("feedId", feedId))
        val detailList = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { detailList.items<PagingItemInfo>().isNotEmpty() }
        val list = feedTab().second.list
        waitUntil { list.feeds().any { it.dynamicId == feedId } }

        click(list.card(feedId).findViewById(R.id.likeStateNormal))
        waitUntil { list.card(feedId).text(R.id.likeCount) == "1" }
        // Liking again from the detail screen, after the card already liked it, still leaves the
        // count at 1 after the pull, so each user counts once.
        click(detailList.row(0).findViewById(R.id.likeStateNormal))
        waitUntil { detailList.row(0).findViewById<View>(R.id.likeStateSelected).visibility == View.VISIBLE }
        pull(list)
        waitUntil { list.feeds().any { it.dynamicId == feedId } }
        assertEquals("1", list.card(feedId).text(R.id.likeCount))

        // Unliking from the card returns the count to 0 on the server as well as on the card.
        click(list.card(feedId).findViewById(R.id.likeStateSelected))
        waitUntil { list.card(feedId).text(R.id.likeCount) == "0" }
        assertEquals(0, author.call("userFeedDetail", "feedId" to feedId).asJsonObject["dynamicPraiseNum"].asInt)
        assertEquals(View.VISIBLE, list.card(feedId).findViewById<View>(R.id.likeStateNormal).visibility)
    }

    @Test
    fun authorDeletesFromCardProfileAndDetail() {
        signInAs(2)
        val fromCard = postAsSelf("卡片删")
        val fromProfile = postAsSelf("主页删")
        val fromDetail = postAsSelf("详情删")
        Backend.passReview()
        val other = Peer(1)
        // A user who is not the author gets a non-zero code when deleting.
        assertTrue(other.post("feedDelete", "dynamicId" to fromCard)["code"].asInt != 0)

        val list = feedTab().second.list
        waitUntil { list.feeds().any { it.dynamicId == fromCard } }
        click(menu(list.card(fromCard))["删除"]!!)
        // The wait also requires a non-empty list, so it ends only after the reload, not on a
        // transient empty state.
        waitUntil { list.feeds().none { it.dynamicId == fromCard } && list.feeds().isNotEmpty() }

        val mine = userFeeds(Intent().putExtra("userId", selfId!!))
        waitUntil { mine.feeds().size == 2 }
        click(menu(mine.card(fromProfile))["删除"]!!)
        // Of the author's three feeds, only the one to be deleted from the detail screen is left.
        waitUntil { mine.feeds().map { it.dynamicId } == listOf(fromDetail) }

        val detail = launch(AtvFeedDetail::class.java, Intent().putExtra("feedId", fromDetail))
        val detailList = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { detailList.items<PagingItemInfo>().isNotEmpty() }
        click(menu(detailList.row(0))["删除"]!!)
        // Deleting from the detail screen closes that screen.
        waitUntil { detail.isFinishing }
        assertEquals(0, other.call("userFeedList", "userId" to selfId, "pageNo" to 1).asJsonArray.size())
        requestRefreshSelfInfo()
        waitUntil { refreshSelfLoading.value == false }
        // The self info is refreshed explicitly to read the updated feed count of 0.
        assertEquals(0, self.value!!.dynamicNum)
    }

    @Test
    fun feedTabCreatedAgainGetsItsList() {
        signInAs(1)
        val fragment = feedTab().first.supportFragmentManager.fragments.filterIsInstance<FeedFragment>().single()
        // Rebuilds the fragment's view; the new view must get an adapter again.
        recreateView(fragment)
        assertTrue(fragment.requireView().list.adapter != null)
    }

    @Test
    fun ownFeedsGoOnAfterALikeAndAPullFetchesAnew() {
        signInAs(2)
        // 21 feeds make one full page of 20 plus a second page of 1; scrolling to row 19 triggers
        // the append.
        repeat(21) { postAsSelf("第${it + 1}条") }
        val list = userFeeds(Intent(appCtx, AtvUser2::class.java).putExtra("userId", selfId))
        waitUntil { list.feeds().size == 20 }
        list.row(19)
        waitUntil { list.feeds().size == 21 }
        // a like refreshes from the pages held; the next append goes on after them
        click(list.card(list.feeds()[0].dynamicId).findViewById(R.id.likeStateNormal))
        waitUntil { list.feeds()[0].isPraise == 1 }
        // Scrolling to the top and then the end after the like must not append again, so the size
        // stays 21 after two seconds of idling.
        list.row(0)
        list.row(20)
        keepIdle(2_000)
        assertEquals(21, list.feeds().size)

        val newest = postAsSelf("最新")
        // A pull reloads from the start, so a feed created after the first load comes first.
        pull(list)
        waitUntil { !(list.parent as SwipeRefreshLayout).isRefreshing }
        assertEquals(newest, list.feeds()[0].dynamicId)
    }

    @Test
    fun anotherUsersCardSaysHiAndReports() {
        signInAs(1)
        val author = Peer(2)
        val feedId = postAs(author, "打个招呼")
        Backend.passReview()
        val own = postAsSelf("我自己的")
        val (home, tab) = feedTab()
        val list = tab.list
        pull(list)
        waitUntil { list.feeds().any { it.dynamicId == feedId } }
        // The hello button is hidden on the signed-in user's own card.
        assertEquals(View.GONE, list.card(own).findViewById<View>(R.id.sayHelloLayout).visibility)
        click(list.card(feedId).findViewById(R.id.sayHelloLayout))
        val chat = started(home)
        assertEquals(AtvChat::class.java.name, chat.component!!.className)
        // The chat gets the author's id as a serializable extra.
        assertEquals(author.id, chat.getSerializableExtra("userId"))

        val entries = menu(list.card(feedId))
        // The menu on another user's card offers reporting but no deletion.
        assertFalse("删除" in entries)
        click(entries["举报"]!!)
        val reportIntent = started(home)
        assertEquals(feedId, reportIntent.getIntExtra("reportId", 0))
        val report = launch(AtvReport::class.java, reportIntent)
        // Submission is checked in order: the type first, then the reason.
        click(report.findViewById(R.id.submit))
        assertEquals("请选择举报类型", lastTip())
        click(report.findViewById(R.id.type3))
        click(report.findViewById(R.id.submit))
        assertEquals("请输入举报原因", lastTip())
        report.findViewById<EditText>(R.id.reason).setText("发广告")
        repeat(2) {
            // The first picture slot is p1 and the second p2.
            click(report.findViewById(if (it == 0) R.id.p1 else R.id.p2))
            pick(report, image())
        }
        click(report.findViewById(R.id.submit))
        waitUntil { report.isFinishing }
        assertEquals("举报信息已上报.请耐心等待人工处理", lastTip())

        // a feed or a user may be reported; not an unknown target, an unknown type, a picture that is no upload
        val reporter = Peer(1)
        // The base fields report a feed (reportSource 1); each variant adds a second value for one
        // key, and the expected codes show which field it changes.
        val fields = arrayOf("reportSource" to 1, "reportId" to feedId, "reportType" to "欺骗", "reason" to "x")
        assertEquals(0, reporter.post("report", *fields)["code"].asInt)
        assertEquals(0, reporter.post("report", *fields, "reportSource" to 2, "reportId" to author.id)["code"].asInt)
        assertTrue(reporter.post("report", *fields, "reportId" to -1)["code"].asInt != 0)
        assertTrue(reporter.post("report", *fields, "reportType" to "别的")["code"].asInt != 0)
        assertTrue(reporter.post("report", *fields, "pictureUrlList" to "null#1#1")["code"].asInt != 0)
    }

    @Test
    fun detailCommentsRepliesAndDeletes() {
        signInAs(2)
        val feedId = postAsSelf("来评论")
        // Each open launches a fresh detail screen and waits for its first page.
        fun open(): Pair<AtvFeedDetail, RecyclerView> {
            val detail = launch(AtvFeedDetail::class.java, Intent().putExtra("feedId", feedId))
            val list = detail.findViewById<RecyclerView>(R.id.recyclerView)
            waitUntil { list.items<PagingItemInfo>().isNotEmpty() }
            return detail to list
        }
        // Keeps only the comment rows; row 0 is the feed itself.
        fun comments(list: RecyclerView) = list.items<PagingItemInfo>().mapNotNull { it.data as? FeedCommentInfo }
        fun send(detail: AtvFeedDetail, text: String) {
            detail.findViewById<EditText>(R.id.inputValue).setText(text)
            click(detail.findViewById(R.id.send))
        }

        // Declared with var so that each reopen can replace both the screen and its list.
        var (detail, list) = open()
        // Input of only spaces counts as empty.
        send(detail, "  ")
        assertEquals("请输入内容", lastTip())
        send(detail, "第一条")
        waitUntil { lastTip() == "评论成功.请耐心等待人工审核." }
        // The screen is reopened so the list reloads and shows the new comment.
        detail.finish()
        open().let { detail = it.first; list = it.second }
        val first = comments(list).single()
        assertEquals("第一条", first.commentContent)

        // Clicking row 1, the first comment, makes the next send a reply to it.
        click(list.row(1))
        send(detail, "回一条")
        waitUntil { lastTip() == "回复成功.请耐心等待人工审核." }
        detail.finish()
        open().let { detail = it.first; list = it.second }
        val reply = comments(list).first()
        // The newest comes first, so the reply is listed above the comment it answers.
        assertEquals(listOf("回一条", "第一条"), comments(list).map { it.commentContent })
        // The reply names the first comment's author as its target.
        assertEquals(first.commentMemberNickName, reply.toCommentMemberNickName)

        click(menu(list.row(1))["删除"]!!)
        waitUntil { comments(list).map { it.commentContent } == listOf("第一条") }

        // 24 more comments make 25 in all; the first page holds 20, and scrolling to the last row
        // loads the other 5, ending with the oldest.
        runBlocking { repeat(24) { api.feedCommentCreate(feedId, 1, null, "第${it + 2}条") } }
        detail.finish()
        open().let { list = it.second }
        assertEquals(20, comments(list).size)
        list.row(list.adapter!!.itemCount - 1)
        waitUntil { comments(list).size == 25 }
        assertEquals("第一条", comments(list).last().commentContent)
    }
}
