/*
 * Builds a full-width dialog anchored to the bottom of the screen with four sliders that edit the
 * shared beauty levels in BeautyZegoParams (whiten, rosy, smooth, sharpen). create() inflates the
 * layout and seeds each slider from the stored value. It then attaches listeners, so each change
 * writes back to BeautyZegoParams and calls StreamSDK.updateEffectsBeautyParam() at once. Because
 * the values live in that shared object, reopening the dialog shows the last chosen levels.
 */
package melnovio.tenacity.tas.content

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.SeekBar
import melnovio.tenacity.tas.R
import core.BeautyZegoParams
import core.StreamSDK

class PopBeautyZegoSimple private constructor(
    context: Context,
    theme: Int
) : Dialog(context, theme) {

    /**
     * The constructor is private, so this is the only way to get the dialog. Each create() or
     * show() call builds a new, separate instance.
     */
    class Builder constructor(private val context: Context) {

        fun create(): PopBeautyZegoSimple {

            val popDialog = PopBeautyZegoSimple(context, R.style.Theme_Light_Pure_NoDim_Dialog)

            // The window is adjusted only when present. Clearing the decor padding and using
            // MATCH_PARENT width lets the content span the screen edge to edge at the bottom.
            val window = popDialog.window
            if (window != null) {

                val decorView = window.decorView
                decorView.setPadding(0, 0, 0, 0)

                val lp = window.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.BOTTOM)
            }

            val view = LayoutInflater.from(context).inflate(R.layout.pop_beauty_zego_simple, null)
            val lightSeekBar= view.findViewById<SeekBar>(R.id.lightSeekBar)
            val rosySeekBar= view.findViewById<SeekBar>(R.id.rosySeekBar)
            val skinSeekBar= view.findViewById<SeekBar>(R.id.skinSeekBar)
            val sharpenSeekBar= view.findViewById<SeekBar>(R.id.sharpenSeekBar)

            // Max is set before progress because SeekBar clamps progress to its range, so a stored
            // 130 would show as 100. Seeding runs before any listener is attached, so it neither
            // writes back nor calls the SDK.
            lightSeekBar.max = 100
            lightSeekBar.progress = BeautyZegoParams.whiten
            rosySeekBar.max = 100
            rosySeekBar.progress = BeautyZegoParams.rosy
            skinSeekBar.max = 100
            skinSeekBar.progress = BeautyZegoParams.smooth
            sharpenSeekBar.max = 100
            sharpenSeekBar.progress = BeautyZegoParams.sharpen

            // Each listener fires on every change, whether from the user or from code, because
            // fromUser is ignored. A drag therefore sends one SDK update per step. The four
            // listeners differ only in the field they write.
            lightSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    BeautyZegoParams.whiten = progress
                    StreamSDK.updateEffectsBeautyParam()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            rosySeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    BeautyZegoParams.rosy = progress
                    StreamSDK.updateEffectsBeautyParam()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            skinSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    BeautyZegoParams.smooth = progress
                    StreamSDK.updateEffectsBeautyParam()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            sharpenSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    BeautyZegoParams.sharpen = progress
                    StreamSDK.updateEffectsBeautyParam()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            popDialog.setContentView(view)

            return popDialog
        }

        /**
         * Builds and shows a fresh dialog in one step.
         */
        fun show() {
            create().show()
        }
    }
}
