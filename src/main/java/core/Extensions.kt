/*
 * Collects process-wide helpers used across the app. These cover a registry of open activities
 * guarded by one lock, cached window-inset and screen sizes, JSON, time-formatting, file,
 * image-loading and keyboard extensions, and the one-time startup of third-party libraries. Many
 * helpers resolve their Context through appCtx, which prefers the most recently recorded activity
 * and otherwise falls back to App.ins, so the activityRecordRef and activityRemoveRef calls made
 * by activities decide which context those helpers use. One-shot signals travel through LiveData
 * that is set to a value and straight back to null, so observers see each signal once and must
 * ignore null. Background work runs on appScope with Dispatchers.IO and switches to
 * Dispatchers.Main before touching LiveData or invoking callbacks.
 */
package core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.util.LruCache
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner

import melnovio.tenacity.tas.App
import melnovio.tenacity.tas.api
import melnovio.tenacity.tas.initializeSelfInfo
import melnovio.tenacity.tas.requestAppVersion
import melnovio.tenacity.tas.selfId
import melnovio.tenacity.tas.content.stream.supportStreamWindowMode

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bytedance.ads.convert.BDConvert
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.github.iielse.imageviewer.utils.Config
import com.google.gson.Gson
import com.hjq.permissions.XXPermissions
import com.hjq.toast.Toaster
import com.opensource.svgaplayer.SVGAParser
import melnovio.tenacity.tas.R
import com.tencent.bugly.crashreport.CrashReport
import com.zxy.tiny.Tiny

import core.encipher.EncipherUtils

import im.zego.expressample.faceu.demo.view.entity.BeautyParameterModel

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.internal.closeQuietly

/**
 * Returns the same Scope object on every read; the functions and properties below launch their
 * coroutines through it.
 */
val appScope: Scope
    get() = Scope

/**
 * JvmName gives Java callers a distinct method name, because a plain getAppScope would clash with
 * the getter generated for the property; the other JvmName wrappers in this file exist for the
 * same reason.
 */
@JvmName("appScopeOf")
fun getAppScope() = appScope

/**
 * Written only by the process lifecycle observer registered in initializeApp: true after process
 * onStop, false after onStart, and false before either has fired.
 */
var isAppBackground: Boolean = false

/**
 * Null means the inset has not been measured yet. The first value comes from
 * initializeSystemWindowInsets(Context), and every later inset dispatch through
 * View.initializeSystemWindowInsets overwrites it.
 */
internal var windowInsetTop: Int? = null
internal var windowInsetBottom: Int? = null

/**
 * Reads as 0 until one of the two initializers has stored a value.
 */
val systemWindowInsetsTop
    get() = windowInsetTop ?: 0

@JvmName("systemWindowInsetsTopOf")
fun getSystemWindowInsetsTop() = systemWindowInsetsTop

val systemWindowInsetsBottom
    get() = windowInsetBottom ?: 0

@JvmName("systemWindowInsetsBottomOf")
fun getSystemWindowInsetsBottom() = systemWindowInsetsBottom

/**
 * Filled on the first read of screenWidth or screenHeight and kept for the life of the process.
 */
private var screenWidthCache: Int? = null
private var screenHeightCache: Int? = null

/**
 * Receives a non-null pulse on each inset dispatch, followed at once by null; observers should
 * react only to the non-null value.
 */
val systemWindowInsetsUpdated = MutableLiveData<Any?>()

@JvmName("systemWindowInsetsUpdatedOf")
fun getSystemWindowInsetsUpdated() = systemWindowInsetsUpdated

val gson by lazy { Gson() }

val circleCrop by lazy { CircleCrop() }

@JvmName("circleCropOf")
fun getCircleCrop() = circleCrop

/**
 * Holds up to 80 parsed color strings. Only successful parses are stored, so an unparseable string
 * is parsed again on every lookup.
 */
private val colors = LruCache<String, Int>(80)

private var hasInitializedBytedanceAppLog = false

/**
 * Kept in recording order, so the last element is treated as the top activity by appCtx and
 * topActStartActivity. Record, remove and finish-all touch it only while holding activityRecorder.
 */
val activityList = mutableListOf<FragmentActivity>()

@JvmName("activityListOf")
fun getActivityList() = activityList
val activityRecorder = Any()

/**
 * Ignores an activity that is already listed, so each activity appears at most once.
 */
fun activityRecordRef(activity: FragmentActivity) {
    synchronized(activityRecorder) {
        if (!activityList.contains(activity)) {
            activityList.add(activity)
        }
    }
}

fun activityRemoveRef(activity: FragmentActivity) {
    synchronized(activityRecorder) {
        activityList.remove(activity)
    }
}

/**
 * Each entry is removed through the iterator before it is finished, so the list is empty
 * afterwards even for activities that were already finishing. Removing through the iterator avoids
 * a ConcurrentModificationException during the loop.
 */
fun activityFinishAll() {
    synchronized(activityRecorder) {
        val iterator = activityList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            iterator.remove()
            if (!item.isFinishing) {
                item.finish()
            }
        }
    }
}

