/*
 * Builds and shows a themed two-button confirmation dialog. Builder collects text, callbacks and
 * flags into a Params object. create() inflates the pop_alert layout, stores its four TextViews
 * back into that same Params, styles them from AppTheme.appThemeLight, wires the click handlers
 * and attaches Params to the dialog. show() then reads Params to run an optional countdown that
 * holds the confirm button disabled, and dismiss() cancels that countdown.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import core.drawable
import core.colorInt
import core.AppTheme
import core.getColorInt
import core.getLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PopAlert private constructor(context: Context, theme: Int) :
    Dialog(context, theme) {

    /**
     * Set only by Builder.create(); while it is null, show() sees a countdown of 0 and starts
     * nothing.
     */
    internal var params: Params? = null
    /**
     * Kept so dismiss() can stop the countdown loop once the dialog closes.
     */
    private var taskCountdown: Job? = null

    override fun show() {
        super.show()
        // A missing Params, or a zero or negative countdown, skips the countdown entirely.
        val countdown = (params?.countdown ?: 0)
        if (countdown > 0) {
            // Keep the confirm button disabled while the countdown runs
            taskCountdown = params?.tConfirm?.getLifecycleOwner()?.lifecycleScope?.launch(Dispatchers.Main) {
                var secondsLeft = countdown
                // With countdown 3 the button reads text(3s), text(2s), text(1s), one second
                // apart, and is re-enabled about three seconds after show().
                while (secondsLeft > 0) {
                    params?.tConfirm?.apply {
                        alpha = 0.5f
                        isEnabled = false
                        text = "${params?.confirmText}(${secondsLeft}s)"
                    }
                    delay(1000)
                    secondsLeft -= 1
                }
                params?.tConfirm?.apply {
                    text = "${params?.confirmText}"
                    alpha = 1f
                    isEnabled = true
                }
            }

        }
    }

    override fun dismiss() {
        super.dismiss()
        // Cancelling a null or already finished job does nothing, so dialogs without a countdown
        // dismiss normally.
        taskCountdown?.cancel()
    }

    /**
     * Shared between Builder and the dialog. The lateinit views are filled only in create(), so
     * reading them earlier throws UninitializedPropertyAccessException.
     */
    internal class Params {
        var canCancel = true
        lateinit var mContext: Context
        var mTitle: String? = null
        var mMessage: String? = null
        lateinit var tTitle: TextView
        lateinit var tMessage: TextView
        var confirmText: String? = null
        var cancelText: String? = null
        lateinit var tCancel: TextView
        lateinit var tConfirm: TextView

        var confirmCallback: DialogInterface.OnClickListener? = null
        var cancelCallback: DialogInterface.OnClickListener? = null

        /**
         * When true, confirm clicks run the callback without dismissing the dialog.
         */
        var keepAfterMenuClicked: Boolean = false

        /**
         * Seconds the confirm button stays disabled after show(); 0 means no countdown.
         */
        var countdown: Int = 0

    }

    class Builder(context: Context) {

        /**
         * One Params per Builder, so calling create() again rebinds it to the newly inflated
         * views.
         */
        private val p = Params()

        init {
            this.p.mContext = context
        }

        fun setCancelable(cancelable: Boolean): Builder {
            p.canCancel = cancelable
            return this
        }

        fun setTitle(title: String): Builder {
            p.mTitle = title
            return this
        }

        fun setMessage(message: String): Builder {
            p.mMessage = message
            return this
        }

        fun setKeepAfterMenuClicked(keep: Boolean): Builder {
            p.keepAfterMenuClicked = keep
            return this
        }

        fun setConfirmCountdown(value: Int): Builder {
            p.countdown = value
            return this
        }

        fun setPositiveButton(text: String, callback: DialogInterface.OnClickListener): Builder {
            p.confirmText = text
            p.confirmCallback = callback
            return this
        }

        fun setNegativeButton(
            text: String,
            callback: DialogInterface.OnClickListener
        ): Builder {
            p.cancelText = text
            p.cancelCallback = callback
            return this
        }

        fun create(): PopAlert {
            val alert = PopAlert(p.mContext, R.style.Theme_Light_Pure_Dialog)
            // Rounds density to the nearest whole number: density 2.75 gives 3.25, truncated to 3,
            // so the side padding becomes 120 pixels.
            val scale = (p.mContext.resources.displayMetrics.density + 0.5f).toInt()
            val padding = scale * 40
            alert.window?.let {
                it.decorView.setPadding(padding, 0, padding, 0)
                it.attributes = it.attributes.apply {
                    this.width = ViewGroup.LayoutParams.MATCH_PARENT
                    this.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            val body = LayoutInflater.from(p.mContext).inflate(R.layout.pop_alert, null)
            this.p.tMessage = body.findViewById(R.id.message)
            this.p.tCancel = body.findViewById(R.id.cancel)
            this.p.tConfirm = body.findViewById(R.id.confirm)
            this.p.tTitle = body.findViewById(R.id.title)


            p.tMessage.text = p.mMessage
            // Title and message are each hidden when their text is null or empty.
            p.tMessage.visibility =
                if (p.tMessage.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            p.tTitle.text = p.mTitle
            p.tTitle.visibility = if (p.tTitle.text.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Colors and backgrounds are chosen once, at creation, from AppTheme.appThemeLight; a
            // later theme change does not restyle an existing dialog.
            body.setBackgroundResource(
                if (AppTheme.appThemeLight) R.drawable.z_ffffff_10 else R.drawable.z_151515_10
            )
            p.tTitle.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            p.tMessage.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            p.tCancel.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            p.tConfirm.setTextColor(if (AppTheme.appThemeLight) "#101418".getColorInt() else "#E9E9E9".getColorInt())
            p.tCancel.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.s_ffffff_10_left_bottom else R.drawable.s_151515_10_left_bottom)
            p.tConfirm.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.s_ffffff_10_right_bottom else R.drawable.s_151515_10_right_bottom)


            // The cancel button appears only when a negative callback was set. Otherwise confirm
            // stands alone and switches to the _bottom background instead of the right_bottom one.
            if (p.cancelCallback != null) {
                p.tCancel.text = p.cancelText
                p.tCancel.setOnClickListener {
                    // Dismisses before calling back, and passes which as 0.
                    alert.dismiss()
                    this@Builder.p.cancelCallback?.onClick(alert, 0)
                }
                p.tCancel.visibility = View.VISIBLE
            } else {
                p.tConfirm.setBackgroundResource(if (AppTheme.appThemeLight) R.drawable.s_ffffff_10_bottom else R.drawable.s_151515_10_bottom)
                p.tCancel.visibility = View.GONE
            }

            if (p.confirmCallback != null) {
                p.tConfirm.text = p.confirmText
                p.tConfirm.setOnClickListener {
                    // Passes which as 1; dismissal happens first unless keepAfterMenuClicked is
                    // set.
                    if (!this@Builder.p.keepAfterMenuClicked) alert.dismiss()
                    this@Builder.p.confirmCallback?.onClick(alert, 1)
                }
            } else {
                // Without a positive callback, the confirm button keeps its layout text and only
                // closes the dialog, ignoring keepAfterMenuClicked.
                p.tConfirm.setOnClickListener {
                    alert.dismiss()
                }
            }
            // Must be set before show(), whose countdown reads params.
            alert.params = p
            alert.setContentView(body)
            // canCancel governs both touches outside the dialog and the back key.
            alert.setCanceledOnTouchOutside(p.canCancel)
            alert.setCancelable(p.canCancel)

            return alert
        }

        /**
         * Each call builds a fresh dialog from the same Params.
         */
        fun show() {
            this.create().show()
        }

    }
}
