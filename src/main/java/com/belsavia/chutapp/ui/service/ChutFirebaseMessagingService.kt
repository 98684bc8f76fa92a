/*
 * Turns each incoming FCM data message into one high-priority notification. onMessageReceived
 * reads title, body, image_url and target_url from the data payload. It picks the activity to open
 * from target_url plus the app state kept by ChutLifecycleListener and ActivityLifecycleListener,
 * and records read flags in chutSharedPrefs. It then wraps that intent in a PendingIntent and
 * loads the image synchronously as the large icon. Finally it posts the notification, creating the
 * channel first on API 26 and up.
 */
package com.belsavia.chutapp.ui.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import com.belsavia.chutapp.R
import com.belsavia.chutapp.enums.MyChutTabs
import com.belsavia.chutapp.misc.ActivityLifecycleListener
import com.belsavia.chutapp.misc.ChutLifecycleListener
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.ui.activities.MychutActivity
import com.belsavia.chutapp.ui.activities.SplashActivity
import com.belsavia.chutapp.ui.activities.TopicsActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso

class ChutFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Every message is posted under this one ID, so a new notification replaces the previous
         * one instead of stacking.
         */
        const val NOTIFY_ID = 123456
        const val CHANNEL_ID = "channel01"
        const val CHANNEL_NAME = "general"
        const val CHANNEL_DESCRIPTION = "chutFCM"
        const val REQUEST_CODE = 1
        const val IS_DESTINATION_MYCHUT = "arewegoingtochuttoday"
    }

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // getValue throws NoSuchElementException if a key is missing, so the payload must carry
        // all four keys.
        val title = remoteMessage.data.getValue("title")
        val body = remoteMessage.data.getValue("body")
        val imageUrl = remoteMessage.data.getValue("image_url")
        val targetUrl = remoteMessage.data.getValue("target_url")

        var intent = Intent(applicationContext, SplashActivity::class.java)
        var isNoticeSeen = applicationContext.chutSharedPrefs().getBoolean("notice_seen", false)

        // When activities are alive, a "carte" target opens the SALON tab of MychutActivity.
        // Otherwise the recorded current screen decides: "mainorup" gets an empty Intent, and
        // "topics" gets one too unless notice_seen is set.
        if (ChutLifecycleListener.isAppAlive) {//Activities are alive
            when{
                "carte"==targetUrl -> {
                    intent = Intent(applicationContext, MychutActivity::class.java).putExtra("position",MyChutTabs.SALON.position)
                }
                ActivityLifecycleListener.currentActivity=="mainorup" ->{
                    intent= Intent()
                }
                ActivityLifecycleListener.currentActivity=="topics" ->{
                    intent = if (isNoticeSeen){
                        Intent(applicationContext, TopicsActivity::class.java).putExtra("EXTRA_ROOT", true)
                    }else{
                        Intent()
                    }
                }
                else ->{
                    intent=Intent(applicationContext, TopicsActivity::class.java)
                }
            }
        } else { //Activities are dead
            // With no recorded screen the app restarts from SplashActivity, and the extra tells it
            // whether to go on to MychutActivity. For example, target_url "carte" gives Splash
            // with the flag true, and anything else gives false.
            if (ActivityLifecycleListener.currentActivity.isNullOrEmpty()){
                intent = if ("carte"==targetUrl){
                    Intent(applicationContext,SplashActivity::class.java).putExtra(IS_DESTINATION_MYCHUT,true)
                }else{
                    Intent(applicationContext,SplashActivity::class.java).putExtra(IS_DESTINATION_MYCHUT,false)
                }
            }else{
                // A screen is still recorded, so the notification opens the target activity
                // directly, adding EXTRA_ROOT only when that screen was "topics".
                intent = if ("carte"==targetUrl) {
                    Intent(applicationContext, MychutActivity::class.java).putExtra("position",MyChutTabs.SALON.position)
                }else{
                    when(ActivityLifecycleListener.currentActivity){
                        "topics" ->{
                            Intent(applicationContext, TopicsActivity::class.java).putExtra("EXTRA_ROOT", true)
                        }
                        else -> Intent(applicationContext, TopicsActivity::class.java)
                    }
                }
            }
        }
        // commit writes synchronously, so these flags are stored before the notification is
        // posted.
        applicationContext.chutSharedPrefs().edit().putBoolean("firstLogin", false).commit()
        // The infix or evaluates both sides. A blank or "manual" target, in any letter case, marks
        // a message to read and stamps the receive time.
        if (targetUrl.isNullOrBlank() or targetUrl.equals("manual", true)) {
            applicationContext.chutSharedPrefs().edit().putBoolean("pleaseReadMsg", true).commit()
            applicationContext.chutSharedPrefs().edit().putLong("systemTime", System.currentTimeMillis()).commit()
        }

        // PendingIntents match on the intent's target and the request code, not on extras, so
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the same activity.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            applicationContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Picasso's get() blocks until the image loads. Any failure is caught, so the notification
        // still posts, just without a large icon.
        var bitmap: Bitmap? = null
        try {
            bitmap = Picasso.get().load(imageUrl).get()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//api=>26
            val notificationchannel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = CHANNEL_DESCRIPTION
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            }
            // Creating a channel whose ID already exists does not add a second one, so this can
            // run on every message.
            notificationManager.createNotificationChannel(notificationchannel)

            notificationBuilder =
                NotificationCompat.Builder(applicationContext, notificationchannel.id)
                    .setSmallIcon(R.drawable.push_icon)
                    .setColor(getColor(R.color.colorPrimary))
                    .setAutoCancel(true)
                    .setContentTitle(HtmlCompat.fromHtml("<b>$title</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pendingIntent)

            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap)
            }
        } else { //less than api => 26
            // Before API 26 there are no channels, so sound, vibration and priority are set on the
            // builder itself and the channel ID is ignored.
            notificationBuilder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(HtmlCompat.fromHtml("<b>$title</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)

                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400))
                .setSmallIcon(R.drawable.push_icon)
                .setColor(getColor(R.color.colorPrimary))
                .setContentIntent(pendingIntent)

            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap)
            }
        }
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }
}
