/*
 * Posts Android notifications for call invitations and incoming chat messages, and lets the UI
 * check notification state and open the system settings for it. Both notifiers take ids from the
 * shared counter idx and record them in usingIds, so clearSimpleStreamNotifier can later cancel
 * every notification posted since the last clear. The public message entry point filters the
 * message, then looks up the sender and downloads the avatar on the IO dispatcher before switching
 * to Main to build and post. The notification channels are registered lazily, on the first read of
 * their id properties.
 */
package melnovio.tenacity.tas.content.stream

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import melnovio.tenacity.tas.AtvLauncher
import melnovio.tenacity.tas.AtvLauncherMessage
import melnovio.tenacity.tas.R
import melnovio.tenacity.tas.content.PopAlert
import melnovio.tenacity.tas.content.conversation.takeSimpleUserInfoById
import melnovio.tenacity.tas.model.AppCallMessage
import melnovio.tenacity.tas.model.SimpleUserInfo
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import core.Scope
import core.SignalSDK
import core.getActivityList
import core.getAppCtx
import core.getAppScope
import core.getCircleCrop
import core.getDp
import core.isAppBackground
import core.printInfo
import core.processOssUrl
import io.rong.imlib.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import kotlin.math.max

/**
 * Last notification id handed out. Each post increments it before use, so ids run from 1101 to
 * 3000, and a post made when it is 3000 wraps to 1100.
 */
private var idx: Int = 1100

/**
 * Ids posted since the last clear. After a wrap it can hold the same id twice, which only repeats
 * a cancel.
 */
private val usingIds = mutableListOf<Int>()

/**
 * The lazy value is the channel id. On API 26+ the first read also registers a high-importance
 * channel with the default notification sound and no vibration or lights. Below 26 it only returns
 * the id.
 */
val notificationChannelMessage by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()
        val manager = getAppCtx().getSystemService(NotificationManager::class.java)
        // Only silences lint for the importance argument.
        @SuppressLint("WrongConstant")
        val channel = NotificationChannel("消息服务", "消息服务", NotificationManager.IMPORTANCE_HIGH)
        channel.enableVibration(false)
        channel.enableLights(false)
        // On API 26+ the channel's sound takes precedence over the builder's sound and defaults
        // set later.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
        manager.createNotificationChannel(channel)
    }
    "消息服务"
}

/**
 * Same pattern as the message channel, but with the badge disabled and no setSound call.
 */
val notificationChannelCall by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = getAppCtx().getSystemService(NotificationManager::class.java)
        @SuppressLint("WrongConstant")
        val channel = NotificationChannel("通话服务", "通话服务", NotificationManager.IMPORTANCE_HIGH)
        channel.setShowBadge(false)
        channel.enableVibration(false)
        channel.enableLights(false)
        manager.createNotificationChannel(channel)
    }
    "通话服务"
}

