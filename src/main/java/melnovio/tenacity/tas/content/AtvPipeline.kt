/*
 * Shows the user's coin balance and a three-column grid of coin packages, and opens a purchase
 * popup when a package is tapped. onCreate wires the views and observers, then starts the balance
 * and package requests. requestPipelineList fetches packages on the IO dispatcher and maps them on
 * Main into dataList, whose observer hands the list to PipelineAdapter. pipelineListLoading is set
 * true before each fetch and false when it ends, and it drives the swipe-refresh spinner. Colours
 * follow AppTheme.light, both here and in every row holder.
 */
package melnovio.tenacity.tas.content

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.PipelineItemInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import melnovio.tenacity.tas.content.chat.AtvChat
import melnovio.tenacity.tas.content.widgets.PopPipelineMenu
import melnovio.tenacity.tas.refreshSelfCoinsLoading
import melnovio.tenacity.tas.requestSelfCoins
import melnovio.tenacity.tas.selfCoins
import core.drawable
import core.AppTheme
import core.CombineSpan
import core.SuperActivity
import core.getActivityList
import core.getColorInt
import core.getCustomerMemberId
import core.getLifecycleOwner
import core.getResString
import core.printInfo
import core.requireAppConfig
import core.setupClickListener
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AtvPipeline : SuperActivity() {

    override val statusBarColorLight: Int = getColorInt("#f56891")

    override val statusBarColorDark: Int = getColorInt("#f56891")

    private val topLayout by lazy { findViewById<TitleLayout>(R.id.topLayout) }

    private val pipeline by lazy { findViewById<TextView>(R.id.pipeline) }

    private val tipView by lazy { findViewById<TextView>(R.id.tip) }

    private val text1 by lazy { findViewById<TextView>(R.id.text1) }

    private val adapter by lazy { PipelineAdapter() }

    /**
     * Set true before each fetch and false on both success and failure, so the refresh spinner
     * stops only when the request has ended.
     */
    val pipelineListLoading = MutableLiveData<Boolean>()

    /**
     * Replaced as a whole on each successful fetch; the observer in onCreate passes it to the
     * adapter, which copies it.
     */
    val dataList = MutableLiveData<List<PipelineItemInfo>>()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_pipeline)

        val menus = findViewById<ImageView>(R.id.menus)
        menus.setupClickListener {
            PopPipelineMenu(it.context).show()
        }

        val customerLayout = findViewById<View>(R.id.customerLayout)
        customerLayout.setupClickListener {
            // Chat opens only when requireAppConfig returns true and the customer member id parses
            // to a non-zero Int. For example "42" opens the chat for user 42, while null, "0" or
            // "abc" shows the tip instead. A false config result does nothing at all.
            lifecycleScope.launch(Dispatchers.Main) {
                if (requireAppConfig()) {
                    val customerId = getCustomerMemberId()?.toIntOrNull()
                    if (customerId != null && customerId != 0) {
                        // Reads the member id again for the log line, so the logged text is the
                        // raw string rather than the parsed Int.
                        printInfo { "Pipeline start customerMemberId ${getCustomerMemberId()}" }
                        val intent = Intent(it.context, AtvChat::class.java)
                        intent.putExtra("userId", customerId)
                        startActivity(intent)
                    } else {
                        tip("客服未上线.")
                    }
                }
            }
        }

        val customerImage = findViewById<ImageView>(R.id.customerImage)
        val customerText = findViewById<TextView>(R.id.customerText)

        val productLayout = findViewById<RecyclerView>(R.id.productLayout)
        productLayout.itemAnimator = null
        // Three columns, so a list of seven packages fills two full rows and a third row with one
        // cell.
        productLayout.layoutManager = GridLayoutManager(this, 3)
        productLayout.adapter = adapter

        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        layout.setColorSchemeResources(R.color.primary)
        // Pull-to-refresh reloads only the package list, not the balance.
        layout.setOnRefreshListener {
            requestPipelineList()
        }

        refreshSelfCoinsLoading.observe(this) {
            topLayout.enterLoading.visibility = if (it) View.VISIBLE else View.GONE
            topLayout.loadingText.setText(if (it) "数据载入中" else "我的钱包")
        }

        selfCoins.observe(this) {
            pipeline.text = "余额 ${it?.balance}${getResString(R.string.in_coin)}"
        }

        pipelineListLoading.observe(this) {
            layout.isRefreshing = it
        }

        dataList.observe(this) {
            adapter.submitData(it)
        }

        // The two requests run independently; each one updates its own LiveData, so their order
        // does not matter.
        requestSelfCoins()
        requestPipelineList()

        menus.imageTintList = ColorStateList.valueOf(getColorInt("#FFFFFF"))
        customerText.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        // true selects the light palette; each observer call sets all four views, so a theme
        // switch restyles them at once.
        AppTheme.light.observe(this) {
            text1.setTextColor(getColorInt(if (it) "#101418" else "#E9E9E9"))
            tipView.setTextColor(
                if (it) getColorInt("#566470") else getColorInt("#797979")
            )
            customerImage.imageTintList = ColorStateList.valueOf(
                if (it) getColorInt("#566470") else getColorInt("#797979")
            )
            customerText.setTextColor(
                if (it) getColorInt("#566470") else getColorInt("#797979")
            )
        }

        tipView.text = "温馨提示：" +
                "\n1.${getResString(R.string.in_coin)}属于虚拟商品，一经购买不得退换；" +
                "\n2.充值成功后，到账会有一定延迟，请耐心等待；" +
                "\n3.充值后未到账请与在线客服联系；" +
                ""

    }

    private fun requestPipelineList() {
        // Set on the main thread before launching, so the spinner shows at once, even when the
        // request is started from onCreate.
        pipelineListLoading.value = true
        lifecycleScope.launch(Dispatchers.IO) {
            val result = processRequest {
                api.pipelineList()
            }
            result.onSuccess { info ->
                withContext(Dispatchers.Main) {
                    val list = mutableListOf<PipelineItemInfo>()
                    // A null info or null chargeList leaves the list empty, and that empty list
                    // still replaces and clears the grid. Three charge entries give three items
                    // that all carry the same weixinPayType.
                    info?.chargeList?.forEach { item ->
                        // the pay type comes from the whole list, not from each item
                        list.add(
                            PipelineItemInfo(
                                item.giftAmount,
                                item.buyAmount,
                                item.money.toString(),
                                info.weixinPayType,
                                item.chargeId,
                                item.productId
                            )
                        )
                    }

                    dataList.value = list
                    pipelineListLoading.value = false
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    // On failure dataList is left untouched, so the grid keeps the last loaded
                    // packages.
                    pipelineListLoading.value = false
                }
            }
        }

    }

    class PipelineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = mutableListOf<PipelineItemInfo>()

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not reach the grid. notifyDataSetChanged then rebinds every visible row.
         */
        fun submitData(data: List<PipelineItemInfo>) {
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = dataList.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return PipelineViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only one holder type is ever created, so this check always passes.
            if (holder is PipelineViewHolder) {
                holder.bind(dataList[position])
            }
        }
    }

    /**
     * By default the holder inflates its own row layout into the parent without attaching it;
     * RecyclerView attaches it later.
     */
    class PipelineViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.pipeline_view_holder, parent, false)
    ) : RecyclerView.ViewHolder(rootView) {

        private val value = rootView.findViewById<TextView>(R.id.value)

        private val extra = rootView.findViewById<TextView>(R.id.extra)

        private val cost = rootView.findViewById<TextView>(R.id.cost)

        init {
            // Each holder adds its own theme observer when it is created, bound to the lifecycle
            // owner found from its root view.
            AppTheme.light.observe(rootView.getLifecycleOwner()) {
                value.setTextColor(getColorInt(if (it) "#101418" else "#E9E9E9"))
                itemView.setBackgroundResource(
                    if (it) R.drawable.s_f5f5f5_10 else R.drawable.s_333333_10
                )
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: PipelineItemInfo) {
            // For example a buyAmount of 100 gives "100" followed by the coin name.
            value.text = CombineSpan().apply {
                append((item.buyAmount).toString())
                append(getResString(R.string.in_coin))
            }

            item.giftAmount.let {
                extra.text = "赠 ${it}${getResString(R.string.in_coin)}"
                // A null or zero gift hides the label with INVISIBLE, so it keeps its space and
                // the cells stay the same height. The text is still set, so a null gift reads "赠
                // null…" while hidden.
                extra.visibility = if (it != null && it > 0) View.VISIBLE else View.INVISIBLE
            }

            cost.text = "¥${item.money}"

            // The listener is set again on every bind, so a recycled row always opens the purchase
            // for the item it now shows.
            itemView.setupClickListener {
                // Currency is fixed to CNY. The last two labels are built from the texts just
                // bound to cost and value, so they match what the row shows. The popup is shown on
                // the fragment manager of the last activity in getActivityList, which may be null
                // if that list is empty.
                PopPurchase.take(
                    item.productId.toString(),
                    item.chargeId.toString(),
                    item.money.toString(),
                    item.buyAmount.toString(),
                    item.appWxType.toString(),
                    "CNY",
                    "花费${cost.text}",
                    "获得${value.text}"
                ).display(
                    getActivityList().lastOrNull()?.supportFragmentManager
                )
            }

        }
    }

}
