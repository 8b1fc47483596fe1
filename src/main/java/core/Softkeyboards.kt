package core

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * Global baseline, shared by every activity and never reset, so it carries over between
 * registrations.
 */
var rootViewVisibleHeight = 0
var rootInitialVisibleHeight = 0
/**
 * Null until a height has been measured or loaded from disk.
 */
private var softKeyboardHeightCache: Int? = null
val keyboardStatus = MutableLiveData<Pair<Boolean, Int>>()
@JvmName("softKeyboardHeightOf")
fun getSoftKeyboardHeight() = softKeyboardHeight
val softKeyboardHeight: Int?
    get() {
        if (softKeyboardHeightCache == null) {
            softKeyboardHeightCache = readByDisk("softKeyboardHeight")?.toIntOrNull()
        }
        return softKeyboardHeightCache
    }

fun saveSoftKeyboardHeight(softKeyboardHeight: Int) {

    softKeyboardHeightCache = softKeyboardHeight
    writeToDisk("softKeyboardHeight", softKeyboardHeight.toString())
}

fun FragmentActivity.registerKeyboardStatusListener() {
    val rootView: View? = window?.decorView
    val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // The window may be missing, in which case no measurement is possible.
        if (rootView == null) return@OnGlobalLayoutListener
        val wRect = Rect()
        rootView.getWindowVisibleDisplayFrame(wRect)
        val visibleHeight = wRect.height()
        // A change of more than 200px is taken as the keyboard opening or closing
        if (rootViewVisibleHeight == 0) {
            rootViewVisibleHeight = visibleHeight
            rootInitialVisibleHeight = visibleHeight
        } else if (rootViewVisibleHeight == visibleHeight) {

        } else if (rootViewVisibleHeight - visibleHeight > 200) {
            // E.g. a baseline of 2000 shrinking to 1200 reports (true, 800).
            val softKeyboardHeight: Int = rootViewVisibleHeight - visibleHeight


            keyboardStatus.value = Pair(true, softKeyboardHeight)
            saveSoftKeyboardHeight(softKeyboardHeight)
            rootViewVisibleHeight = visibleHeight
        } else if (visibleHeight - rootViewVisibleHeight > 200) {

            // E.g. 1200 growing back to 2000 reports (false, 800); the closing height is not
            // saved.
            keyboardStatus.value = Pair(false, visibleHeight - rootViewVisibleHeight)

            rootViewVisibleHeight = visibleHeight
        } else if (rootViewVisibleHeight - visibleHeight > 30) {
            // Smaller shrink while open: measure the keyboard against the initial height
            val softKeyboardHeight: Int = rootInitialVisibleHeight - visibleHeight


            keyboardStatus.value = Pair(true, softKeyboardHeight)
            saveSoftKeyboardHeight(softKeyboardHeight)
            rootViewVisibleHeight = visibleHeight
        }
    }
    rootView?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    // Unregistered on destroy so the decor view stops calling into a finished activity.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    })
}
