/*
 * Builds the home screen from four tab fragments that share one container and are swapped by
 * hiding and showing rather than replacing. onCreate wires each bar item to select, restores the
 * saved tab, starts the signed-in background work, and then listens for a chat-open event that
 * jumps to tab 2 and for theme changes that repaint the bar. select is the one path that changes
 * selected, fragment visibility and bar colors, and onSaveInstanceState stores selected under
 * "tab".
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.conversation.ConversationFragment
import melnovio.tenacity.tas.content.explore.ExploreFragment
import melnovio.tenacity.tas.content.feed.FeedFragment
import melnovio.tenacity.tas.content.stream.StreamController
import melnovio.tenacity.tas.toChatPageEvent

import core.AppTheme
import core.SignalSDK
import core.SuperActivity
import core.getColorInt
import core.preloadGiftResource
import core.setupClickListener
import core.startKeepAliveTask

/**
 * The main screen: a bottom bar that switches between the tab fragments.
 */
class AtvHome : SuperActivity() {

    /**
     * One bar entry: the view ids of its clickable layout, icon and label, and a factory called
     * only the first time the tab is shown.
     */
    private class Tab(val layout: Int, val image: Int, val text: Int, val create: () -> Fragment)

    private val tabs = listOf(
        Tab(R.id.exploreLayout, R.id.exploreImage, R.id.exploreText) { ExploreFragment() },
        Tab(R.id.feedLayout, R.id.feedImage, R.id.feedText) { FeedFragment() },
        Tab(R.id.conversationLayout, R.id.chatImage, R.id.chatText) { ConversationFragment() },
        Tab(R.id.profileLayout, R.id.profileImage, R.id.profileText) { ProfileFragment() },
    )

    /**
     * -1 means no tab yet, so the first select call in onCreate never takes the early return.
     */
    private var selected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_home)

        tabs.forEachIndexed { index, tab ->
            setupClickListener(findViewById<View>(tab.layout)) { select(index) }
        }
        // Restores the tab saved in onSaveInstanceState; a fresh start opens index 0, the explore
        // tab.
        select(savedInstanceState?.getInt("tab") ?: 0)

        // The app-wide work that runs while signed in: call listeners, the keep-alive heartbeat
        // that delivers incoming calls, the IM connection and the gift resources.
        StreamController.initialize()
        startKeepAliveTask()
        SignalSDK.connect()
        preloadGiftResource()

        // A tapped message notification opens the chat tab; the event is used up here.
        toChatPageEvent.observe(this) {
            if (it != null) {
                select(2)
                toChatPageEvent.value = null
            }
        }

        AppTheme.light.observe(this) { light ->
            findViewById<View>(R.id.navigationLayout).setBackgroundColor(getColorInt(if (light) "#F2FFFFFF" else "#F2151515"))
            // select reads the theme for the label colors, so it is forced to rerun on the current
            // tab even though the index is unchanged.
            select(selected, force = true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("tab", selected)
    }

    /**
     * Fragments are looked up by the tag "tab" plus their index, so those re-added by the fragment
     * manager after recreation are reused instead of created twice. E.g. going from 0 to 2 for the
     * first time adds tab2 and hides tab0, which keeps its state. Icons get alpha 1 or 0.4, and
     * labels get blue or a theme gray.
     */
    private fun select(index: Int, force: Boolean = false) {
        if (index == selected && !force) return
        selected = index
        val transaction = supportFragmentManager.beginTransaction()
        tabs.forEachIndexed { i, tab ->
            val tag = "tab$i"
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (i == index) {
                if (fragment == null) transaction.add(R.id.tabHolder, tab.create(), tag) else transaction.show(fragment)
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
            val light = AppTheme.appThemeLight
            findViewById<ImageView>(tab.image).alpha = if (i == index) 1f else 0.4f
            findViewById<TextView>(tab.text).setTextColor(
                getColorInt(if (i == index) "#5FA7FF" else if (light) "#566470" else "#797979")
            )
        }
        // commitNow applies the change at once, so the next select already finds a just-added
        // fragment by its tag.
        transaction.commitNow()
    }
}
