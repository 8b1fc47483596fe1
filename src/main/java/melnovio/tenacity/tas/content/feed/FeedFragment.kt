/*
 * Shows a paged feed list with pull-to-refresh, an empty-state view, a blurred top bar and colors
 * that follow the light or dark theme. Data flows from the view model's pagingData into a paging
 * adapter. The dataList stream separately controls whether the empty layout is shown. A swipe and
 * the shared refresh event take the same path: clear the view model snapshot, then refresh the
 * adapter. Row actions come back from the adapter as string keys and go to view model calls. Every
 * observer is bound to the view lifecycle, so a recreated view subscribes afresh.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.model.FeedDetailInfo
import core.colorInt
import core.AppTheme
import core.SuperFragment
import core.getColorInt
import core.getDp
import core.setupClickListener
import core.systemWindowInsetsBottom
import core.systemWindowInsetsTop
import core.systemWindowInsetsUpdated
import core.topActStartActivity
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import java.io.Serializable

class FeedFragment : SuperFragment() {

	/**
	 * Because the event lives in the companion, a value posted while no view exists is still
	 * delivered on the next observe, since LiveData replays its latest value.
	 */
	companion object {
		/**
		 * 刷新动态广播
		 */
		val feedRefreshStickyEvent = MutableLiveData<Any>()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? =
		LayoutInflater.from(context).inflate(R.layout.feed_fragment, container, false)

	private val viewModel: FeedViewModel by lazy {
		// ViewModelProvider scopes this to the fragment, so the same instance outlives view
		// recreation and configuration changes.
		ViewModelProvider(this, FeedViewModel.Factory(1))[FeedViewModel::class.java]
	}
	private val adapter: FeedAdapter by lazy {
		// Built once per fragment instance and reattached to each new RecyclerView, using the
		// identity and content checks from getPagingAdapterDiff.
		FeedAdapter(getPagingAdapterDiff())
	}
	/**
	 * Resolved on each access from the current view, so a view created again is the one set up.
	 */
	private val recyclerView: RecyclerView? get() =
		view?.findViewById(R.id.recyclerView)
	private val feedAdd: ImageView? get() =
		view?.findViewById(R.id.feedAdd)
	private val title: TextView? get() =
		view?.findViewById(R.id.title)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val sysStatusBar = view.findViewById<ImageView>(R.id.sysStatusBar)
		// 设置状态栏高度的间距
		sysStatusBar.setPadding(0, systemWindowInsetsTop, 0, 0)
		// 点击监听
		feedAdd?.setupClickListener {
			// Opens the feed editor through topActStartActivity rather than the fragment's own
			// startActivity.
			topActStartActivity(Intent(it.context, AtvFeedEdit::class.java))
		}

		// 获取 SwipeRefreshLayout 视图
		val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
		// 设置刷新指示器颜色
		swipeRefreshLayout.setColorSchemeResources(R.color.primary)

		swipeRefreshLayout.setOnRefreshListener {
			// The snapshot is cleared before the adapter reloads, in the same order as the global
			// refresh handler below.
			viewModel.clearSnapshot()
			adapter.refresh()
		}

		// 设置刷新指示器的偏移量
		swipeRefreshLayout.setProgressViewOffset(
			false,
			systemWindowInsetsTop + getDp(50) + getDp(20), // 起始位置
			systemWindowInsetsTop + getDp(50) + getDp(40) // 结束位置
		)
		// Null emissions are skipped; otherwise the list is padded by the top inset plus 49dp and
		// the bottom inset plus 48dp, so rows can scroll under the bars.
		systemWindowInsetsUpdated.observe(viewLifecycleOwner) {
			if (it != null) {
				recyclerView?.setPadding(
					0,
					systemWindowInsetsTop + getDp(49),
					0,
					systemWindowInsetsBottom + getDp(48)
				)
			}
		}
		adapter.let {
			// 匹配适配器
			recyclerView?.adapter = it

			// 监听多态事件
			it.setListener { key, data ->
				when (key) {
					"like" -> viewModel.like(data as? FeedDetailInfo)
					"delete" -> viewModel.delete(data as? FeedDetailInfo)
					// 发送给作者一个问好
					"sayHello" -> {
						// The view model call comes first, then the chat opens with memberId under
						// "userId"; if the item is not a FeedDetailInfo, the extra is null.
						viewModel.sayHello(data as? FeedDetailInfo)
						// 跳转给作者私聊对话框
						val intent = Intent(view.context, AtvChat::class.java)
							.putExtra("userId", (data as? FeedDetailInfo)?.memberId as Serializable?)
						topActStartActivity(intent)
					}
				}
			}
		}

		// 取消条目动画
		recyclerView?.itemAnimator = null

		// 线性布局
		recyclerView?.layoutManager = LinearLayoutManager(context)

		// 开启刷新动画监听
		viewModel.loading.observe(viewLifecycleOwner) { isRefreshing ->
			swipeRefreshLayout.isRefreshing = isRefreshing
		}

		// 通过 LiveData 数据，控制空布局显示
		val emptyLayout = view.findViewById<View>(R.id.emptyLayout)
		// The empty layout follows dataList rather than the paging stream, so it is shown only
		// when that list is empty.
		viewModel.dataList.observe(viewLifecycleOwner) {
			emptyLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
		}

		// 订阅 LiveData 数据，刷新到适配器
		viewModel.pagingData.observe(viewLifecycleOwner) { pagingData ->
			// Submit the data to the PagingDataAdapter
			adapter.submitData(lifecycle, pagingData)
		}

		// 全局刷新
		feedRefreshStickyEvent.observe(viewLifecycleOwner) {
			if (it != null) {
				viewModel.clearSnapshot()
				adapter.refresh()
				// Resetting to null stops the same event from refreshing again when a later view
				// re-observes; the null check above ignores this reset emission.
				feedRefreshStickyEvent.value = null
			}
		}

		// 设置高斯模糊顶部
		val blurViewTop = view.findViewById<BlurView>(R.id.blurViewTop)
		val rootView = activity?.window?.decorView
		// The blur is set up only when an activity window exists; it blurs the content view and
		// clears each frame with the window background.
		if (rootView != null) {
			val rootDstView = rootView.findViewById<ViewGroup>(android.R.id.content)
			val windowBackground = rootView.background
			blurViewTop.setupWith(rootDstView, RenderScriptBlur(view.context))
				.setFrameClearDrawable(windowBackground)
				.setBlurRadius(20f)
		}

		// 动态主题管理
		AppTheme.light.observe(viewLifecycleOwner) {
			// Each theme change recolors the background, blur overlay, add icon and title
			// together.
			swipeRefreshLayout.setBackgroundColor(
				if (it) "#FFFFFF".getColorInt() else "#151515".getColorInt()
			)
			blurViewTop.setOverlayColor(
				if (it) "#AAFFFFFF".getColorInt() else "#AA151515".getColorInt()
			)
			feedAdd?.imageTintList = ColorStateList.valueOf(
				if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt()
			)
			title?.setTextColor(if (it) "#101418".getColorInt() else "#E9E9E9".getColorInt())
		}
	}

	// 按动态 ID 及内容比较条目
	private fun getPagingAdapterDiff() = object : DiffUtil.ItemCallback<FeedDetailInfo>() {
		override fun areItemsTheSame(oldItem: FeedDetailInfo, newItem: FeedDetailInfo): Boolean {
			// Rows count as the same item when their dynamicId matches, whatever their other
			// fields hold.
			return newItem.dynamicId == oldItem.dynamicId
		}

		override fun areContentsTheSame(oldItem: FeedDetailInfo, newItem: FeedDetailInfo): Boolean {
			// Contents match only when the ids agree and full equality holds, so any changed field
			// rebinds the row.
			return newItem.dynamicId == oldItem.dynamicId && newItem == oldItem
		}
	}
}
