/*
 * Shows a bottom sheet that lists strings as tappable tags, lets the user highlight at most one,
 * and on submit publishes the highlighted text with a caller-given type string through a shared
 * LiveData. Callers build the sheet with take, which stores type, list and title in the arguments
 * bundle, and then call display. The private getters read those arguments back, falling back to
 * empty values. Sizing is split across onCreateDialog and onStart, and view building and theme
 * colours happen in onViewCreated.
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
import androidx.core.view.children
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import melnovio.tenacity.tas.R
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import core.drawable
import core.AppTheme
import core.getColorInt
import core.getDp
import core.screenHeight
import core.screenWidth
import core.systemWindowInsetsTop
import core.setupClickListener

class PopTag : BottomSheetDialogFragment() {
    companion object {
        /**
         * Values go into arguments so the fragment can read them again after it is recreated; the
         * list is copied into an ArrayList because putStringArrayList accepts only that type.
         */
        fun take(type: String, list: List<String>, title: String): PopTag {
            return PopTag().apply {
                arguments = Bundle().also {
                    it.putString("editType", type)
                    it.putStringArrayList("list", ArrayList(list))
                    it.putString("title", title)
                }
            }
        }
        /**
         * Lives in the companion, so one LiveData is shared by every PopTag; observers tell
         * results apart by the first value of the pair.
         */
        val outputTag = MutableLiveData<Pair<String,String>>()
    }

    fun display(fm: FragmentManager?) {
        // Returns silently when fm is null or its state is already saved, because committing the
        // show transaction after state is saved throws IllegalStateException.
        if (fm?.isStateSaved ?: return) return
        show(fm, this::class.java.simpleName)
    }

    private fun getEditType(): String{
        return arguments?.getString("editType")?:""
    }

    private fun getList(): List<String> {
        return arguments?.getStringArrayList("list") ?: listOf()
    }

    private fun getTitle(): String {
        return arguments?.getString("title")?:""
    }

    /**
     * Recomputed on each read: the full screen height less 10dp and the top system inset, so the
     * sheet ends just below the status bar.
     */
    private val peekHeight
        get() = screenHeight - getDp(10) - systemWindowInsetsTop
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setLayout(
            screenWidth,
            peekHeight
        )
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.window?.setWindowAnimations(R.style.Dialog_BottomRising)
        dialog.window?.decorView?.setPadding(0,0,0,0)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialog)
    }

    override fun onStart() {
        super.onStart()
        // By onStart the fragment view sits inside the sheet container that BottomSheetBehavior
        // controls; if the view is null, the peek height is left unchanged.
        val bottomSheet = (view?.parent as FrameLayout?)?.let {
            BottomSheetBehavior.from(it)
        }
        bottomSheet?.peekHeight = peekHeight
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pop_tag, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val closeView = view.findViewById<ImageView>(R.id.close)
        closeView.setOnClickListener {
            dismissAllowingStateLoss()
        }

        val titleView = view.findViewById<TextView>(R.id.loadingText)
        titleView.text = getTitle()

        val editTagLayout = view.findViewById<FlexboxLayout>(R.id.editTag)
        val editTagList = getList()
        var selectedTag: String? = null
        // Holds every created tag so a click handler can clear and repaint all of them, not just
        // its own view.
        val tagViews = ArrayList<TextView>()
        editTagList.forEach { v ->
            val tag = TextView(context)
            val padding = getDp(8)
            tag.setPadding(padding, padding, padding, padding)
            tag.layoutParams = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = getDp(4)
                bottomMargin = getDp(4)
            }
            tag.setTextColor(if(AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
            tag.text = v
            // selectedTag is still null while tags are built, so every tag starts with tag false
            // and a transparent background.
            if(selectedTag?.contains(v) == true){
                tag.tag = true
            }else{
                tag.tag = false
            }
            tag.setBackgroundResource(
                if(tag.tag as Boolean){
                    R.drawable.z_5fa7ff_12_stroke
                }else{
                    android.R.color.transparent
                }
            )
            // Single selection: only the clicked tag stays highlighted
            tag.setupClickListener {
                // Flags are cleared before the clicked tag is set, then every tag is repainted
                // from its flag; tapping B after A leaves A false and transparent and B true and
                // stroked.
                tagViews.forEach {
                    it.tag = false
                }
                tag.tag = true
                selectedTag = v
                tagViews.forEach {
                    it.setBackgroundResource(
                        if(it.tag as Boolean){
                            R.drawable.z_5fa7ff_12_stroke
                        }else{
                            android.R.color.transparent
                        }
                    )
                }
            }
            editTagLayout.addView(tag)
            tagViews.add(tag)
        }

        val submitView = view.findViewById<TextView>(R.id.submit)
        submitView.setupClickListener {
            // Reads the Boolean flags from the layout's children; with single selection this gives
            // one text, or an empty string when nothing was tapped, since joining an empty
            // sequence gives "".
            val editTag = editTagLayout.children.filter {
                it.tag as Boolean
            }.map { (it as TextView).text.toString() }.joinToString(",")
            outputTag.value = Pair(
                getEditType(),
                editTag
            )
            // Runs only after the value is posted, so observers get the result even though the
            // sheet closes right away.
            dismissAllowingStateLoss()
        }
        // Colours are chosen from AppTheme.appThemeLight each time the view is created, so a theme
        // change is picked up the next time the sheet is shown.
        view.setBackgroundResource(if(AppTheme.appThemeLight) R.drawable.z_ffffff_10_top else R.drawable.z_151515_10_top)
        titleView?.setTextColor(if(AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
        closeView.imageTintList = ColorStateList.valueOf(if(AppTheme.appThemeLight) getColorInt("#101418") else getColorInt("#E9E9E9"))
    }
}
