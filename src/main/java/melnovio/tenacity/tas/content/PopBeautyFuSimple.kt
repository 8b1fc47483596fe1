/*
 * Shows a full-width dialog, anchored to the bottom of the window, that holds a BeautyControlView.
 * Builder.create() inflates the pop_beauty_fu_simple layout, connects the control view to
 * getFuRenderer() as its listener, and calls onResume() on it before the dialog is shown.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import melnovio.tenacity.tas.R
import core.getFuRenderer
import im.zego.expressample.faceu.demo.view.BeautyControlView

class PopBeautyFuSimple private constructor(context: Context, theme: Int) :
    Dialog(context, theme) {

    class Builder(private val context: Context) {

        fun create(): PopBeautyFuSimple {
            val alert = PopBeautyFuSimple(context, R.style.Theme_Light_Pure_NoDim_Dialog)
            alert.window?.let {
                // Zero decor padding together with MATCH_PARENT width lets the panel span the
                // whole window width.
                it.decorView.setPadding(0, 0, 0, 0)
                it.attributes = it.attributes.apply {
                    this.width = ViewGroup.LayoutParams.MATCH_PARENT
                    this.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                it.setGravity(Gravity.BOTTOM)
            }
            val body = LayoutInflater.from(context).inflate(R.layout.pop_beauty_fu_simple, null)
            val beautyControlView = body.findViewById<BeautyControlView>(R.id.beautyControlView)
            beautyControlView.setOnFUControlListener(getFuRenderer())
            beautyControlView.onResume()
            alert.setContentView(body)
            return alert
        }

        /**
         * Each call builds a new dialog with its own control view.
         */
        fun show() {
            this.create().show()
        }

    }

}
