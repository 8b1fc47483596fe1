/*
 * Adapter that shows a list of text messages, one StreamMessageViewHolder row each. submitData
 * replaces the whole list and forces every visible row to rebind.
 */
package melnovio.tenacity.tas.content.stream

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class StreamMessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val dataList = mutableListOf<CharSequence>()

    fun submitData(sourceList: List<CharSequence>) {
        // The items are copied into the adapter's own list, so later edits to sourceList only show
        // after the next submitData.
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StreamMessageViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        if (holder is StreamMessageViewHolder) {
            holder.bind(dataList[position])
        }
    }
}