/**
 * Matches on simple class name, so an activity class with the same simple name in another package
 * is finished too. Activities that are already finishing are skipped, and matched entries stay in
 * the list until activityRemoveRef runs.
 */
fun activityFinish(activityClazz: Class<*>) {
    activityList.forEach {
        if (!it.isFinishing && it.javaClass.simpleName == activityClazz.simpleName) {
            it.finish()
        }
    }
}

/**
 * Does nothing when no activity is recorded.
 */
fun topActStartActivity(intent: Intent) {
    activityList.lastOrNull()?.startActivity(intent)
}

val event = MutableLiveData<String>()

/**
 * Uses the application context of the last recorded activity; with none recorded it uses App.ins,
 * and the !! throws if that is null as well.
 */
val appCtx get(): Context = activityList.lastOrNull()?.applicationContext ?: App.ins!!

@JvmName("appCtxOf")
fun getAppCtx() = appCtx

/**
 * Computed once, on first read. On API 28+ the long version code is truncated to Int; older
 * releases read the deprecated int field.
 */
@Suppress("DEPRECATION")
val appVersionCode: Int by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).longVersionCode.toInt()
    } else {
        appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionCode
    }
}

/**
 * Yields an empty string when the package reports no version name.
 */
val appVersionName: String by lazy {
    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName ?: ""
}

/**
 * saveBitmapToGallery sets this to true while it works and back to false when it ends.
 */
val loadingSaveBitmap = MutableLiveData<Boolean>()

fun initializeSystemWindowInsets(context: Context) {
    // Only the first call reads the status bar dimension. Later calls are no-ops, even after the
    // insets listener has updated windowInsetTop.
    if (windowInsetTop == null) {
        // getIdentifier returns 0 when the platform dimension is absent, which leads to the 0
        // fallback below.
        val resId = context.applicationContext.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        windowInsetTop = if (resId > 0) {
            context.applicationContext.resources.getDimensionPixelSize(resId)
        } else 0
        // Gives the image viewer's transition offset the same top inset, so viewer transitions
        // line up below the status bar.
        Config.TRANSITION_OFFSET_Y = systemWindowInsetsTop
    }
}

@Suppress("DEPRECATION")
fun View.initializeSystemWindowInsets() {
    // Lets this view receive system window insets. The listener below records top and bottom on
    // every dispatch and returns the insets it received.
    fitsSystemWindows = true
    setOnApplyWindowInsetsListener { _, windowInsets ->
        windowInsetTop = windowInsets.systemWindowInsetTop
        windowInsetBottom = windowInsets.systemWindowInsetBottom
        printInfo {
            "WindowInsets.Top->$windowInsetTop, WindowInsets.Bottom->$windowInsetBottom"
        }
        // Setting a fresh Any() guarantees a change on every dispatch, and resetting to null keeps
        // a late observer from replaying a stale pulse. setValue requires the main thread, where
        // inset dispatch runs.
        systemWindowInsetsUpdated.value = Any()
        systemWindowInsetsUpdated.value = null
        windowInsets
    }
    // Asks for a new inset dispatch so the listener fires even if insets were already applied
    // before it was installed.
    requestApplyInsets()
}

/**
 * The message lambda is evaluated only when isDebug is true, so building the string costs nothing
 * in other builds. Each line is prefixed with the thread name and id.
 */
fun printInfo(message: () -> String) {
    if (isDebug) {
        println("[${Thread.currentThread().name}-${Thread.currentThread().id}]${message()}")
    }
}

/**
 * Null or empty text is dropped. The toast is posted to the main thread, so callers may be on any
 * thread.
 */
fun tip(value: String?) {
    if (!value.isNullOrEmpty()) {
        appScope.launch(Dispatchers.Main) {
            Toaster.show(value)
        }
    }
}

@JvmName("tipOf")
fun String.tip() = tip(this)

// Plain persistence in the "app" shared preferences
fun writeToDisk(key: String, value: String) {
    // apply() writes in the background, but readByDisk in the same process sees the new value
    // immediately through the preferences' in-memory copy.
    val sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE)
    with(sp.edit()) {
        putString(key, value)
        apply()
    }
}

/**
 * Returns null when the key was never written.
 */
fun readByDisk(key: String): String? {
    val sp = appCtx.getSharedPreferences("app", Context.MODE_PRIVATE)
    return sp.getString(key, null)
}

fun Any.getJsonString(): String {
    return gson.toJson(this)
}

/**
 * Null or empty input gives null without calling Gson. Any Throwable while parsing, such as
 * malformed JSON or a type mismatch, is printed and also gives null.
 */