fun displayStreamNotifier() {
    printInfo { "displayStreamNotifier check permission" }
    // Without the permission it returns silently, and no id is consumed or recorded.
    if (ActivityCompat.checkSelfPermission(getAppCtx(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    printInfo { "displayStreamNotifier start" }
    // Reading notificationChannelMessage here registers the channel if this is its first use.
    val builder = NotificationCompat.Builder(getAppCtx(), notificationChannelMessage)
    builder.setSmallIcon(R.mipmap.ic_launcher)
    builder.setContentTitle("有人邀请你进行通话")
    builder.setContentText("点击返回")
    builder.setSubText("")
    builder.setAutoCancel(true)
    builder.setTicker("有人邀请你进行通话")
    builder.priority = NotificationCompat.PRIORITY_MAX
    // Stamps the post time one second ahead of now.
    builder.setWhen(System.currentTimeMillis() + 1000)
    builder.setOngoing(true)
    builder.setDefaults(Notification.DEFAULT_SOUND)
    // 绑定点击事件
    val intent = Intent(getAppCtx(), AtvLauncher::class.java)
    intent.putExtra("notification", "1")
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and refreshes its
    // extras on every post.
    val pendingIntent = PendingIntent.getActivity(getAppCtx(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    builder.setContentIntent(pendingIntent)
    // 显示通知
    val manager = getAppCtx().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Same wrap as described for idx: after 3000 the next id is 1100.
    idx++
    if (idx > 3000) idx = 1100
    usingIds.add(idx)
    manager.notify(idx, builder.build())
}

/**
 * Cancels every tracked id, then forgets them. An empty list skips the system service lookup.
 */
fun clearSimpleStreamNotifier() {
    if (usingIds.isEmpty()) {
        return
    }
    val manager = getAppCtx().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    usingIds.forEach {
        manager.cancel(it)
    }
    usingIds.clear()
}

fun displayMessageNotifier(message: Message) {
    if (ActivityCompat.checkSelfPermission(getAppCtx(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    // 只会在应用在非前台时显示
    if (isAppBackground) {
        // Skips messages whose text summary is empty and AppCallMessage content.
        if (SignalSDK.getSimpleString(message.content).isNotEmpty() && message.content !is AppCallMessage) {
            Scope.launch(getAppScope(), Dispatchers.IO) {
                // A non-numeric sender id becomes null before the lookup.
                val messageUser = takeSimpleUserInfoById(message.senderUserId.toIntOrNull())
                // A missing avatar becomes an empty URL, for which takeBitmapByUrl returns null
                // without loading.
                val largeBitmap = takeBitmapByUrl(messageUser?.profilePicture ?: "")
                // Building and posting happen on the main thread after the blocking work
                // completes.
                withContext(Dispatchers.Main) {
                    displayMessageNotifier(message, messageUser, largeBitmap)
                }
            }
        }
    }
}

/**
 * Builds the message notification from the resolved sender and avatar. It checks the permission
 * again because it runs later than the public entry point.
 */
private fun displayMessageNotifier(message: Message, messageUser: SimpleUserInfo?, largeBitmap: Bitmap?) {
    if (ActivityCompat.checkSelfPermission(getAppCtx(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    val shortTitle = messageUser?.nickName ?: "新消息"
    // Null content falls back to the fixed text.
    val shortContent = message.content?.let { SignalSDK.getSimpleString(it) } ?: "你收到一条加密消息"
    val unread = SignalSDK.totalUnreadCount.value
    // The badge is never below 1: a null unread count gives 1, 0 gives 1, and 7 gives 7.
    val badgeNumber = max(1, unread ?: 0)
    val builder = NotificationCompat.Builder(getAppCtx(), notificationChannelMessage)
    builder.setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏的小图标
    builder.setContentTitle(shortTitle)
    builder.setContentText(shortContent)
    if (largeBitmap != null) {
        builder.setLargeIcon(largeBitmap)
    }
    builder.setSubText("")
    builder.setAutoCancel(true)
    builder.setTicker("你收到一条新消息")
    builder.priority = NotificationCompat.PRIORITY_HIGH
    builder.setWhen(System.currentTimeMillis() + 1000)
    builder.setOngoing(true)
    builder.setDefaults(Notification.DEFAULT_SOUND)
    builder.setNumber(badgeNumber)
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    // 绑定点击事件
    val intent = Intent(getAppCtx(), AtvLauncherMessage::class.java)
    intent.putExtra("notification", "1")
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    // Same request code 0 as the call notification, but with an intent that targets another
    // activity.
    val pendingIntent = PendingIntent.getActivity(getAppCtx(), 0, intent, PendingIntent.FLAG_IMMUTABLE)
    builder.setContentIntent(pendingIntent)
    // 显示通知
    val manager = getAppCtx().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    idx++
    if (idx > 3000) idx = 1100
    usingIds.add(idx)
    val notification = builder.build()
    // Sets the launcher badge count, passing the notification for launchers that read the badge
    // from it.
    ShortcutBadger.applyNotification(getAppCtx(), notification, badgeNumber)
    manager.notify(idx, notification)
}

/**
 * Blocks until Glide finishes, so it must run off the main thread. The IO coroutine satisfies
 * this.
 */
private fun takeBitmapByUrl(url: String): Bitmap? {
    if (url.isEmpty()) return null
    var bitmap: Bitmap? = null
    try {
        bitmap = Glide
            .with(getAppCtx())
            .asBitmap()
            .load(processOssUrl(url, getDp(50), getDp(50), false))
            .apply(RequestOptions().transform(getCircleCrop()))
            .submit()
            .get()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return bitmap
}

/**
 * Reports false only when the message channel exists with importance below HIGH, for example after
 * the user lowers it to default. Below API 26, or with no manager or channel, it reports true.
 * Reading notificationChannelMessage creates the channel first.
 */
fun isNotificationMessageChannelEnabled(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return true
    }
    val manager = getAppCtx().getSystemService(NotificationManager::class.java)
    if (manager != null) {
        val channel = manager.getNotificationChannel(notificationChannelMessage)
        if (channel != null) {
            printInfo { "isNotificationMessageChannelEnabled ${channel.importance} " }
            if (channel.importance < NotificationManager.IMPORTANCE_HIGH) {
                return false
            }
        }
    }
    return true
}

/**
 * On API 33+ it returns areNotificationsEnabled, or false if the service is null. Below 33 it
 * always returns true.
 */
fun hasNotificationPermission(): Boolean {
    val isHasPermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getAppCtx().getSystemService(Context.NOTIFICATION_SERVICE)?.run {
                (this as NotificationManager)
                this.areNotificationsEnabled()
            } ?: false
        } else true
    return isHasPermission
}

/**
 * Shows a confirmation dialog. Confirming opens the given channel's settings on API 26+ or the app
 * details page below that. Cancelling does nothing.
 */
fun openNotificationSettings(context: Context, channelId: String) {
    PopAlert.Builder(context)
        .setTitle("通知权限-消息悬浮通知")
        .setMessage("开启消息服务【悬浮通知权限】后能在应用外收到消息并且展示悬浮通知")
        .setPositiveButton("去开启") { _, _ ->
            val intent: Intent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 针对Android 8.0及以上
                intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, getAppCtx().packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                }
            } else {
                // Android 8.0以下打开应用详情页
                intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${getAppCtx().packageName}")
                }
            }
            // Launches from the most recent activity in getActivityList. If that list is empty,
            // nothing opens.
            getActivityList().lastOrNull()?.startActivity(intent)
        }
        .setNegativeButton("取消") { _, _ -> }
        .show()
}
