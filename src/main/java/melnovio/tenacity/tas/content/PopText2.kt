/*
 * Shows a bottom sheet that asks for two text values and publishes them, tagged with a
 * caller-supplied key, through a LiveData shared by every instance. take puts the key, title and
 * two hints into the fragment's arguments, and display shows the sheet. The view setup reads those
 * arguments back, applies light or dark colours and moves focus to the first field. Submitting
 * needs both trimmed values to be non-empty. It then posts the triple to outputText2 and fires a
 * private event that dismisses the sheet.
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
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.widgets.MaterialEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.dp
import core.getColorInt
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

class PopText2 : BottomSheetDialogFragment() {

    companion object {
        /**
         * It lives in the companion, so observers see the latest (key, value1, value2) from
         * whichever sheet submitted, and the key tells them which request it answers.
         */
        val outputText2 = MutableLiveData<Triple<String, String, String>>()

        /**
         * The values go into the arguments bundle, which the fragment framework restores on
         * recreation, and the getters below read them back.
         */
        fun take(key: String, title: String, hint1: String, hint2: String) = PopText2().apply {
            arguments = Bundle().apply {
                putString("key", key)
                putString("title", title)
                putString("hint1", hint1)
                putString("hint2", hint2)
            }
        }
    }

    /**
     * These resolve through view on first access, which happens in onViewCreated, after
     * onCreateView has supplied the layout.
     */
    private val editValue1 by lazy {
        view?.findViewById<MaterialEditText>(R.id.editValue1)
    }
    private val editValue2 by lazy {
        view?.findViewById<MaterialEditText>(R.id.editValue2)
    }
    private val loadingText by lazy {
        view?.findViewById<TextView>(R.id.loadingText)
    }

    /**
     * A null manager does nothing, and skipping once state is saved avoids the
     * IllegalStateException that show throws after onSaveInstanceState.
     */
    fun display(fm: FragmentManager?) {
        if (fm != null && !fm.isStateSaved()) {
            this.show(fm, this.javaClass.simpleName)
        }
    }

    /**
     * For example, a screen height of 2000 px, 10.dp at density 3 (30 px) and a top inset of 80 px
     * give 1890 px.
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
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.BottomSheetDialog
        )
    }

    override fun onStart() {
        super.onStart()
        // The sheet's container is the parent FrameLayout of this view, which exists only after
        // the dialog has set its content. The safe casts leave peekHeight unset if there is no
        // parent.
        val bottomSheetBehavior = (view?.parent as FrameLayout?)?.let { frameLayout ->
            BottomSheetBehavior.from(frameLayout)
        }
        // The peek height matches the window height from onCreateDialog, so the sheet opens at
        // nearly full height.
        bottomSheetBehavior?.peekHeight = getPeekHeight()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.pop_text2, container, false)

    /**
     * Missing arguments give empty strings, so the title, hints and key are never null.
     */
    private fun getTitle(): String {
        return arguments?.getString("title") ?: ""
    }

    private fun getHint1(): String {
        return arguments?.getString("hint1") ?: ""
    }

    private fun getHint2(): String {
        return arguments?.getString("hint2") ?: ""
    }

    private fun getKey(): String {
        return arguments?.getString("key") ?: ""
    }


    /**
     * This carries a completion signal. Any non-null value means the sheet should close.
     */
    private val completedEvent = MutableLiveData<Any?>()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.close).apply {
            setOnClickListener { dismissAllowingStateLoss() }
        }
        view.findViewById<View>(R.id.inputHolder).apply {
            // The top padding uses the current keyboard height, or 0 when that height is unknown.
            setPadding(0, getSoftKeyboardHeight() ?: 0, 0, 0)
        }
        loadingText?.text = getTitle()
        editValue1?.setup(getHint1(), 1)
        editValue2?.setup(getHint2(), 1)
        val submit = view.findViewById<TextView>(R.id.submit)
        val submitLoading = view.findViewById<View>(R.id.submitLoading)
        submitLoading.visibility = View.GONE
        submit.setupClickListener {
            submit()
        }


        completedEvent.observe(viewLifecycleOwner) {
            if (it != null) {
                // Null values are ignored, so the reset in submit and any later re-observation
                // with null do not dismiss again.
                dismissAllowingStateLoss()
            }
        }

        view.setBackgroundResource(
            if (AppTheme.appThemeLight) R.drawable.z_ffffff_10_top
            else R.drawable.z_151515_10_top
        )

        loadingText?.setTextColor(
            if (AppTheme.appThemeLight) getColorInt("#101418")
            else getColorInt("#E9E9E9")
        )

        view.findViewById<ImageView>(R.id.close).apply {
            imageTintList = ColorStateList.valueOf(
                if (AppTheme.appThemeLight) getColorInt("#101418")
                else getColorInt("#E9E9E9")
            )
        }

        // Focus the first field and show the keyboard once the sheet has settled
        lifecycleScope.launch(Dispatchers.Main) {
            delay(333)
            editValue1?.input?.requestFocus()
            delay(33)
            // This runs in lifecycleScope, so it is cancelled if the fragment is destroyed before
            // the delays end.
            this@PopText2.openKeyboard(editValue1?.input)
        }
    }


    private fun submit() {
        val value1 = editValue1?.input?.text?.toString()?.trim()
        val value2 = editValue2?.input?.text?.toString()?.trim()
        // The values were trimmed, so whitespace-only input counts as empty and the sheet stays
        // open.
        if (value1.isNullOrEmpty() || value2.isNullOrEmpty()) {
            "请输入内容".tip()
            return
        }
        // The result is published before the dismissal is triggered, so observers receive it even
        // though the sheet then closes.
        outputText2.value = Triple(getKey(), value1, value2)
        // Fire the completion event once, then reset it
        completedEvent.value = Any()
        // setValue on the main thread delivers Any() to active observers at once. Resetting to
        // null means a later observer gets null instead of a stale close signal.
        completedEvent.value = null
    }

}