fun <T> fromJson(json: String?, clazz: Class<T>): T? {
    if (json.isNullOrEmpty()) {
        return null
    }
    return try {
        gson.fromJson(json, clazz)
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}

/**
 * Only null short-circuits here; an empty string is passed on to Gson, and only Exceptions are
 * caught.
 */
fun <T> fromJson(json: String?, typeOfT: Type): T? {
    if (json == null) {
        return null
    }
    return try {
        gson.fromJson<T>(json, typeOfT)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Returns false when the input method service cannot be obtained; otherwise returns whatever
 * showSoftInput reports for an implicit request.
 */
fun Activity.openKeyboard(view: EditText): Boolean {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager).let {
        return it?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) ?: false
    }
}

/**
 * Hides the keyboard only when some view in the activity holds focus and has a window token;
 * otherwise returns false without calling the manager.
 */
fun Activity.closeKeyboard(): Boolean {
    val imm = applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (currentFocus?.windowToken != null) {
        return imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }
    return false
}

/**
 * Returns false when the view is null or the fragment has no host activity, for example after it
 * is detached.
 */
fun DialogFragment.openKeyboard(view: EditText?): Boolean {
    val actCtx = activity?.applicationContext
    if (view == null || actCtx == null) {
        return false
    }
    (actCtx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager).let {
        return it?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT) ?: false
    }
}

/**
 * Checks focus inside the dialog's own window, not the host activity's, because a dialog's
 * EditText lives in a separate window.
 */
fun DialogFragment.closeKeyboard(): Boolean {
    val imm = activity?.applicationContext?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        ?: return false
    if (dialog?.window?.currentFocus?.windowToken != null) {
        return imm.hideSoftInputFromWindow(dialog?.window?.currentFocus?.windowToken, 0)
    }
    return false
}

/**
 * Sets or clears a single bit in the window flags, then reassigns the attributes so the window
 * applies the change.
 */
private fun useStatusBarSetWindowFlag(activity: Activity, bit: Int, on: Boolean) {
    val win = activity.window
    val winParams = win.attributes
    if (on) {
        winParams.flags = winParams.flags or bit
    } else {
        winParams.flags = winParams.flags and bit.inv()
    }
    win.attributes = winParams
}

/**
 * For each bar the caller wants translucent, the legacy translucent flag is cleared and the
 * content is laid out behind that bar with layout flags; both bars are also painted transparent.
 * For example, statusBarTranslucent=true with statusBarLight=true yields LAYOUT_FULLSCREEN |
 * LIGHT_STATUS_BAR. The final assignment replaces the whole systemUiVisibility, so any flags set
 * earlier are dropped.
 */
@Suppress("DEPRECATION")
fun Activity.useStatusBar(
    statusBarLight: Boolean,
    navigationBarLight: Boolean,
    statusBarTranslucent: Boolean,
    navigationBarTranslucent: Boolean
) {
    if (statusBarTranslucent) {
        useStatusBarSetWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
    }
    window.statusBarColor = Color.TRANSPARENT

    if (navigationBarTranslucent) {
        useStatusBarSetWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false)
    }
    window.navigationBarColor = Color.TRANSPARENT
    // The navigation bar divider color exists only from API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.navigationBarDividerColor = Color.TRANSPARENT
    }

    var flag = 0
    if (statusBarTranslucent) {
        flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
    if (navigationBarTranslucent) {
        flag = flag or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    if (statusBarLight) {
        flag = flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
    // The light navigation bar flag exists only from API 26; on older releases navigationBarLight
    // has no effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (navigationBarLight) {
            flag = flag or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
    window.decorView.systemUiVisibility = flag
}

/**
 * Null gives an empty string, and origin=true returns the URL unchanged. Otherwise a query asking
 * for webp at quality 90 is appended, plus a thumbnail step only when both sizes are nonzero. For
 * example, width 200 with height 0 gets the conversion part alone.
 */
fun processOssUrl(url: String?, width: Int, height: Int, origin: Boolean): String {
    if (url == null) {
        return ""
    }
    var processedUrl = url
    if (!origin) {
        processedUrl += if (width != 0 && height != 0)
            "?iopcmd=convert&dst=webp&Q=90|iopcmd=thumbnail&type=8&width=$width&height=$height"
        else
            "?iopcmd=convert&dst=webp&Q=90"
    }
    return processedUrl
}

/**
 * Returns 32 uppercase hex characters of the MD5 over the UTF-8 bytes. Each byte is masked to
 * 0..255 and zero-padded, so a byte 0x0A gives "a", then "0a", and finally "0A". Empty input gives
 * an empty string.
 */
fun CharSequence.getMd5(): String {
    if (isEmpty()) {
        return ""
    }
    val sb = StringBuilder("")
    try {
        val digest = MessageDigest.getInstance("MD5").digest(toString().toByteArray())
        for (byte in digest) {
            val hex = Integer.toHexString(0xff and byte.toInt())
            if (hex.length < 2) {
                sb.append("0")
            }
            sb.append(hex)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return sb.toString().uppercase()
}

/**
 * The value and the null reset run in one main-thread block, so each key reaches active observers
 * once. Observers must skip null.
 */
fun postEvent(key: String) {
    appScope.launch(Dispatchers.Main) {
        event.value = key
        event.value = null
    }
}

/**
 * Ties the observer to the view's attach lifecycle: it is active while the view is attached and
 * removed when the view detaches.
 */
fun <T> LiveData<T>.observe(view: View, observer: Observer<T>) {
    this.observe(view.getLifecycleOwner(), observer)
}

@JvmName("lifecycleOwnerOf")
fun getLifecycleOwner(view: View) = view.getLifecycleOwner()

val View.lifecycleOwner: LifecycleOwner
    @JvmName("lifecycleOwnerProperty") get() = getLifecycleOwner()

// Lifecycle owner that follows the view's attach/detach to window
fun View.getLifecycleOwner(): LifecycleOwner {
    return (getTag(R.id.view_lifecycle_registry) as? LifecycleOwner) ?: object : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: LifecycleRegistry
            get() = registry
    }.also { viewLifecycle ->
        setTag(R.id.view_lifecycle_registry, viewLifecycle)
        val registry = viewLifecycle.lifecycle
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Moving to CREATED first delivers ON_CREATE to observers before ON_START and
                // ON_RESUME.
                registry.currentState = Lifecycle.State.CREATED
                registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            }

            override fun onViewDetachedFromWindow(view: View) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                // Reaching DESTROYED makes LiveData drop every observer registered with this
                // owner.
                registry.currentState = Lifecycle.State.DESTROYED
                setTag(R.id.view_lifecycle_registry, null)
                removeOnAttachStateChangeListener(this)
            }
        })
        // A view that is already attached gets no attach callback until it detaches, so its owner
        // starts resumed.
        if (isAttachedToWindow) registry.currentState = Lifecycle.State.RESUMED
    }
}

