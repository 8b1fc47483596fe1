/*
 * Shows a bottom-sheet gift picker for the user id stored in the fragment arguments, with a gift
 * tab and a backpack tab, each a four-column grid. `display` resets the shared selection and asks
 * the `core` layer to load both lists before showing the sheet. `onViewCreated` then wires
 * LiveData observers that fill the adapters, track send progress, show the coin balance and apply
 * the theme. Sending reads the shared `selectedGift` and `selectedGiftInBackpack` state to choose
 * the backpack or the normal request. A success event closes the sheet.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.model.GiftInfo
import melnovio.tenacity.tas.requestSelfCoins
import melnovio.tenacity.tas.selfCoins
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.backpackGiftList
import core.getColorInt
import core.getDp
import core.getResString
import core.screenHeight
import core.screenWidth
import core.systemWindowInsetsTop
import core.giftList
import core.loadingGiftSend
import core.requestBackpackGiftList
import core.requestGiftList
import core.requestSendBackpackGift
import core.requestSendGift
import core.selectedGift
import core.selectedGiftInBackpack
import core.sendGiftSuccessEvent
import core.setupClickListener
import core.tip
import core.updateSelectedGift

class PopGift : BottomSheetDialogFragment() {

    /**
     * These lazy lookups read `view`, so they must first run after `onCreateView`; a lookup made
     * earlier would cache null for the fragment's lifetime. `changeTab` is only reached from
     * listeners and observers registered in `onViewCreated`.
     */
    private val giftTab by lazy {
        view?.findViewById<TextView>(R.id.giftTab)
    }

    private val backpackTab by lazy {
        view?.findViewById<TextView>(R.id.backpackTab)
    }

    private val giftLayout by lazy {
        view?.findViewById<RecyclerView>(R.id.giftLayout)
    }

    private val backpackGiftLayout by lazy {
        view?.findViewById<RecyclerView>(R.id.backpackGiftLayout)
    }

    /**
     * Each tab has its own adapter; the boolean is passed down to every view holder so a cell
     * knows whether it shows a backpack item.
     */
    private val adapter by lazy {
        GiftAdapter(false)
    }
    private val backpackAdapter by lazy {
        GiftAdapter(true)
    }

    /**
     * Clears the selection and fires both list requests before showing, so observers attached
     * later receive the loaded data. The sheet is only shown when the manager exists and has not
     * saved its state, because committing after state save throws; with a null manager the
     * requests still run but nothing appears.
     */
    fun display(fm: FragmentManager?) {
        updateSelectedGift(null)
        requestGiftList(userId)
        requestBackpackGiftList()
        if (fm?.isStateSaved == false) {
            show(fm, javaClass.simpleName)
        }
    }

    /**
     * Set by `take`; falls back to 0 when the fragment was created without arguments.
     */
    private val userId: Int
        get() = arguments?.getInt("userId") ?: 0

    /**
     * For example, a 2400 px screen with a 90 px top inset at 3x density gives 2400 - 30 - 90 =
     * 2280 px.
     */
    private val peekHeight: Int
        get() = screenHeight - getDp(10) - systemWindowInsetsTop

    /**
     * The window spans the full screen width and `peekHeight` in height and sits at the bottom,
     * leaving the top inset and a 10 dp strip uncovered.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(screenWidth, peekHeight)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here because `onCreateDialog` builds the dialog from it later.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Light_Pure_NoDim_Dialog)
    }

    /**
     * The bottom-sheet container is the parent of this fragment's view. Setting the peek height
     * makes the sheet open at full size. Dragging is disabled, so only a touch outside or a
     * successful send closes it.
     */
    override fun onStart() {
        super.onStart()
        val parent = view?.parent as FrameLayout?
        val behavior = parent?.let {
            BottomSheetBehavior.from(it)
        }
        behavior?.peekHeight = peekHeight
        behavior?.isDraggable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.pop_gift, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pipeline = view.findViewById<TextView>(R.id.pipeline)
        val send = view.findViewById<TextView>(R.id.send)
        val sendLoading = view.findViewById<ProgressBar>(R.id.sendLoading)
        val topLayout = view.findViewById<View>(R.id.topLayout)

        giftLayout?.itemAnimator = null
        giftLayout?.layoutManager = GridLayoutManager(context, 4)
        giftLayout?.adapter = adapter

        backpackGiftLayout?.itemAnimator = null
        backpackGiftLayout?.layoutManager = GridLayoutManager(context, 4)
        backpackGiftLayout?.adapter = backpackAdapter

        giftTab?.setupClickListener { changeTab(true) }
        backpackTab?.setupClickListener { changeTab(false) }

        // With no selection a tip is shown. Otherwise `selectedGiftInBackpack` decides whether the
        // gift is sent from the backpack or as a normal gift.
        send.setupClickListener {
            val giftId = selectedGift.value?.id
            if (giftId == null) {
                tip("尚未选择礼物")
            } else {
                if (selectedGiftInBackpack) {
                    requestSendBackpackGift(userId, giftId)
                } else {
                    requestSendGift(userId, giftId)
                }
            }
        }

        // While a send is in flight the button is dimmed to half opacity and disabled, and the
        // spinner is shown.
        loadingGiftSend.observe(this) {
            send.alpha = if (it) 0.5f else 1.0f
            send.isEnabled = !it
            sendLoading.visibility = if (it) View.VISIBLE else View.GONE
        }
        sendGiftSuccessEvent.observe(this) {
            it?.let {
                dismissAllowingStateLoss()
            }
        }
        // A null selection gives `null != 0`, which is true, so the button stays enabled; the
        // click handler then shows the tip instead of sending.
        selectedGift.observe(this) {
            send.isEnabled = it?.isCanSend != 0
        }

        giftList.observe(this) {
            adapter.submitData(it ?: listOf())
        }

        // An empty or null backpack hides `topLayout` and switches to the gift tab, so a hidden
        // empty backpack grid is never left visible.
        backpackGiftList.observe(this) {
            topLayout.visibility = if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
            if (it.isNullOrEmpty()) {
                changeTab(true)
            }
            backpackAdapter.submitData(it ?: listOf())
        }

        selfCoins.observe(this) {
            pipeline.text = "${getResString(R.string.in_coin)} ${it?.balance}"
        }
        // Observed before requesting, so the first balance result updates the label.
        requestSelfCoins()

        val contentLayout = view.findViewById<View>(R.id.contentLayout)
        val giftTab = view.findViewById<TextView>(R.id.giftTab)
        val backpackTab = view.findViewById<TextView>(R.id.backpackTab)
        // Each theme change swaps the panel background, the text colours and the spinner tint
        // between the light and dark values.
        AppTheme.light.observe(this) { isLight ->
            contentLayout.setBackgroundResource(if (isLight) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
            pipeline.setTextColor(if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
            sendLoading.indeterminateTintList = ColorStateList.valueOf(if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
            giftTab.setTextColor(if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
            backpackTab.setTextColor(if (isLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }
    }

    /**
     * Clearing the selection first stops a gift picked on one tab from being sent through the
     * other tab's request. The active tab gets full opacity and bold text, the inactive one 0.7
     * opacity.
     */
    private fun changeTab(gift: Boolean) {
        updateSelectedGift(null)
        if (gift) {
            giftTab?.alpha = 1f
            giftTab?.paint?.isFakeBoldText = true
            backpackTab?.alpha = 0.7f
            backpackTab?.paint?.isFakeBoldText = false
            giftLayout?.visibility = View.VISIBLE
            backpackGiftLayout?.visibility = View.GONE
        } else {
            giftTab?.alpha = 0.7f
            giftTab?.paint?.isFakeBoldText = false
            backpackTab?.alpha = 1f
            backpackTab?.paint?.isFakeBoldText = true
            giftLayout?.visibility = View.GONE
            backpackGiftLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Holds its own list, which is fully replaced on every submit; `notifyDataSetChanged` rebinds
     * every visible cell.
     */
    class GiftAdapter(private val backpack: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList: MutableList<GiftInfo> = mutableListOf()

        fun submitData(data: List<GiftInfo>) {
            dataList.clear()
            dataList.addAll(data)
            notifyDataSetChanged()
        }

        override fun getItemCount() = dataList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return GiftViewHolder(parent, backpack)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // `onCreateViewHolder` only creates `GiftViewHolder`, so this check only guards the
            // cast.
            if (holder is GiftViewHolder) {
                holder.bind(dataList[position])
            }
        }
    }

    /**
     * The default `rootView` parameter inflates the wrapper layout into `parent` without attaching
     * it, which `RecyclerView` requires.
     */
    class GiftViewHolder(
        parent: ViewGroup,
        private val backpack: Boolean,
        rootView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.unit_gift_wrapper,
            parent,
            false
        )
    ) : RecyclerView.ViewHolder(rootView) {
        private val gift by lazy {
            rootView.findViewById<UnitGift>(R.id.gift)
        }

        fun bind(item: GiftInfo) {
            gift.bind(item, backpack)
        }
    }

    companion object {
        /**
         * The user id goes into the arguments bundle, which the fragment framework restores when
         * it recreates the fragment.
         */
        fun take(userId: Int): PopGift {
            val gift = PopGift()
            gift.arguments = Bundle().apply {
                putInt("userId", userId)
            }
            return gift
        }
    }
}
