/*
 * Shows one selectable gift with its image, name and price in coins. bind stores the item, fills
 * the views and shows the selection mark if its id equals selectedGift's current id. Tapping the
 * gift passes the item and the backpack flag to updateSelectedGift. While attached, the view
 * reacts to selectedGift changes by comparing ids, and to AppTheme.light by recoloring its text.
 */
package melnovio.tenacity.tas.content

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.GiftInfo
import core.AppTheme
import core.asyncLoad
import core.getColorInt
import core.getDp
import core.getResString
import core.observe
import core.selectedGift
import core.setupClickListener
import core.updateSelectedGift

class UnitGift @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    
    private val image by lazy { findViewById<ImageView>(R.id.image) }
    private val name by lazy { findViewById<TextView>(R.id.name) }
    private val priceInfo by lazy { findViewById<TextView>(R.id.priceInfo) }
    private val selectedLayout by lazy { findViewById<View>(R.id.selectedLayout) }
    
    init {
        LayoutInflater.from(context).inflate(R.layout.unit_gift, this, true)
    }
    
    /**
     * Keeps the bound item so the selectedGift observer can compare ids after bind returns.
     */
    private var data: GiftInfo? = null
    
    fun bind(item: GiftInfo, backpack: Boolean) {
        data = item
        val inCoin = getResString(R.string.in_coin)
        priceInfo.text = "${item.giftPrice} $inCoin"
        name.text = item.giftName
        // Loads the image at 60dp square.
        image.asyncLoad(item.giftImgUrl, getDp(60), getDp(60))
        val selectedGift = selectedGift.value
        // When nothing is selected, the null value leaves this gift unmarked.
        val selected = selectedGift != null && item.id == selectedGift.id
        selectedLayout.visibility = if (selected) View.VISIBLE else View.GONE
        // Each bind replaces the click listener, so a reused view always reports the item it
        // currently shows.
        setupClickListener {
            updateSelectedGift(item, backpack)
        }
    }
    
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) return
        // Re-checks the selection whenever selectedGift changes. Selecting another gift therefore
        // clears this mark without calling bind again.
        selectedGift.observe(this) {
            val selected = data?.id == it?.id
            selectedLayout.visibility = if (selected) View.VISIBLE else View.GONE
        }
        // The name and price use different shades in each mode, so they are tinted separately.
        AppTheme.light.observe(this) { light ->
            name.setTextColor(getColorInt(if (light) "#101418" else "#E9E9E9"))
            priceInfo.setTextColor(getColorInt(if (light) "#566470" else "#797979"))
        }
    }
}