@JvmName("dpOf")
fun getDp(value: Int) = value.dp

/**
 * Rounds half up. For example, 10 at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28.
 */
val Int.dp: Int get() {
    return (this * appCtx.resources.displayMetrics.density + 0.5f).toInt()
}

@JvmName("setupClickListenerOf")
fun setupClickListener(view: View, action: (View) -> Unit) = view.setupClickListener(action)

// Ignores taps that follow the previous one within 700 ms
fun View.setupClickListener(action: (View) -> Unit) {
    if (!this.isClickable) {
        this.isClickable = true
    }
    if (!this.isFocusable) {
        this.isFocusable = true
    }
    setOnClickListener {
        if (it == null) {
            return@setOnClickListener
        }
        val lastTime = it.getTag(R.id.tap_interval)?.toString()?.toLongOrNull() ?: 0L
        val timeMillis = System.currentTimeMillis()
        if (timeMillis - lastTime < 700) {
            return@setOnClickListener
        }
        it.setTag(R.id.tap_interval, timeMillis)
        action(it)
    }
}

/**
 * Reads the display width in pixels once, then returns the cached value; screenHeight below works
 * the same way.
 */
val screenWidth
    get() = screenWidthCache ?: appCtx.resources.displayMetrics.widthPixels.also {
        screenWidthCache = it
    }

@JvmName("screenWidthOf")
fun getScreenWidth() = screenWidth


val screenHeight
    get() = screenHeightCache ?: appCtx.resources.displayMetrics.heightPixels.also {
        screenHeightCache = it
    }

@JvmName("screenHeightOf")
fun getScreenHeight() = screenHeight

/**
 * The callback runs only when every requested permission is granted; a partial grant or a denial
 * does nothing. When appChannel contains either of the two channel markers, an explanation is
 * given and the permissions are not all granted yet, an explanatory dialog is shown first. Its
 * positive button starts the request, and its negative button closes the dialog without a
 * callback.
 */
fun Context.requirePermissions(permissions: List<String>, explain: String? = null, callback: () -> Unit) {
    val onCallCallback = { _: MutableList<String>, all: Boolean ->
        if (all) {
            callback()
        }
    }
    if ((appChannel.contains("huawei") || appChannel.contains("honor")) && !explain.isNullOrEmpty() &&
        !XXPermissions.isGranted(this, permissions)
    ) {
        AlertDialog.Builder(this)
            .setTitle("\u6388\u6743\u8bf4\u660e")
            .setMessage(explain)
            .setPositiveButton("\u597d\u7684") { _, _ ->
                XXPermissions.with(this).permission(permissions).request(onCallCallback)
            }
            .setNegativeButton("\u4e0d\u540c\u610f") { _, _ ->
            }
            .create()
            .show()
    } else {
        XXPermissions.with(this)
            .permission(permissions)
            .request(onCallCallback)
    }
}

@JvmName("timeStringOf")
fun getTimeString(time: Long?) = time.timeString

/**
 * Formats date and 24-hour time with slashes in the device time zone; null gives an empty string.
 * A new SimpleDateFormat is made per call, so no formatter instance is shared between threads.
 */
