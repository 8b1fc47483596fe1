/*
 * Shows a camera preview screen for adjusting beauty effects. onCreate pads the status bar view
 * and wires close; unless a stream status already exists, it asks for camera permission before
 * starting the StreamSDK preview and reveals the beauty controls that open PopBeautyFuSimple.
 * finish, onPause while finishing, and onDestroy can each run for one exit, so release checks the
 * released flag and stops the preview only once.
 */
package melnovio.tenacity.tas.content

import android.Manifest
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.stream.StreamController
import core.colorInt
import core.getColorInt
import core.getSystemWindowInsetsTop
import core.requirePermissions
import core.setupClickListener
import core.StreamSDK
import core.SuperActivity

class AtvBeauty : SuperActivity() {
    // 页面是否已经释放
    private var released = false

    /**
     * Each bar colour has an alpha byte of 01, so the bars are almost fully transparent.
     */
    override val statusBarColorDark = "#011B1C1E".getColorInt()
    override val statusBarColorLight = "#01FFFFFF".getColorInt()
    override val navigationBarColorLight = "#01FFFFFF".getColorInt()
    override val navigationBarColorDark = "#01151515".getColorInt()
    override val navigationBarTranslucent = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_beauty)
        // The top padding equals the system status-bar inset, so this view's content starts below
        // the status bar.
        findViewById<ImageView>(R.id.sysStatusBar).setPadding(
            0,
            getSystemWindowInsetsTop(),
            0,
            0
        )
        findViewById<View>(R.id.close).setupClickListener { finish() }

        // When StreamController.currentStatus is set, the preview and beauty controls stay hidden and only
        // close is wired up.
        if (StreamController.currentStatus != null) return

        val texture = findViewById<TextureView>(R.id.textureView)
        // The preview starts only in the callback given to requirePermissions, so it never opens
        // the camera before access is granted.
        requirePermissions(
            listOf(Manifest.permission.CAMERA),
            "美颜功能需要您授权【相机】才能正常使用。",
        ) {
            StreamSDK.startPreview(texture)
        }
        findViewById<View>(R.id.beautyText).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.beautyImage).also {
            it.visibility = View.VISIBLE
            it.setupClickListener {
                PopBeautyFuSimple.Builder(this).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放资源
        release()
    }

    override fun finish() {
        super.finish()
        release()
    }

    override fun onPause() {
        super.onPause()
        // Releasing here stops the preview as soon as the screen starts finishing, without waiting
        // for onDestroy; later release calls return at once.
        if (isFinishing) release()
    }

    // 释放资源
    private fun release() {
        if (released) return
        released = true
        // 停止预览
        StreamSDK.stopPreview()
    }
}
