/*
 * Activity where the user types a query and searches for users, showing the matches in a list.
 * Both the submit button and pull-to-refresh lead to requestSearch, which runs api.searchUser on
 * the IO dispatcher and posts the outcome to two LiveData fields on the main thread. Observers
 * registered in onCreate react to those fields: loadingSearch switches the button between idle and
 * busy states, and dataList feeds the adapter and toggles the empty view. A third observer on
 * AppTheme.light restyles the header, close icon, search field and empty view.
 */
package melnovio.tenacity.tas.content.explore

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.model.UserInfo
import melnovio.tenacity.tas.model.onFailure
import melnovio.tenacity.tas.model.onSuccess
import melnovio.tenacity.tas.model.processRequest
import core.drawable
import core.AppTheme
import core.SuperActivity
import core.closeKeyboard
import core.getColorInt
import core.setupClickListener
import core.systemWindowInsetsTop
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @description 搜索用户界面
 */
class AtvSearchUser : SuperActivity() {

    internal val searchText by lazy { findViewById<EditText>(R.id.searchText) }
    private val submit by lazy { findViewById<View>(R.id.submit) }
    private val submitText by lazy { findViewById<TextView>(R.id.submitText) }
    private val submitLoading by lazy { findViewById<View>(R.id.submitLoading) }
    /**
     * Has no initial value, so its observer does not fire until the first successful search; the
     * empty view keeps its layout-defined visibility until then.
     */
    internal val dataList = MutableLiveData<List<UserInfo>>()
    internal val loadingSearch = MutableLiveData<Boolean>()
    private val adapter by lazy { SearchUserAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_search_user)
        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, systemWindowInsetsTop, 0, 0)

        // 返回按钮
        val close = findViewById<ImageView>(R.id.close)
        close.setOnClickListener { finish() }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is cleared at once; progress is shown only through the submit
            // button's loading state.
            swipeRefreshLayout.isRefreshing = false
            requestSearch()
        }

        submit.setupClickListener {
            closeKeyboard()
            requestSearch()
        }

        loadingSearch.observe(this) {
            submitLoading.visibility = if (it) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the label's space, so the button does not change
            // size while the spinner shows.
            submitText.visibility = if (it) View.INVISIBLE else View.VISIBLE
            submit.alpha = if (it) 0.5f else 1f
            // Disabling the button blocks repeated taps during a request; pull-to-refresh does not
            // check this flag.
            submit.isEnabled = it.not()
        }

        val emptyLayout = findViewById<View>(R.id.emptyLayout)
        dataList.observe(this) {
            adapter.submitData(it)
            emptyLayout.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }

        val topLayout = findViewById<View>(R.id.topLayout)
        AppTheme.light.observe(this) {
            close.imageTintList = ColorStateList.valueOf(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            searchText.setBackgroundResource(if (it) R.drawable.z_f5f5f5_100 else R.drawable.z_1b1c1e_100)
            searchText.setTextColor(if (it) getColorInt("#101418") else getColorInt("#E9E9E9"))
            searchText.setHintTextColor(getColorInt(if (it) "#566470" else "#797979"))
            topLayout.setBackgroundColor(getColorInt(if (it) "#FFFFFF" else "#151515"))
            emptyLayout.alpha = if (it) 1f else 0.8f
        }
    }

    private fun requestSearch() {
        // Trimming means input of only spaces counts as empty, so it shows the tip and sends no
        // request.
        val word = searchText.text.trim().toString()
        if (word.isEmpty()) {
            tip("请输入搜索内容")
            return
        }

        loadingSearch.value = true
        // The request runs off the main thread, but LiveData.value may only be set on the main
        // thread, hence each withContext(Dispatchers.Main) below.
        lifecycleScope.launch(Dispatchers.IO) {
            processRequest {
                // Always requests page 1 with 40 items; there is no paging beyond that.
                api.searchUser(word, 1, 40)
            }.onSuccess {
                withContext(Dispatchers.Main) {
                    // A null body becomes an empty list, so the empty view is shown instead of
                    // stale results.
                    dataList.value = it?.content ?: emptyList()
                    loadingSearch.value = false
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    // On failure only the loading state is reset; the previous results stay on
                    // screen.
                    loadingSearch.value = false
                }
            }
        }
    }

    class SearchUserAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<UserInfo>()

        /**
         * Copies the items into its own list, then redraws every row with notifyDataSetChanged.
         */
        fun submitData(sourceList: List<UserInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return UserViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // onCreateViewHolder only creates UserViewHolder, so this check passes for each row.
            if (holder is UserViewHolder) {
                holder.bind(dataList[position])
            }
        }

    }
}