val Long?.timeString: String
    get() {
        if (this == null) {
            return ""
        }

        var result = ""
        try {
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this
            result = sdf.format(calendar.time)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }

/**
 * Converts the 1-based month to Calendar's 0-based field, so month=3 becomes MONTH 2, March. The
 * time of day and milliseconds come from the current moment.
 */
fun takeTimeMillis(year: Int, month: Int, day: Int): Long {
    val cal = Calendar.getInstance()
    cal[Calendar.YEAR] = year
    cal[Calendar.MONTH] = month - 1
    cal[Calendar.DATE] = day
    return cal.timeInMillis
}

@JvmName("timeExportStringOf")
fun getTimeExportString(time: Long?) = time.timeExportString

/**
 * Like timeString, but with the date only, separated by dashes.
 */
val Long?.timeExportString: String
    get() {
        if (this == null) {
            return ""
        }

        var result = ""
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = this
            result = sdf.format(calendar.time)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return result
    }

/**
 * Replaces two fixed literal substrings with the in_coin and out_coin string resources; null
 * passes through unchanged.
 */
fun String?.getReplaceCurrencyUnitString(): String? {
    return this?.replace("\u751c\u8c46", R.string.in_coin.resString)?.replace("\u9b45\u529b", R.string.out_coin.resString)
}

val Long?.feedTimeString: String
    get() {
        if (this == null) {
            return ""
        }
        // Anything less than 24 hours old, including a future timestamp, shows only HH:mm.
        return if (System.currentTimeMillis() - this < 24 * 60 * 60 * 1000) {
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().apply {
                timeInMillis = this@feedTimeString
            }.time)
        } else {
            // Elapsed whole days, truncated: 30 hours ago gives day 1, and 6.9 days gives 6. From
            // 7 days on, the full date is shown instead.
            val day = (System.currentTimeMillis() - this) / (24 * 60 * 60 * 1000)
            if (day < 7)
                "\u00b7${day}\u5929"
            else
                SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().apply {
                    timeInMillis = this@feedTimeString
                }.time)
        }
    }

@JvmName("chatTimeShortStringOf")
fun getChatTimeShortString(time: Long?) = time.chatTimeShortString

val Long?.chatTimeShortString: String
    get() {
        if (this == null) {
            return ""
        }
        return SimpleDateFormat("HH:mm", Locale.getDefault()).format(Calendar.getInstance().apply {
            timeInMillis = this@chatTimeShortString
        }.time)
    }

@JvmName("chatTimeStringOf")
fun getChatTimeString(time: Long?) = time.chatTimeString

val Long?.chatTimeString: String
    get() {
        if (this == null) {
            return ""
        }
        return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().apply {
            timeInMillis = this@chatTimeString
        }.time)
    }

@JvmName("birthdayTimeStringOf")
fun getBirthdayTimeString(time: Long?) = time.birthdayTimeString

val Long?.birthdayTimeString: String
    get() {
        if (this == null) {
            return ""
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply {
            timeInMillis = this@birthdayTimeString
        }.time)
    }

@JvmName("conversationTimeStringOf")
fun getConversationTimeString(time: Long?) = time.conversationTimeString

/**
 * Labels a message time for a conversation list. A future timestamp shows the current clock time,
 * not the timestamp's own. The previous-calendar-day check runs first, so a message sent 2 hours
 * ago just after midnight gets the yesterday label rather than HH:mm. Otherwise the order is:
 * under 24 hours gives HH:mm, under 7 days gives weekday and time, the same year gives MM/dd, and
 * anything older gives the full date.
 */
