/*
 * Tests the user lists and profile screens with real peers on the test backend. It covers explore
 * by the other gender, greeting from explore, search by name or number, rankings and their paging,
 * follows and fans, profile editing and album review. peer gives each new user a unique name, kept
 * in names so Peer.name can find it, and marks the user active with keepAlive. Views are found by
 * their exact visible text with withText and climbed to their list row with row. started reads
 * back the screens the app started, skipping other kinds; it throws once none are left.
 */
package melnovio.tenacity.tas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.recordIncome
import com.google.android.material.tabs.TabLayout
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import core.takeTimeMillis
import kotlinx.coroutines.runBlocking
import melnovio.tenacity.tas.content.AtvHome
import melnovio.tenacity.tas.content.AtvReport
import melnovio.tenacity.tas.content.PopText
import melnovio.tenacity.tas.content.explore.AtvSearchUser
import melnovio.tenacity.tas.content.explore.ExploreFragment
import melnovio.tenacity.tas.content.ranking.AtvRanking
import melnovio.tenacity.tas.content.user.AtvUser2
import melnovio.tenacity.tas.content.user.AtvUserEdit
import melnovio.tenacity.tas.content.user.AtvUserRefUserList
import melnovio.tenacity.tas.content.user.PopUserMedia
import melnovio.tenacity.tas.content.user.UserBaseFragment
import melnovio.tenacity.tas.content.user.users
import melnovio.tenacity.tas.content.widgets.LoopView
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import melnovio.tenacity.tas.model.RankingUserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UsersTest : AppTest() {

    /**
     * getValue throws for any Peer not made through peer, such as the payers built with Peer
     * directly.
     */
    private val names = HashMap<Peer, String>()
    private val Peer.name get() = names.getValue(this)

    /** Another user, with a name of their own, just active. */
    private fun peer(gender: Int, name: String) = Peer(gender).also {
        // A nanoTime suffix below one million makes clashes with names already on the backend
        // unlikely: 女 with suffix 4821 becomes 女4821. The name is stored before the update call
        // reads it.
        names[it] = name + System.nanoTime() % 1_000_000
        it.call("selfUserInfoUpdate", "nickName" to it.name)
        // keepAlive marks the peer as just active.
        it.call("keepAlive")
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given text,
     * or null; partial matches are not found.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** The list row holding this view. */
    private fun View.row(): View = generateSequence(this) { it.parent as? View }.first { it.parent is RecyclerView }

    /** The next screen the app started of this kind. */
    private fun started(clazz: Class<*>): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .first { it.component?.className == clazz.name }

    /**
     * Builds the profile intent for userId directly, with no tap on a list.
     */
    private fun profileOf(userId: Int) = Intent(RuntimeEnvironment.getApplication(), AtvUser2::class.java).putExtra("userId", userId)

    @Test
    fun exploreShowsTheOtherGender() {
        // Two women are made, so the list must show more than one user of the other gender.
        val women = List(2) { peer(2, "女") }
        signInAs(1)
        val home = launch(AtvHome::class.java)
        val list = home.findViewById<View>(R.id.recyclerView)
        waitUntil { women.all { list.withText(it.name) != null } }
        click(list.withText(women[0].name)!!.row())
        // started skips other screens started along the way and throws if no profile screen was
        // started.
        assertEquals(women[0].id, started(AtvUser2::class.java).getIntExtra("userId", 0))

        val man = peer(1, "男")
        // Signing in as a woman checks the other direction: a man's row in her list offers the
        // greeting button.
        signInAs(2)
        val hers = launch(AtvHome::class.java).findViewById<View>(R.id.recyclerView)
        waitUntil { hers.withText(man.name) != null }
        assertEquals(View.VISIBLE, hers.withText(man.name)!!.row().findViewById<View>(R.id.menuSayHello).visibility)
    }

    @Test
    fun exploreCreatedAgainListsTheUsersAgain() {
        val woman = peer(2, "再现")
        signInAs(1)
        val home = launch(AtvHome::class.java)
        // single fails if home holds no explore fragment or more than one.
        val tab = home.supportFragmentManager.fragments.filterIsInstance<ExploreFragment>().single()
        waitUntil { tab.requireView().withText(woman.name) != null }
        // After only the view is rebuilt, the list must fill again instead of staying empty.
        recreateView(tab)
        waitUntil { tab.requireView().withText(woman.name) != null }
    }

    @Test
    fun girlGreetsFromExploreWithHerTemplate() {
        val man = peer(1, "搭讪")
        signInAs(2)
        val list = launch(AtvHome::class.java).findViewById<View>(R.id.recyclerView)
        waitUntil { list.withText(man.name) != null }
        click(list.withText(man.name)!!.row().findViewById(R.id.menuSayHello))
        // The dialog left open by this tap is dismissed next, so the sheet opened by the later tap
        // is the latest dialog.
        waitUntil { lastTip() == "尚未配置打招呼消息.点击右上角菜单添加配置" }
        ShadowDialog.getLatestDialog().dismiss()

        // The template is added with the signed-in woman's session through api, and passReview
        // lets it be offered.
        runBlocking { api.sayHelloAdd("你好呀", "", "", "") }
        Backend.passReview()
        click(list.withText(man.name)!!.row().findViewById(R.id.menuSayHello))
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        waitUntil { sheet.withText("你好呀") != null }
        // a sheet to greet with only offers "use", not a change of the default
        assertEquals(View.GONE, sheet.withText("你好呀")!!.row().findViewById<View>(R.id.setUse).visibility)
        click(sheet.withText("你好呀")!!.row().findViewById(R.id.use))
        // After greeting, the button leaves his row; the relaunch below shows it stays gone.
        waitUntil { list.withText(man.name)!!.row().findViewById<View>(R.id.menuSayHello).visibility == View.GONE }

        val again = launch(AtvHome::class.java).findViewById<View>(R.id.recyclerView)
        waitUntil { again.withText(man.name) != null }
        assertEquals(View.GONE, again.withText(man.name)!!.row().findViewById<View>(R.id.menuSayHello).visibility)
    }

    @Test
    fun searchFindsByNameOrId() {
        // The peers get genders 1 and 2 and share the tag, so a name search must find users of
        // both genders.
        val tag = "同名" + System.nanoTime() % 1_000_000
        val alike = List(2) { peer(it + 1, tag) }
        signInAs(1)
        click(launch(AtvHome::class.java).findViewById(R.id.userSearch))
        val search = launch(AtvSearchUser::class.java, started(AtvSearchUser::class.java))
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        fun find(word: String): Int {
            search.searchText.setText(word)
            click(search.findViewById(R.id.submit))
            waitUntil { search.loadingSearch.value == false }
            return list.adapter!!.itemCount
        }
        assertEquals(2, find(tag))
        val one = alike[1]
        // The searchable number is 100000 plus the user id: id 42 is found as 100042.
        assertEquals(1, find((100000 + one.id).toString()))
        click(list.getChildAt(0))
        assertEquals(one.id, started(AtvUser2::class.java).getIntExtra("userId", 0))
        // Blank input is refused with a tip instead of a search.
        find("  ")
        assertEquals("请输入搜索内容", lastTip())
    }

    @Test
    fun rankingsPutTheTopEarnerFirst() {
        // 3,000,000 coins cover both incomes below: 1,000,000 plus 2,000,000.
        val payer = Peer(1)
        Backend.creditCoins(payer.id, 3_000_000)
        val top = peer(2, "榜首")
        val second = peer(2, "第二")
        Backend.recordIncome(payer.id, second.id, 1_000_000)
        // The top peer earns twice what the second does, so the ranking must put the top peer
        // first.
        Backend.recordIncome(payer.id, top.id, 2_000_000)
        signInAs(2)
        click(launch(AtvHome::class.java).findViewById(R.id.ranking))
        val ranking = launch(AtvRanking::class.java, started(AtvRanking::class.java))
        val pages = ranking.findViewById<View>(R.id.viewPager2)
        waitUntil { pages.withText(top.name) != null }
        val card = pages.withText(top.name)!!.row()
        // getChildAdapterPosition gives the card's adapter index, so 0 means first in the list,
        // not just first on screen.
        assertEquals(0, (card.parent as RecyclerView).getChildAdapterPosition(card))
        assertEquals("魅力榜(日榜)", ranking.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.text)
        click(card.findViewById(R.id.userLayout))
        assertEquals(top.id, started(AtvUser2::class.java).getIntExtra("userId", 0))
        click(ranking.findViewById(R.id.menus))
        assertEquals("榜单介绍", (ShadowDialog.getLatestDialog().window!!.decorView.withText("榜单介绍") as TextView).text)
    }

    @Test
    fun rankingPulledAfterItsSecondPageListsEachHostOnce() {
        val payer = Peer(1)
        // 2,100 coins pay 21 incomes of 100, one more than the 20-row first page, so a second page
        // must exist.
        Backend.creditCoins(payer.id, 2_100)
        repeat(21) { Backend.recordIncome(payer.id, Peer(2).id, 100) }
        signInAs(2)
        val pages = launch(AtvRanking::class.java).findViewById<View>(R.id.viewPager2)
        // The first page holds exactly 20 rows.
        waitUntil { pages.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 20 }
        val list = pages.findViewById<RecyclerView>(R.id.recyclerView)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as PagingDataAdapter<RankingUserInfo, *>
        // the last row's bind loads the next page
        list.scrollToPosition(19)
        idle()
        waitUntil { adapter.itemCount > 20 }
        // The case under test is a pull after the second page has loaded; the scrolls that follow
        // make the pages load again.
        pull(list)
        list.scrollToPosition(0)
        idle()
        list.scrollToPosition(adapter.itemCount - 1)
        keepIdle(2_000)
        // A host shown on two pages would appear twice in ids and make it longer than its distinct
        // list.
        val ids = adapter.snapshot().items.map { it.memberId }
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun birthdayPickerOpensOnTheStoredDay() {
        signInAs(2)
        val edit = launch(AtvUserEdit::class.java)
        val birthday = takeTimeMillis(1990, 7, 31).toString()
        edit.requestSelfUserInfoUpdate(birthday = birthday)
        // Waiting until selfInfo holds the new birthday makes sure the picker opens on the saved
        // value, not the old one.
        waitUntil { selfInfo?.birthday == birthday }
        click(edit.findViewById(R.id.birthdayLayout))
        val days = ShadowDialog.getLatestDialog().findViewById<LoopView>(R.id.loopDay)
        assertEquals("31", days.currentItemValue)
    }

    @Test
    fun profileInfoReachesItsViewCreatedAgain() {
        val other = peer(2, "再建")
        // The signature is set with the peer's own session, so only the profile screen can bring
        // it into view.
        other.call("selfUserInfoUpdate", "memberDescribe" to "签名再建")
        signInAs(1)
        val page = launch(AtvUser2::class.java, profileOf(other.id))
        val base = page.supportFragmentManager.fragments.filterIsInstance<UserBaseFragment>().single()
        waitUntil { base.requireView().withText("签名再建") != null }
        // Only the fragment's view is rebuilt; the signature must show again in it.
        recreateView(base)
        waitUntil { base.requireView().withText("签名再建") != null }
    }

    @Test
    fun profileFollowsAndReports() {
        val other = peer(2, "资料")
        signInAs(1)
        val page = launch(AtvUser2::class.java, profileOf(other.id))
        val followText = page.findViewById<TextView>(R.id.followText)
        // startsWith is used because the nickname view may hold more than the name.
        waitUntil { page.findViewById<TextView>(R.id.nickname).text.startsWith(other.name) }
        assertEquals("关注", followText.text.toString())
        // Each tap toggles the follow, and waiting on the text after each tap keeps the two
        // requests apart.
        click(page.menuFollow)
        waitUntil { followText.text.toString() == "取关" }
        click(page.menuFollow)
        waitUntil { followText.text.toString() == "关注" }

        click(page.findViewById(R.id.menus))
        // Clicks the parent of the 举报 label, the row that holds it.
        click(ShadowDialog.getLatestDialog().window!!.decorView.withText("举报")!!.parent as View)
        // 0 would mean the extra is missing; the profile screen must pass 2.
        assertEquals(2, started(AtvReport::class.java).getIntExtra("reportSource", 0))
    }

    @Test
    fun followsAndFansListsAndCounts() {
        val fan = peer(1, "粉丝")
        signInAs(2)
        // The fan follows with its own session, so the app learns of it only through its own
        // loads.
        fan.call("followUser", "userId" to selfId)
        val home = launch(AtvHome::class.java)
        click(home.findViewById<View>(R.id.navigationLayout).findViewById(R.id.profileLayout))
        val fansValue = home.findViewById<TextView>(R.id.fansValue)
        waitUntil { fansValue.text.toString() == "1" }
        // The fan follows exactly one user, the one signed in.
        assertEquals(1, fan.call("selfUserInfo").asJsonObject["followNum"].asInt)

        click(home.findViewById(R.id.fansLayout))
        val fans = started(AtvUserRefUserList::class.java)
        // The following intent is built by hand for the fan's roomNo, so it lists whom the fan
        // follows.
        val fanRoomNo = fan.call("selfUserInfo").asJsonObject["roomNo"].asInt
        val following = Intent(RuntimeEnvironment.getApplication(), AtvUserRefUserList::class.java)
            .putExtra("roomNo", fanRoomNo).putExtra("refType", "following")
        fun shows(intent: Intent, name: String): Boolean {
            val list = launch(AtvUserRefUserList::class.java, intent)
            // Waits for either the name or the empty layout, so a list that ends up empty returns
            // false instead of waiting forever.
            waitUntil { list.findViewById<View>(R.id.recyclerView).withText(name) != null || list.findViewById<View>(R.id.emptyLayout).visibility == View.VISIBLE }
            return list.findViewById<View>(R.id.recyclerView).withText(name) != null
        }
        assertTrue(shows(fans, fan.name))
        // The fan's following list must show the signed-in user's nickname.
        assertTrue(shows(following, selfInfo!!.nickName!!))

        fan.call("unfollowUser", "userId" to selfId)
        // The same intents are launched again after unfollowing, so both lists are loaded anew.
        assertFalse(shows(fans, fan.name))
        assertFalse(shows(following, selfInfo!!.nickName!!))
        // The count is refreshed explicitly before waiting for 0.
        requestRefreshSelfInfo()
        waitUntil { fansValue.text.toString() == "0" }
    }

    @Test
    fun editedProfileShowsHereAndOnMyProfile() {
        signInAs(2)
        val mine = launch(AtvUser2::class.java, profileOf(selfId!!))
        // On one's own profile the edit button shows and the follow button is hidden.
        assertEquals(View.VISIBLE, mine.findViewById<View>(R.id.edit).visibility)
        assertEquals(View.GONE, mine.menuFollow.visibility)
        // Waits until users holds an entry for selfId before editing starts.
        waitUntil { users.value?.get(selfId!!) != null }

        val edit = launch(AtvUserEdit::class.java)
        fun type(row: Int, text: String) {
            click(edit.findViewById(row))
            // last takes the newest PopText, since earlier rows may have left theirs in the
            // fragment manager.
            val pop = edit.supportFragmentManager.fragments.filterIsInstance<PopText>().last().requireView()
            pop.findViewById<MaterialEditText>(R.id.editValue).input.setText(text)
            click(pop.findViewById(R.id.submit))
        }
        val name = "新名" + System.nanoTime() % 1_000_000
        type(R.id.nameLayout, name)
        waitUntil { edit.findViewById<TextView>(R.id.nameValue).text.toString() == name }
        // Height 0 is refused with a tip; 170 is accepted and shown with cm.
        type(R.id.heightLayout, "0")
        assertEquals("身高需要输入正整数", lastTip())
        type(R.id.heightLayout, "170")
        waitUntil { edit.findViewById<TextView>(R.id.heightValue).text.toString() == "170cm" }

        fun choose(row: Int, wheel: Int, item: (LoopView) -> Int) {
            click(edit.findViewById(row))
            val pop = ShadowDialog.getLatestDialog()
            pop.findViewById<LoopView>(wheel).apply { currentItem = item(this) }
            click(pop.findViewById(R.id.submit))
        }
        // Item 2 of the mood wheel is 离异.
        choose(R.id.moodLayout, R.id.loopData) { 2 }
        waitUntil { edit.findViewById<TextView>(R.id.moodValue).text.toString() == "离异" }
        choose(R.id.hometownLayout, R.id.loopCity) { 34 } // "保密", after the 34 divisions
        waitUntil { edit.findViewById<TextView>(R.id.hometownValue).text.toString() == "保密" }

        val again = launch(AtvUser2::class.java, profileOf(selfId!!))
        // The profile shows the height as 170cm and the hometown after 家乡.
        waitUntil { again.findViewById<View>(R.id.viewPager2).withText("170cm") != null }
        assertTrue(again.findViewById<TextView>(R.id.nickname).text.startsWith(name))
        assertTrue(again.findViewById<View>(R.id.viewPager2).withText("家乡 保密") != null)
    }

    @Test
    fun albumPicturesWaitForReview() {
        signInAs(2)
        val other = Peer(1)
        // Counts the pictures the other peer can see with its own session.
        fun seenByOther() = other.call("userPictures", "userId" to selfId).asJsonArray.size()
        val edit = launch(AtvUserEdit::class.java)
        click(edit.findViewById(R.id.pictureLayout))
        val pop = edit.supportFragmentManager.fragments.filterIsInstance<PopUserMedia>().last()
        val list = pop.requireView().findViewById<RecyclerView>(R.id.mediaLayout)
        // Exactly one row before the upload, the row that holds the add button.
        waitUntil { pop.loading.value == false && list.childCount == 1 }

        click(list.getChildAt(0).findViewById(R.id.add))
        // The png mapping is added so the picked file's type can be resolved.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // A 4 by 3 RGB image written as a real PNG file.
        val file = File(edit.cacheDir, "album.png").also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        val request = shadowOf(edit).nextStartedActivityForResult
        // Answers the picker that the edit screen started with the file's Uri, as a gallery app
        // would.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { list.childCount == 2 }
        val item = list.getChildAt(0)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.p1Status).visibility)
        // An unreviewed picture stays hidden from others: 0 before passReview, 1 after.
        assertEquals(0, seenByOther())
        Backend.passReview()
        assertEquals(1, seenByOther())

        // in the edit sheet a tap only shows the picture: nothing waits for the next chat
        click(item.findViewById(R.id.p1))
        assertNull(PopUserMedia.pictureSelectedEvent.value)

        click(item.findViewById(R.id.p1Delete))
        waitUntil { lastTip() == "删除成功" }
        assertEquals(0, seenByOther())
        // After the delete, only the add row is left.
        assertEquals(1, list.adapter!!.itemCount)
    }
}
