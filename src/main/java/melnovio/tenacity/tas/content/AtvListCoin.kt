/*
 * Shows a paged, pull-to-refresh list of coin records of the kind named by the "type" extra, under
 * the "title" extra. The type picks both the ListCoinViewModel, built through its factory, and the
 * sign shown on each amount. The view model feeds three LiveData streams: paging data handed to
 * the adapter, a loading flag that drives the refresh spinner, and a data list whose emptiness
 * toggles the empty view.
 */
package melnovio.tenacity.tas.content

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.CoinHistoryInfo

import core.AppTheme
import core.SuperActivity
import core.getColorInt
import core.getLifecycleOwner
import core.getTimeString

/**
 * Coin records of one kind; extras "type" (inCoinTake, inCoinCost, outCoinTake, outCoinCost,
 * assistCoinTake, assistCoinCost) and "title".
 */
class AtvListCoin : SuperActivity() {

    /**
     * A missing extra becomes an empty type, which does not end in "Cost" and so shows amounts
     * with "+".
     */
    private val type by lazy { intent.getStringExtra("type") ?: "" }

    private val viewModel by lazy {
        ViewModelProvider(this, ListCoinViewModel.Factory(type))[ListCoinViewModel::class.java]
    }

    /**
     * The getter builds a new callback on each read; it is read once, when the lazy adapter is
     * created.
     */
    private val pagingAdapterDiff
        get() = object : DiffUtil.ItemCallback<CoinHistoryInfo>() {

            override fun areItemsTheSame(
                oldItem: CoinHistoryInfo,
                newItem: CoinHistoryInfo,
            ): Boolean = newItem.id == oldItem.id

            // Rows match by id and count as unchanged only if the whole record is equal as well.
            override fun areContentsTheSame(
                oldItem: CoinHistoryInfo,
                newItem: CoinHistoryInfo,
            ): Boolean = newItem.id == oldItem.id && newItem == oldItem

        }

    /**
     * cost is true for types ending in "Cost", e.g. "outCoinCost", and false for e.g.
     * "inCoinTake".
     */
    private val adapter by lazy { ListCoinAdapter(pagingAdapterDiff, type.endsWith("Cost")) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_list)

        val topLayout = findViewById<TitleLayout>(R.id.topLayout)
        topLayout.loadingText.text = intent.getStringExtra("title")

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeResources(R.color.primary)
        // The view model's snapshot is cleared before refresh() makes the adapter reload from the
        // start.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.clearSnapshot()
            adapter.refresh()
        }
        viewModel.loading.observe(this) { loading ->
            swipeRefreshLayout.isRefreshing = loading
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        viewModel.dataList.observe(this) { data ->
            emptyLayout.visibility = if (data.isEmpty()) View.VISIBLE else View.GONE
        }

        // submitData is tied to the activity lifecycle, so collecting each paging generation stops
        // when the activity is destroyed.
        viewModel.pagingData.observe(this) { data ->
            adapter.submitData(lifecycle, data)
        }

        AppTheme.light.observe(this) { light ->
            emptyLayout.alpha = if (light) 1.0F else 0.8F
        }
    }

    class ListCoinAdapter(
        pagingAdapterDiff: DiffUtil.ItemCallback<CoinHistoryInfo>,
        private val cost: Boolean,
    ) : PagingDataAdapter<CoinHistoryInfo, RecyclerView.ViewHolder>(pagingAdapterDiff) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ListCoinViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ListCoinViewHolder) {
                // getItem returns null for a placeholder position; such a row is left unbound.
                getItem(position)?.let { holder.bind(it, cost) }
            }
        }

    }

    class ListCoinViewHolder(
        parent: ViewGroup,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.unit_list_coin,
            parent, false
        ),
    ) : RecyclerView.ViewHolder(rootView) {

        private val content = rootView.findViewById<TextView>(R.id.content)
        private val desc = rootView.findViewById<TextView>(R.id.desc)
        private val value = rootView.findViewById<TextView>(R.id.value)
        private val createTime = rootView.findViewById<TextView>(R.id.createTime)

        /**
         * Each row recolors itself whenever the theme changes, for as long as its lifecycle owner
         * lives.
         */
        init {
            AppTheme.light.observe(itemView.getLifecycleOwner()) { light ->
                itemView.setBackgroundResource(if (light) R.drawable.s_ffffff else R.drawable.s_151515)
                content.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                value.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
                desc.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
                createTime.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
            }
        }

        // A cost record shows its amount with "-", a take record with "+".
        fun bind(item: CoinHistoryInfo, cost: Boolean) {
            content.text = item.content
            desc.text = item.desc
            // The description is hidden when null or empty, leaving content, amount and time.
            desc.visibility = if (item.desc.isNullOrEmpty()) View.GONE else View.VISIBLE
            // A null amount prints as 0, so a cost row shows "-0"; amount 120 in a take list shows
            // "+120".
            value.text = "${if (cost) "-" else "+"}${item.amount ?: 0}"
            createTime.text = getTimeString(item.createTime)
        }

    }

}