val Long?.conversationTimeString: String
    get() {
        if (this == null) {
            return ""
        }
        val now = System.currentTimeMillis()
        val diff = now - this

        val calendar = Calendar.getInstance()
        if (this > now) {
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
        }
        calendar.timeInMillis = this
        val nowCalendar = Calendar.getInstance()

        // This compares day-of-year only within the same calendar year.
        if (calendar[Calendar.YEAR] == nowCalendar[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == nowCalendar[Calendar.DAY_OF_YEAR] - 1) {
            // yesterday
            return SimpleDateFormat("\u6628\u5929 HH:mm", Locale.getDefault()).format(calendar.time)
        }
        if (diff < 24 * 60 * 60 * 1000) {
            if (calendar[Calendar.YEAR] == nowCalendar[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == nowCalendar[Calendar.DAY_OF_YEAR]
                && calendar[Calendar.HOUR_OF_DAY] != nowCalendar[Calendar.HOUR_OF_DAY]
            ) {
                // today
                return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
            }
            // within 24 hours
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.time)
        }
        // 24*60*60*1000*7 is 604,800,000, which still fits in Int.
        if (diff < 24 * 60 * 60 * 1000 * 7) {
            // within 7 days
            return SimpleDateFormat("E HH:mm", Locale.getDefault()).format(calendar.time)
        }
        if (calendar[Calendar.YEAR] == nowCalendar[Calendar.YEAR]) {
            // same year
            return SimpleDateFormat("MM/dd", Locale.getDefault()).format(calendar.time)
        }
        return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(calendar.time)
    }

@JvmName("connectingTimeStringOf")
fun getConnectingTimeString(time: Long?) = time.connectingTimeString

/**
 * Null counts as 0 and gives "00:00". For example, 3,725,000 ms is 3725 s, which gives "01:02:05",
 * while 65,000 ms gives "01:05". Hours are not capped.
 */
val Long?.connectingTimeString: String
    get() {
        val seconds = (this ?: 0L) / 1000

        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60

        return if (hours > 0) {
            String.format(
                "%02d:%02d:%02d",
                hours,
                minutes,
                remainingSeconds
            )
        } else {
            String.format(
                "%02d:%02d",
                minutes,
                remainingSeconds
            )
        }
    }

/**
 * diff is the elapsed milliseconds since the last activity. Units are truncated: 150,000 ms shows
 * 2 minutes and 90 minutes shows 1 hour. From one day on, a timestamp on the previous calendar day
 * gets the yesterday label, for example 30 hours before 10:00, which is 04:00 yesterday. Anything
 * else under 14 days shows whole days, and anything older gives an empty string.
 */
fun activeTimeString(diff: Long): String {
    val timestamp = System.currentTimeMillis() - diff
    return if (diff < TimeUnit.MINUTES.toMillis(1L)) {
        "[\u521a\u521a\u5728\u7ebf]"
    } else if (diff < TimeUnit.HOURS.toMillis(1L)) {
        "[${TimeUnit.MILLISECONDS.toMinutes(diff)}\u5206\u949f\u524d\u5728\u7ebf]"
    } else if (diff < TimeUnit.DAYS.toMillis(1L)) {
        "[${TimeUnit.MILLISECONDS.toHours(diff)}\u5c0f\u65f6\u524d\u5728\u7ebf]"
    } else {
        val currentCalendar = Calendar.getInstance()
        val timestampCalendar = Calendar.getInstance()
        timestampCalendar.timeInMillis = timestamp
        if (isYesterday(currentCalendar, timestampCalendar)) {
            "[\u6628\u65e5\u5728\u7ebf]"
        } else if (diff < TimeUnit.DAYS.toMillis(14L)) {
            "[${TimeUnit.MILLISECONDS.toDays(diff)}\u5929\u524d\u5728\u7ebf]"
        } else {
            ""
        }
    }
}

/**
 * Shifts currentCalendar, which the caller passes in, back one day with add, which handles year
 * boundaries, then compares year and day-of-year. The caller's Calendar is modified.
 */
private fun isYesterday(currentCalendar: Calendar, timestampCalendar: Calendar): Boolean {
    currentCalendar.add(Calendar.DAY_OF_YEAR, -1)
    return currentCalendar[Calendar.YEAR] == timestampCalendar[Calendar.YEAR] &&
            currentCalendar[Calendar.DAY_OF_YEAR] == timestampCalendar[Calendar.DAY_OF_YEAR]
}

/**
 * Yields 0 (fully transparent) for a string that cannot be parsed.
 */
val String.colorInt: Int
    get() = getColor(this)

@JvmName("colorIntOf")
fun getColorInt(color: String) = color.colorInt

@JvmName("colorIntOfReceiver")
fun String.getColorInt() = colorInt

val Int.resString: String
    get() {
        return appCtx.getString(this)
    }

fun getResString(id: Int, vararg args: Any?): String = appCtx.getString(id, *args)

/**
 * Decodes the file as UTF-8 line by line and joins the lines without separators, so "a\nb" becomes
 * "ab". Returns null when the file is null or missing, or when any read fails.
 */
fun readByFile(file: File?): String? {
    if (file == null || !file.exists()) {
        return null
    }
    var reader: InputStreamReader? = null
    var bufferedReader: BufferedReader? = null
    var inputStream: FileInputStream? = null
    try {
        inputStream = FileInputStream(file)
        reader = InputStreamReader(inputStream, StandardCharsets.UTF_8)
        bufferedReader = BufferedReader(reader)
        val fileContent = StringBuffer()
        var line = bufferedReader.readLine()
        while (null != line) {
            fileContent.append(line)
            line = bufferedReader.readLine()
        }
        return fileContent.toString()
    } catch (e: Throwable) {
        if (isDebug) e.printStackTrace()
    } finally {
        // Closes every layer quietly; closing a stream that its wrapper has already closed has no
        // effect.
        bufferedReader?.closeQuietly()
        reader?.closeQuietly()
        inputStream?.closeQuietly()
    }
    return null
}

/**
 * Overwrites any existing content. On a failure while opening or writing, the file is deleted.
 * Buffered data reaches disk when the writer is closed in finally, which flushes it.
 */
fun writeToFile(file: File, data: String) {
    var writer: BufferedWriter? = null
    var outputStreamWriter: OutputStreamWriter? = null
    var outputStream: FileOutputStream? = null
    try {
        if (!file.exists()) {
            file.createNewFile()
        }

        outputStream = FileOutputStream(file)
        outputStreamWriter = OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
        writer = BufferedWriter(outputStreamWriter)
        writer.append(data)
    } catch (e: Throwable) {
        if (isDebug) e.printStackTrace()
        file.delete()
    } finally {
        writer?.closeQuietly()
        outputStreamWriter?.closeQuietly()
        outputStream?.closeQuietly()
    }
}

/**
 * Cached values are returned directly. Misses go through Color.parseColor, which accepts #RRGGBB,
 * #AARRGGBB and some color names; a failure is logged and returns 0.
 */
private fun getColor(color: String): Int {
    var result = 0
    val colorCache = colors[color]
    if (colorCache == null) {
        try {
            result = Color.parseColor(color)
            colors.put(color, result)
        } catch (e: Exception) {
            printInfo { "Unknown color [$color]" }
            e.printStackTrace()
        }
    } else {
        result = colorCache
    }
    return result
}

/**
 * Returns null unless both inputs are non-empty; otherwise the result comes from
 * EncipherUtils.decryptConfigs.
 */
fun decrypt(aes: String?, rsa: String?): String? {
    if (aes.isNullOrEmpty() || rsa.isNullOrEmpty()) {
        return null
    }
    return EncipherUtils.decryptConfigs(aes, rsa)
}

fun initializeApp(app: Application) {
    // Runs before CrashReport.setUserId and the other steps below that read selfId.
    initializeSelfInfo()

    BeautyParameterModel.init(app)

    // image compression library
    Tiny.getInstance().init(app)

    Toaster.init(app)

    SVGAParser.shareParser().init(app)

    AppTheme.initialize(app)

    // The process lifecycle observer is the only writer of isAppBackground.
    ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            printInfo { "processOnStart <${Thread.currentThread().name}>" }
            isAppBackground = false
        }

        override fun onStop(owner: LifecycleOwner) {
            printInfo { "processOnStop <${Thread.currentThread().name}>" }
            isAppBackground = true
        }
    })

    // bugly
    CrashReport.initCrashReport(app, buglyAppId, isDebug)
    CrashReport.setUserId(selfId.toString())

    requestAppVersion()

    supportStreamWindowMode(app)

    val glide = Glide.get(app)
    // The module is built by hand and its applyOptions and registerComponents hooks are called on
    // the existing Glide instance and its registry.
    ZAppGlideModule().apply {
        applyOptions(app, GlideBuilder())
        registerComponents(app, glide, glide.registry)
    }

}

