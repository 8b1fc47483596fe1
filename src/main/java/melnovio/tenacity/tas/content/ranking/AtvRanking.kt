/*
 * Shows ranking categories as swipeable pages with matching tabs, and recolors the header and tabs
 * for light or dark theme. Each emission of rankingTypeList goes to setupPager, which builds the
 * adapter, page callback and tab mediator only on its first call. The page callback retargets the
 * menu button to the current page's description. onDestroy unregisters that callback.
 */
package melnovio.tenacity.tas.content.ranking

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopAlert
import melnovio.tenacity.tas.content.TitleLayout
import melnovio.tenacity.tas.model.AppRankingTitleInfo
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import core.colorInt
import core.AppTheme
import core.SuperActivity
import core.getColorInt
import core.printInfo
import core.setupClickListener

class AtvRanking : SuperActivity() {
    private val viewPager2 by lazy { findViewById<ViewPager2>(R.id.viewPager2) }
    private val tabLayout by lazy { findViewById<TabLayout>(R.id.tabLayout) }
    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }
    private val topBg by lazy { findViewById<View>(R.id.topBg) }
    private val menus by lazy { findViewById<ImageView>(R.id.menus) }

    /**
     * Set by the first setupPager call so later list emissions do not rebuild the pager.
     */
    private var initializePager = false
    /**
     * Held so onDestroy can unregister it; it stays null if no list ever arrived.
     */
    private var pagerCallback: ViewPager2.OnPageChangeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_ranking)
        topLayout.loadingText.text = "排行榜"

        rankingTypeList.observe(this) {
            setupPager(it)
        }
        requestRankingTypeList()

        // The tab indicator, selected tab text and menu tint share one color per theme, while
        // unselected tab text keeps the same gray in both themes.
        AppTheme.light.observe(this) { isLight ->
            tabLayout.setSelectedTabIndicatorColor(if (isLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            tabLayout.setTabTextColors("#566470".getColorInt(), if (isLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            topLayout.setBackgroundColor(Color.TRANSPARENT)
            topBg.setBackgroundColor(getColorInt(if (isLight) "#FFFFFF" else "#151515"))
            menus.imageTintList = ColorStateList.valueOf(if (isLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
        }
    }

    private fun setupPager(data: List<AppRankingTitleInfo>) {
        if (initializePager) return
        initializePager = true
        printInfo { "AtvRanking setupPager ${data.joinToString { it.rankingTitleFull ?: "" }}" }

        viewPager2.adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {

            override fun getItemCount(): Int = data.size

            // Each page is a RankingFragment built from the rankingId and subRankingId of the item
            // at that position.
            override fun createFragment(position: Int): Fragment = RankingFragment.take(
                data[position].rankingId, data[position].subRankingId
            )
        }
        val pagerCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The listener is replaced on every page change, so a tap shows the remark of the
                // page now selected; a null remark shows an empty message.
                menus.setupClickListener { it ->
                    PopAlert.Builder(it.context).setTitle("榜单介绍")
                        .setMessage(data[position].rankingRemark ?: "")
                        .setPositiveButton("好的") { _, _ -> }.create().show()
                }
            }
        }
        this.pagerCallback = pagerCallback
        viewPager2.registerOnPageChangeCallback(pagerCallback)

        // Attached after the adapter is set, since the mediator needs an adapter to attach;
        // autoRefresh true rebuilds the tabs when the adapter's data changes.
        TabLayoutMediator(tabLayout, viewPager2, true) { tab, position ->
            tab.text = data[position].rankingTitleFull
        }.attach()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only if setupPager registered a callback.
        pagerCallback?.also {
            viewPager2.unregisterOnPageChangeCallback(it)
        }
    }
}
