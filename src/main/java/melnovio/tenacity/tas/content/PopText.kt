/*
 * A bottom sheet that asks for one piece of text under a title and hands the trimmed result back,
 * paired with the key it was opened with. Callers build it with take, which stores key and title
 * in the fragment arguments, then call display. On submit, the shared outputText receives the
 * pair, and a per-instance completedEvent dismisses the sheet. Because outputText lives in the
 * companion object, every sheet and observer shares it, and the key tells results apart.
 */
package melnovio.tenacity.tas.content

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.dp
import core.AppTheme
import core.closeKeyboard
import core.getColorInt
import core.getDp
import core.getScreenHeight
import core.getScreenWidth
import core.getSoftKeyboardHeight
import core.getSystemWindowInsetsTop
import core.openKeyboard
import core.setupClickListener
import core.tip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PopText : BottomSheetDialogFragment() {

    companion object {
        /**
         * Key and title go into the arguments Bundle, so getKey and getTitle can read them back
         * after the fragment is recreated, falling back when they are missing.
         */
        fun take(key: String, title: String): PopText {
            val fragment = PopText()
            val args = Bundle()
            args.putString("key", key)
            args.putString("title", title)
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by every instance; as with any LiveData, an observer that subscribes later is
         * handed the most recent pair straight away.
         */
        val outputText = MutableLiveData<Pair<String, String>>()
    }

    fun display(fm: FragmentManager?) {
        // Showing is skipped after state is saved, because committing the show transaction at that
        // point throws IllegalStateException.
        if (fm != null && !fm.isStateSaved) {
            show(fm, this::class.java.simpleName)
        }
    }

    /**
     * The screen height minus 10 dp and the top system inset, so the sheet stops just below the
     * status bar.
     */
    private fun getPeekHeight() = getScreenHeight() - 10.dp - getSystemWindowInsetsTop()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(getScreenWidth(), getPeekHeight())
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    /**
     * The bottom sheet container is the parent of this view; setting its peek height to the full
     * sheet height makes the sheet open fully rather than half way.
     */
    override fun onStart() {
        super.onStart()
        (view?.parent as FrameLayout?)?.let { BottomSheetBehavior.from(it) }?.peekHeight = getPeekHeight()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pop_text, container, false)
    }

    /**
     * Lazy caches its first result, so this must not be read before the view exists, or null stays
     * cached.
     */
    private val editValue by lazy { view?.findViewById<MaterialEditText>(R.id.editValue) }

    private fun getTitle(): String = arguments?.getString("title") ?: ""

    private fun getKey(): String = arguments?.getString("key") ?: ""

    private val loadingText by lazy { view?.findViewById<TextView>(R.id.loadingText) }
    private val completedEvent = MutableLiveData<Any?>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returning false lets the touch carry on to child views after the keyboard is hidden.
        view.findViewById<View>(R.id.root).setOnTouchListener { _, _ ->
            closeKeyboard()
            false
        }

        view.findViewById<ImageView>(R.id.close).let {
            it.setOnClickListener {
                dismissAllowingStateLoss()
            }
        }

        // The top padding equals the soft keyboard height, or 0 when no height is reported.
        view.findViewById<View>(R.id.inputHolder).setPadding(0, getSoftKeyboardHeight() ?: 0, 0, 0)

        loadingText?.text = getTitle()

        editValue?.setup(getTitle(), 1)

        val submit = view.findViewById<TextView>(R.id.submit)

        view.findViewById<View>(R.id.submitLoading).visibility = View.GONE

        submit.setupClickListener {
            submit()
        }

        // Only a non-null value dismisses; the null that submit sets right after is ignored.
        completedEvent.observe(viewLifecycleOwner) {
            if (it != null) {
                dismissAllowingStateLoss()
            }
        }

        view.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
        loadingText.let {
            it?.setTextColor(if (AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }
        view.findViewById<ImageView>(R.id.close).let {
            it.imageTintList = ColorStateList.valueOf(if (AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        }

        // Focus the input and bring up the keyboard once the sheet has settled
        lifecycleScope.launch(Dispatchers.Main) {
            delay(333)
            editValue?.input?.requestFocus()
            delay(33)

            openKeyboard(editValue?.input)
        }
    }

    private fun submit() {
        val text = editValue?.input?.text?.toString()?.trim()
        // Missing, empty or whitespace-only input shows a tip and keeps the sheet open.
        if (text.isNullOrEmpty()) {
            "请输入内容".tip()
        } else {
            outputText.value = getKey() to text
            // setValue delivers synchronously to active observers, so the observer dismisses
            // before the reset to null. The reset means an observer attached later only sees null
            // and does not dismiss again.
            completedEvent.value = Any()
            completedEvent.value = null
        }
    }

}