@Suppress("DEPRECATION")
fun initializeBytedanceAppLog(activity: Activity?) {
    // The Android ID is cached on every call, even when AppLog is already initialized or has no
    // app id. Everything below runs at most once, and only when the app id is non-empty.
    cacheAndroidId = Settings.Secure.getString(appCtx.contentResolver, Settings.Secure.ANDROID_ID)
    // initialize only once
    if (hasInitializedBytedanceAppLog) {
        return
    }

    if (bytedanceAppLogAppId.isEmpty()) {
        return
    }
    println("initializeBytedanceAppLog $bytedanceAppLogAppId $appChannel")

    val config = InitConfig(bytedanceAppLogAppId, appChannel)
    config.setUriConfig(0)
    config.setImeiEnable(false)
    config.setAutoTrackEnabled(false)
    config.setLogEnable(true)
    AppLog.setEncryptAndCompress(true)
    config.setEnablePlay(true)

    // The OAID observer is registered before AppLog.init, and each id it reports is handed to
    // setupOaIdByAppLog.
    AppLog.setOaidObserver { oAIDInfo ->
        println("initializeBytedanceAppLog oaId take ${oAIDInfo.id}")

        setupOaIdByAppLog(oAIDInfo.id)
    }

    // BDConvert receives the AppLog instance before AppLog.init runs; with an activity, the
    // three-argument init is used instead.
    BDConvert.getInstance().init(appCtx, AppLog.getInstance())
    if (activity != null)
        AppLog.init(appCtx, config, activity)
    else
        AppLog.init(appCtx, config)

    AppLog.setUserUniqueID(selfId.toString())
    // The flag is set only after every step has succeeded, so a throw earlier leaves it false and
    // a later call tries again.
    hasInitializedBytedanceAppLog = true
    println("initializeBytedanceAppLog $bytedanceAppLogAppId $appChannel completed [${config.isPlayEnable}]")

}

@Throws(IOException::class)
fun writeBitmapToDisk(bitmap: Bitmap): File {
    val dir = File(appCtx.filesDir, "upload")
    dir.mkdirs()

    val file = File(dir, "auth_${System.currentTimeMillis()}.png")

    FileOutputStream(file).use { fileOutputStream ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
        fileOutputStream.flush()
    }
    return file
}

fun ImageView.asyncLoadOriginal(url: String?) {
    // Loads the URL without the conversion query that processOssUrl adds.
    asyncLoad(url, 0, 0, origin = true)
}

@SuppressLint("CheckResult")
fun ImageView.asyncLoad(
    url: String?,
    width: Int,
    height: Int,
    transformation: Transformation<Bitmap>? = null,
    origin: Boolean = false
) {
    // A null, empty or literal "null" URL shows a transparent image, so a reused view does not
    // keep its previous picture. Glide.with(this) ties the request to the view's host lifecycle,
    // and the transformation is applied only when one is given.
    if (!url.isNullOrEmpty() && url != "null") {
        val path = processOssUrl(url, width, height, origin)
        printInfo { "ImageView asyncLoad $path" }
        Glide.with(this)
            .load(path)
            .apply(RequestOptions().let { req ->
                transformation?.let { transform ->
                    req.transform(transform)
                } ?: req
            })
            .into(this)
    } else {
        setImageResource(android.R.color.transparent)
    }
}

@JvmName("drawableOf")
fun getDrawable(resId: Int) = resId.drawable

/**
 * The !! throws when the resource cannot be loaded. Bounds are set to the intrinsic size, which
 * setCompoundDrawables and drawable spans require.
 */
val Int.drawable: Drawable
    get() = ContextCompat.getDrawable(
        appCtx, this
    )!!.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

/**
 * SRC_IN keeps each pixel's alpha but replaces its color with the given one. Bounds are scaled and
 * truncated, so a 24 px icon at scale 1.5 becomes 36 px.
 */
