/*
 * Keeps a foreground service with an ongoing silent notification alive during a connected call.
 * The companion start launches on the main dispatcher and polls once per second until the app is
 * in the foreground before calling startService. The stop method cancels that pending launch first
 * and then stops the service. onStartCommand posts the notification only when the app is not in
 * the background.
 */
package melnovio.tenacity.tas.content.stream

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import melnovio.tenacity.tas.R

import core.appScope
import core.getResString
import core.isAppBackground
import core.printInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class StreamDaemonService : Service() {
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// When the app is in the background, no notification is built and startForeground is not
		// called.
		if (!isAppBackground) {
			val notification = NotificationCompat.Builder(this, notificationChannelCall)
				.apply {
					setContentTitle("正在提供通话服务")
					setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					setContentText("通话结束时该服务会自动结束")
					// The notification action targets this same service with action "NULL", so
					// tapping it delivers another onStartCommand.
					val mainIntent = Intent(this@StreamDaemonService, StreamDaemonService::class.java).apply {
						action = "NULL"
					}
					addAction(NotificationCompat.Action.Builder(0, getResString(R.string.app_name), PendingIntent.getService(
						this@StreamDaemonService,
						0,
						mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
					)
					).build())
					setSmallIcon(R.mipmap.ic_launcher)
					setSilent(true)
					setOngoing(true)
				}.build()
			startForeground(998, notification)
		}
		// The base Service implementation returns START_STICKY for current target SDKs.
		return super.onStartCommand(intent, flags, startId)
	}
	companion object {
		private var launchTask: Job? = null
		fun start(context: Context) {
			// Cancels a launch that is still waiting, so only the latest start call can reach
			// startService.
			launchTask?.cancel()
			launchTask = appScope.launch(Dispatchers.Main) {
				// 防止从后台启动前台服务
				while (isAppBackground) {
					printInfo { "StreamDaemonService start isAppBackground wait" }
					delay(1000)
				}
				try {
					printInfo { "StreamDaemonService start " }
					context.startService(Intent(context, StreamDaemonService::class.java))
					printInfo { "StreamDaemonService start successful" }
				} catch (e: Throwable) {
				}
			}
		}
		fun stop(context: Context) {
			// Cancels the pending launch before stopping, so a waiting loop cannot start the
			// service after the call has ended.
			launchTask?.cancel()
			context.stopService(Intent(context, StreamDaemonService::class.java))
		}
	}
}
