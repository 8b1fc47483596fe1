/*
 * Shows a consent dialog with a policy message containing clickable links, and lets the user
 * either accept or leave the app. Builder holds an optional click listener. create() builds the
 * dialog, sizes its window, inflates the layout, fills the message text and wires the two buttons.
 * Tapping a link launches a coroutine in the lifecycle scope of the text view's owner, and AtvH5
 * opens with the configured URL only if requireAppConfig() returns true. show() calls create()
 * first, so every call builds a new dialog.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import core.colorInt
import core.CombineSpan
import core.activityFinishAll
import core.appConfigPrivacyPolicyUrl
import core.appConfigTermsOfServiceUrl
import core.getColorInt
import core.getLifecycleOwner
import core.requireAppConfig
import core.topActStartActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PopPolicy: Dialog {

    /**
     * Private, so instances come only from Builder, which applies the theme, window sizing and
     * layout.
     */
    private constructor(context: Context, themeResId: Int) : super(context, themeResId)

    class Builder(private val context: Context) {
        // Stays null until setCallback is called; confirm then only dismisses the dialog.
        private var listener: DialogInterface.OnClickListener? = null

        fun show() {
            create().show()
        }

        // Returns the same builder so calls can be chained before create or show; calling it again
        // replaces the earlier listener.
        fun setCallback(callback: DialogInterface.OnClickListener): Builder {
            this.listener = callback
            return this
        }

        fun create(): PopPolicy{
            val dialog = PopPolicy(context, R.style.Theme_Light_Pure_Dialog)
            val density = context.resources.displayMetrics.density
            // Converts 40dp to pixels, rounding half up: at density 2.75, 40 * 2.75 = 110, plus
            // 0.5 is 110.5, which truncates to 110 px per side.
            val screenMargin : Int = (density * 40 + 0.5f).toInt()
            // If the window is null, sizing is skipped and the theme's defaults apply; otherwise
            // the decor padding plus MATCH_PARENT width leaves the margin on both sides.
            dialog.window?.let {
                it.decorView.setPadding(screenMargin, 0, screenMargin, 0)
                val layoutParams = it.attributes
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Assigning attributes back is what makes the window apply the changed width and
                // height.
                it.attributes = layoutParams
            }
            // Inflated without a parent, so the root's own layout params are dropped and the
            // window params set above control the size.
            val layout = LayoutInflater.from(context).inflate(R.layout.pop_policy, null)
            val messageText = layout.findViewById<TextView>(R.id.messageText)
            initPolicyText(messageText)

            // Declining dismisses the dialog and then calls activityFinishAll, ending every
            // activity rather than returning to the caller.
            layout.findViewById<View>(R.id.cancel).setOnClickListener {
                dialog.dismiss()
                activityFinishAll()
            }
            // The dialog is dismissed before the listener runs, so the callback sees it already
            // closed; 1 is passed as the which argument.
            layout.findViewById<View>(R.id.confirm).setOnClickListener {
                dialog.dismiss()
                listener?.onClick(dialog, 1)
            }
            dialog.setContentView(layout)
            // With both flags off, neither the back key nor an outside tap can close the dialog,
            // so one of the two buttons must be pressed.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            return dialog
        }

        // Builds the message from alternating plain and clickable segments through CombineSpan;
        // each bracketed title gets its own span that opens the matching URL.
        private fun initPolicyText(policyView: TextView) {
            val policyText = CombineSpan().apply {
                add("请您务必谨慎阅读充分理解")
                add("《用户协议》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Runs on the main dispatcher in the owner's lifecycle scope, so a pending
                        // launch ends with that owner; nothing opens when requireAppConfig()
                        // returns false.
                        policyView.getLifecycleOwner().lifecycleScope.launch(Dispatchers.Main) {
                            if (requireAppConfig()) {
                                val intent = Intent(policyView.context, AtvH5::class.java)
                                intent.putExtra("url", appConfigTermsOfServiceUrl)
                                topActStartActivity(intent)
                            }
                        }
                    }

                    // super sets the default link paint first, then the color and underline are
                    // overridden so the titles keep a fixed style.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = "#133c9a".getColorInt() // 修改连接字体颜色
                        ds.isUnderlineText = false
                    }
                })
                add("和")  // 添加中间文字
                add("《隐私政策》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        policyView.getLifecycleOwner().lifecycleScope.launch(Dispatchers.Main) {
                            if (requireAppConfig()) {
                                val intent = Intent(policyView.context, AtvH5::class.java)
                                intent.putExtra("url", appConfigPrivacyPolicyUrl)
                                topActStartActivity(intent)
                            }
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = "#133c9a".getColorInt() // 修改连接字体颜色
                        ds.isUnderlineText = false
                    }
                })
                add("的各条款，包括但不限于：1、我们会根据您使用服务的具体功能需要，收集必要的用户信息（包括手机号、设备型号、设备识别符、操作系统版本、硬件地址(MAC地址)、地理位置等）或取得必要的授权（文件读取权限、文件写入权限等）。2、您拒绝或撤回授权同意，将导致您无法使用相应的特定功能。3、未经您的同意，我们不会从第三方获取、共享或对外提供您的信息。您可通过阅读完整版")
                // This second pair of links behaves exactly like the first pair, repeated inside
                // the closing sentence.
                add("《用户协议》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        policyView.getLifecycleOwner().lifecycleScope.launch(Dispatchers.Main) {
                            if (requireAppConfig()) {
                                val intent = Intent(policyView.context, AtvH5::class.java)
                                intent.putExtra("url", appConfigTermsOfServiceUrl)
                                topActStartActivity(intent)
                            }
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = "#133c9a".getColorInt() // 修改连接字体颜色
                        ds.isUnderlineText = false
                    }
                })
                add("和")  // 添加中间文字
                add("《隐私政策》", object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        policyView.getLifecycleOwner().lifecycleScope.launch(Dispatchers.Main) {
                            if (requireAppConfig()) {
                                val intent = Intent(policyView.context, AtvH5::class.java)
                                intent.putExtra("url", appConfigPrivacyPolicyUrl)
                                topActStartActivity(intent)
                            }
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = "#133c9a".getColorInt() // 修改连接字体颜色
                        ds.isUnderlineText = false
                    }
                })
                add("了解详细信息。如您同意，我们将收集您的手机号、设备型号、设备识别符、操作系统版本、硬件地址(MAC地址)用于识别设备并提供给移动安全技术服务商数美科技进行人工智能反欺诈刷量反作弊等安全保证性等功能。请点击“同意”开始我们的服务。")
            }
            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
            // would draw but never respond.
            policyView.text = policyText
            policyView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

}