fun getTintedDrawable(resId: Int, color: Int, scale: Float = 1f): Drawable {
    val drawable = ContextCompat.getDrawable(appCtx, resId)!!
    drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    drawable.setBounds(0, 0, (drawable.intrinsicWidth * scale).toInt(), (drawable.intrinsicHeight * scale).toInt())
    return drawable
}

/**
 * From API 24 a content URI is built through FileProvider with a fixed authority, which must match
 * the provider declared in the manifest and cover the file's directory, or FileProvider throws
 * IllegalArgumentException. Older releases use a file URI.
 */
fun File.parseToUri(): Uri {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            appCtx,
            "com.midelix.xxc.fileprovider",
            this
        )
    } else {
        Uri.fromFile(this)
    }
}

/**
 * The cache name is the text after the last slash, so ".../a/b.png" is stored as "b.png"; a URL
 * with no slash uses its hashCode instead. Different URLs that share a final segment share one
 * cache file. A cache hit calls back immediately on the caller's thread, while a download calls
 * back later on the main thread.
 */
fun requireDownloadFile(url: String, callback: (File) -> Unit) {
    val nameIndex = url.lastIndexOf("/")
    val dir = File(appCtx.filesDir, "remote").apply {
        mkdirs()
    }
    val name = if (nameIndex < 0) url.hashCode().toString() else url.substring(nameIndex + 1)
    val cacheFile = File(dir, name)
    if (cacheFile.exists()) {
        printInfo { "requireDownloadFile by useLocalCache $url $cacheFile" }

        callback(cacheFile)
    } else {
        printInfo { "requireDownloadFile startDownload $url" }

        appScope.launch(Dispatchers.IO) {
            // download into a temporary file, then rename it to the cache file
            var fos: FileOutputStream? = null
            var inputStream: InputStream? = null
            var tmpFile: File? = null
            try {
                val body = api.download(url)
                inputStream = body.byteStream()
                // Writing to a ".download" name first means an interrupted transfer never occupies
                // the cache name, which the exists() check above would treat as complete.
                tmpFile = File(dir, "$name.download")
                fos = FileOutputStream(tmpFile)
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                val buf = ByteArray(8192)
                var len = inputStream.read(buf)
                while (len != -1) {
                    fos.write(buf, 0, len)
                    len = inputStream.read(buf)
                }
                fos.flush()
                fos.close()
                inputStream.close()
                printInfo { "requireDownloadFile finishedDownload $url $cacheFile" }
                // The rename runs only after both streams are closed, so the cache file appears
                // with its full content.
                tmpFile.renameTo(cacheFile)

                withContext(Dispatchers.Main) {
                    callback(cacheFile)
                    printInfo { "requireDownloadFile Output $url $cacheFile" }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                inputStream?.closeQuietly()
                fos?.closeQuietly()
                kotlin.runCatching {
                    tmpFile?.delete()
                }.onFailure {
                    it.printStackTrace()
                }
                withContext(Dispatchers.Main) {
                    // On failure the streams are closed and the partial file is deleted, but the
                    // callback still runs on the main thread, receiving a File with a fixed marker
                    // path instead of the cache file.
                    callback(File("requireDownloadFile InvalidFile"))
                }
            }
        }
    }
}

fun saveBitmapToGallery(drawable: Drawable, title: String, description: String) {
    // Raises loadingSaveBitmap on the main thread, converts the drawable, inserts a MediaStore
    // row, and writes a JPEG at quality 100 to that row's stream. Only IOException is caught; in
    // that case the flag is still reset below.
    appScope.launch(Dispatchers.IO) {
        try {
            printInfo { "saveBitmapToGallery $title ..." }

            withContext(Dispatchers.Main) {
                loadingSaveBitmap.value = true
            }

            val img = drawableToBitmap(drawable)

            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, title)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title)
            values.put(MediaStore.Images.Media.DESCRIPTION, description)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, following the
            // MediaStore column conventions.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())

            appCtx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                appCtx.contentResolver.openOutputStream(uri)?.apply {
                    img?.compress(Bitmap.CompressFormat.JPEG, 100, this)
                    flush()
                    close()
                    // tip posts its toast to the main thread itself, so it can be called here on
                    // the IO thread.
                    tip("\u56fe\u7247\u5df2\u5b58\u50a8\u81f3\u7cfb\u7edf\u76f8\u518c")
                    printInfo { "saveBitmapToGallery $title saved." }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) {
            loadingSaveBitmap.value = false
        }
    }
}

/**
 * A BitmapDrawable returns its own bitmap object. Any other drawable is drawn into a new ARGB_8888
 * bitmap, and its bounds are left at the bitmap size afterwards. A ColorDrawable, for example,
 * reports -1 for both sizes, so it is drawn into a 1x1 bitmap.
 */
private fun drawableToBitmap(drawable: Drawable): Bitmap? {
    if (drawable is BitmapDrawable) {
        return drawable.bitmap
    }
    // a non-positive intrinsic size falls back to a single pixel
    val width = if (drawable.intrinsicWidth <= 0) 1 else drawable.intrinsicWidth
    val height = if (drawable.intrinsicHeight <= 0) 1 else drawable.intrinsicHeight
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}
