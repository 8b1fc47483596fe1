/*
 * Shows up to four picked picture paths as thumbnails in a fixed set of slots, with an add button
 * and a delete label for each slot. All changes to the paths go through pictureList: onMediaPicked
 * appends a path and localDelete filters one out. Once the view is attached, an observer re-runs
 * update on each new value, which redraws every slot and moves the add button onto the first empty
 * one. Callers register the add action with setAddListener and read the current paths through
 * dataList, while a second observer recolors the slots and the add icon when the theme changes.
 */
package melnovio.tenacity.tas.content.feed

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import melnovio.tenacity.tas.R
import core.colorInt
import core.AppTheme
import core.asyncLoad
import core.displayViewer
import core.getColorInt
import core.getDp
import core.observe
import core.setupClickListener

class FeedEditPicturesLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    private val p1: ImageView by lazy { findViewById(R.id.p1) }
    private val p2: ImageView by lazy { findViewById(R.id.p2) }
    private val p3: ImageView by lazy { findViewById(R.id.p3) }
    private val p4: ImageView by lazy { findViewById(R.id.p4) }
    private val p1Delete: TextView by lazy { findViewById(R.id.p1Delete) }
    private val p2Delete: TextView by lazy { findViewById(R.id.p2Delete) }
    private val p3Delete: TextView by lazy { findViewById(R.id.p3Delete) }
    private val p4Delete: TextView by lazy { findViewById(R.id.p4Delete) }
    private val pictureEdit: ImageView by lazy { findViewById(R.id.pictureEdit) }
    /**
     * Holds the picture paths. It is set to an empty list in init so the first observed value
     * draws an empty grid.
     */
    private val pictureList = MutableLiveData<List<String>>()
    /**
     * Falls back to an empty list when the live value is null, so callers never receive null.
     */
    val dataList: List<String>
        get() = pictureList.value ?: listOf()

    init {
        // Attaching the inflated children to this layout is what lets the lazy findViewById
        // lookups above resolve. Those lookups must first run after this inflation.
        LayoutInflater.from(context)
            .inflate(R.layout.unit_feed_edit_pictures, this, true)
        pictureList.value = listOf()
    }

    fun setAddListener(addListener: () -> Unit) {
        pictureEdit.setupClickListener { addListener() }
    }

    /**
     * Appends without a size limit or duplicate check. With five paths the add button is hidden
     * and only the first four are drawn.
     */
    fun onMediaPicked(path: String) {
        val list = dataList.toMutableList()
        list.add(path)
        pictureList.value = list
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // In the layout editor preview no observers are registered, so the slots stay as the XML
        // defines them.
        if (isInEditMode) {
            return
        }
        pictureList.observe(this) {
            update(it)
        }
        // The light theme gives light grey slot backgrounds and a dark add-icon tint. The dark
        // theme inverts both.
        AppTheme.light.observe(this) {
            p1.setBackgroundColor(
                if (it) "#f5f5f5".getColorInt() else "#151515".getColorInt()
            )
            p2.setBackgroundColor(
                if (it) "#f5f5f5".getColorInt() else "#151515".getColorInt()
            )
            p3.setBackgroundColor(
                if (it) "#f5f5f5".getColorInt() else "#151515".getColorInt()
            )
            p4.setBackgroundColor(
                if (it) "#f5f5f5".getColorInt() else "#151515".getColorInt()
            )
            pictureEdit.imageTintList = ColorStateList.valueOf(
                (if (it) "#101418" else "#E9E9E9").getColorInt()
            )
        }
    }

    /**
     * Redraws the whole grid from the given list. A null list leaves the views unchanged.
     */
    private fun update(data: List<String>?) {
        data ?: return
        pictureEdit.visibility = if (data.size < 4) View.VISIBLE else View.GONE
        // the add button takes the place of the first empty slot
        val params = pictureEdit.layoutParams as LayoutParams
        // The button is constrained on all four sides to the slot at index data.size. For four or
        // more paths no branch matches and the params keep their previous slot, but the button is
        // GONE by then.
        when (data.size) {
            0 -> {
                params.topToTop = R.id.p1
                params.bottomToBottom = R.id.p1
                params.startToStart = R.id.p1
                params.endToEnd = R.id.p1
            }
            1 -> {
                params.topToTop = R.id.p2
                params.bottomToBottom = R.id.p2
                params.startToStart = R.id.p2
                params.endToEnd = R.id.p2
            }
            2 -> {
                params.topToTop = R.id.p3
                params.bottomToBottom = R.id.p3
                params.startToStart = R.id.p3
                params.endToEnd = R.id.p3
            }
            3 -> {
                params.topToTop = R.id.p4
                params.bottomToBottom = R.id.p4
                params.startToStart = R.id.p4
                params.endToEnd = R.id.p4
            }
        }
        pictureEdit.layoutParams = params

        // With an empty list, p1 stays visible but blank as the host of the add button. Its click
        // listener is replaced with a no-op so an earlier viewer action no longer fires.
        if (data.isEmpty()) {
            p1.setImageResource(android.R.color.transparent)
            p1.visibility = View.VISIBLE
            p1.setupClickListener {  }
            p1Delete.visibility = View.GONE
        } else {
            p1.asyncLoad(data[0], getDp(100), getDp(100), transformation = CenterCrop())
            p1.visibility = View.VISIBLE
            p1.setupClickListener { displayViewer(p1, data[0], false) }
            p1Delete.visibility = View.VISIBLE
            p1Delete.setupClickListener { localDelete(data[0]) }
        }
        if (data.size > 1) {
            p2.asyncLoad(data[1], getDp(100), getDp(100), transformation = CenterCrop())
            p2.visibility = View.VISIBLE
            p2.setupClickListener { displayViewer(p2, data[1], false) }
            p2Delete.visibility = View.VISIBLE
            p2Delete.setupClickListener { localDelete(data[1]) }
        } else {
            // An empty slot stays visible only when it is the first empty one, where the add
            // button sits. For example, with two paths p3 shows blank under the button and p4 is
            // GONE.
            p2.visibility = if (dataList.size == 1) View.VISIBLE else View.GONE
            p2.setImageResource(android.R.color.transparent)
            p2Delete.visibility = View.GONE
        }
        if (data.size > 2) {
            p3.asyncLoad(data[2], getDp(100), getDp(100), transformation = CenterCrop())
            p3.visibility = View.VISIBLE
            p3.setupClickListener { displayViewer(p3, data[2], false) }
            p3Delete.visibility = View.VISIBLE
            p3Delete.setupClickListener { localDelete(data[2]) }
        } else {
            p3.visibility = if (dataList.size == 2) View.VISIBLE else View.GONE
            p3.setImageResource(android.R.color.transparent)
            p3Delete.visibility = View.GONE
        }
        if (data.size > 3) {
            p4.asyncLoad(data[3], getDp(100), getDp(100), transformation = CenterCrop())
            p4.visibility = View.VISIBLE
            p4.setupClickListener { displayViewer(p4, data[3], false) }
            p4Delete.visibility = View.VISIBLE
            p4Delete.setupClickListener { localDelete(data[3]) }
        } else {
            p4.visibility = if (dataList.size == 3) View.VISIBLE else View.GONE
            p4.setImageResource(android.R.color.transparent)
            p4Delete.visibility = View.GONE
        }
    }

    /**
     * Removes every entry equal to the path, so duplicate paths disappear together. Setting the
     * new value makes the observer run update again.
     */
    private fun localDelete(data: String?) {
        data ?: return
        pictureList.value = dataList.filter { it != data }
    }
}
