/*
 * Builds and posts the notifications a bypass job needs, on two channels: a low-importance ongoing
 * one that BypassService uses to stay in the foreground, and high-importance result ones.
 * ensureChannels must run before anything is posted on those channels; BypassService calls it in
 * onCreate. Each result notification takes a fresh id from a shared counter, so results pile up in
 * the shade rather than replacing one another. Both success and failure do nothing when canNotify
 * is false.
 */
package com.norronex.gaspass

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows a "working" ongoing notification during the job, then a success
 * notification (the app avatar as the large icon, ⚡ as the small status
 * icon, with Copy / Open actions) or a failure notification.
 */
object BypassNotifier {

    /**
     * A fixed id, used by startForeground, so repeated promotions reuse one shade entry instead of
     * adding new ones.
     */
    const val ID_PROGRESS = 1001
    /**
     * Result ids start at 2000, well away from ID_PROGRESS. The atomic counter hands out a unique
     * id even if posts come from different threads.
     */
    private val nextId = AtomicInteger(2000)
    private const val CH_PROGRESS = "bypass_progress"
    private const val CH_DONE = "bypass_done"

    /**
     * Creating a channel that already exists only updates its name and description, so calling
     * this every time the service is created is harmless.
     */
    fun ensureChannels(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return

        val progress = NotificationChannel(
            CH_PROGRESS,
            context.getString(R.string.ch_progress_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = context.getString(R.string.ch_progress_desc)
            setShowBadge(false)
        }

        val done = NotificationChannel(
            CH_DONE,
            context.getString(R.string.ch_done_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.ch_done_desc)
            // A null sound keeps this channel silent, so it does not double up with the sound
            // BypassSound plays after a success; vibration stays on.
            setSound(null, null)
            enableVibration(true)
        }

        mgr.createNotificationChannels(listOf(progress, done))
    }

    fun canNotify(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, only the user's
        // app-level notification toggle is checked.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** The ongoing notification shown for the foreground service while there is work. */
    fun progress(context: Context): Notification {
        return NotificationCompat.Builder(context, CH_PROGRESS)
            .setSmallIcon(R.drawable.ic_bolt)
            .setContentTitle(context.getString(R.string.notif_progress_title))
            .setContentText(context.getString(R.string.notif_progress_text))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openApp(context))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    fun success(context: Context, result: BypassResult) {
        if (!canNotify(context)) return
        val id = nextId.getAndIncrement()

        val titles = context.resources.getStringArray(R.array.notif_success_titles)
        val title = titles.random()
        val bodies = context.resources.getStringArray(R.array.notif_success_bodies)
        val body = bodies.random()

        val copyIntent = Intent(context, CopyReceiver::class.java)
            .putExtra("extra_url", result.url)
        // The request codes id*3+1 and id*3+2 are distinct for every notification and action. With
        // id 2000 they are 6001 and 6002, so FLAG_UPDATE_CURRENT never overwrites another
        // notification's copy URL.
        val copyPi = PendingIntent.getBroadcast(
            context, id * 3 + 1, copyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val openUrl = Intent(Intent.ACTION_VIEW, Uri.parse(result.url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val openPi = PendingIntent.getActivity(
            context, id * 3 + 2, openUrl,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val n = NotificationCompat.Builder(context, CH_DONE)
            .setSmallIcon(R.drawable.ic_bolt)
            .setLargeIcon(avatar(context))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$body\n${result.url}"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .addAction(0, context.getString(R.string.notif_action_copy), copyPi)
            .addAction(0, context.getString(R.string.notif_action_open), openPi)
            .build()

        NotificationManagerCompat.from(context).notify(id, n)
    }

    fun failure(context: Context, message: String) {
        if (!canNotify(context)) return
        val n = NotificationCompat.Builder(context, CH_DONE)
            .setSmallIcon(R.drawable.ic_bolt)
            .setLargeIcon(avatar(context))
            .setContentTitle(context.getString(R.string.notif_fail_title))
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
        NotificationManagerCompat.from(context).notify(nextId.getAndIncrement(), n)
    }

    /**
     * Request code 0 is reused for every notification, which works because this intent carries no
     * extras. CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward instead
     * of stacking a new one.
     */
    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * If decoding fails or throws, the result is null and the notification shows without a large
     * icon. Otherwise the avatar is scaled to 128 by 128 pixels.
     */
    private fun avatar(context: Context): Bitmap? = try {
        val src = BitmapFactory.decodeResource(context.resources, R.drawable.toast_avatar)
        src?.let { Bitmap.createScaledBitmap(it, 128, 128, true) }
    } catch (e: Exception) {
        null
    }
}
