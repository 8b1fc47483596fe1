/*
 * Shows a camera preview once camera and microphone permissions are granted, counts down, then
 * takes one frame from the preview surface as the user's face. The frame is stored in userFace,
 * and userFaceStickyEvent gets a new value before the screen closes. Both finish and onPause (when
 * finishing) go through release, which stops the preview at most once.
 */
package melnovio.tenacity.tas.content

import android.Manifest
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import melnovio.tenacity.tas.R
import core.StreamSDK
import core.SuperActivity
import core.getSystemWindowInsetsTop
import core.requirePermissions
import core.setupClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 人脸采集流程
 */
class AtvTakeFace : SuperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.atv_take_face)

        findViewById<ImageView>(R.id.sysStatusBar).setPadding(0, getSystemWindowInsetsTop(), 0, 0)

        findViewById<View>(R.id.close).setupClickListener {
            finish()
        }

        val textureView = findViewById<TextureView>(R.id.textureView)
        val content = findViewById<TextView>(R.id.content)

        requirePermissions(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), "真人认证功能需要进行人脸采集，需要您授权【相机】【麦克风】才能正常使用。") {
            StreamSDK.startPreview(textureView, false)

            // Ten one-second ticks: times 10 to 4 show the full notice and 3 to 1 show only the
            // countdown, so capture happens about eleven seconds after the preview starts.
            lifecycleScope.launch(Dispatchers.Main) {
                var times = 10
                while (times > 0) {
                    when {
                        times > 3 -> content.text = "你正处于人脸采集流程。\n请务必保证账号头像与你为同一人。\n请露出完整正脸和上半身。\n采集数据仅用于人脸绑定审查。\n采集程序将在${times}秒后执行。"
                        else -> content.text = "采集程序将在${times}秒后执行。"
                    }
                    times--
                    delay(1000)
                }
                content.text = ""
                delay(1000)
                // If the surface has no frame yet, nothing is stored and the screen stays open.
                textureView.bitmap?.let {
                    userFace = it
                    userFaceStickyEvent.value = Any()
                    finish()
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        release()
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            release()
        }
    }

    /**
     * Guards release so stopPreview runs once even when finish and onPause both call it.
     */
    private var released = false
    private fun release() {
        if (released) {
            return
        }
        released = true
        StreamSDK.stopPreview()
    }
}
