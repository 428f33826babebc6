/*
 * Posts alert notifications that open MainActivity when tapped. Each public show method looks up
 * its strings through MyApplication.appContext and passes them to showNotification with either a
 * fixed id or one derived from a sensor. showNotification registers the channel first on O and
 * later, then builds the notification and posts it. A post whose id is already on screen replaces
 * that notification, so paired lost and reestablished alerts that share an id show only the latest
 * state.
 */
package utilities

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import application.MyApplication
import dk.rallara.MainActivity
import dk.rallara.R
import models.Sensors

class LocalNotificationsHelper {

    //Singelton
    companion object {
        /**
         * Returns the id that builders on O and later must use. Creating a channel whose id
         * already exists adds no second channel, so this can run before every notification; the
         * importance set here takes effect only when the channel is first created.
         */
        private fun createNotificationChannel(): String {
            val channelId = "cookingservice000"
            val channelName = "Notifications"
            val importance = NotificationManager.IMPORTANCE_HIGH

            val channel = NotificationChannel(channelId, channelName, importance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            // Register the channel with the system
            val notificationManager = MyApplication.appContext!!
                .getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
            return channelId
        }

        private fun getNotificationIcon(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) R.drawable.icon_app_white else R.mipmap.ic_launcher
        }

        /**
         * A later call with the same id replaces this notification rather than adding another.
         * Throws NullPointerException when MyApplication.appContext is null.
         */
        fun showNotification(title: String, message: String, id: Int) {
            val context = MyApplication.appContext
            val intent = Intent(context, MainActivity::class.java)
            // SINGLE_TOP reuses MainActivity if it is already on top of its task instead of
            // stacking a new copy.
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId: String = createNotificationChannel()
                Notification.Builder(context, channelId)
            } else {
                Notification.Builder(context)
            }
            // Every notification uses request code 0 and the same intent, so all of them share one
            // PendingIntent. From S on, a mutability flag is required, hence FLAG_IMMUTABLE;
            // earlier versions use FLAG_CANCEL_CURRENT, which replaces the previous PendingIntent.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent,
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                    PendingIntent.FLAG_IMMUTABLE
                else
                    PendingIntent.FLAG_CANCEL_CURRENT)

            // BigTextStyle shows the full message when expanded; autoCancel removes the
            // notification once it is tapped.
            builder
                .setSmallIcon(getNotificationIcon())
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(Notification.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)

            val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification: Notification = builder.build()
            notificationManager.notify(id, notification)
        }

        @JvmStatic
        fun showConnectionLostNotification(){
            val context = MyApplication.appContext!!
            // Shares id 113 with showConnectionEstablishedNotification, so only the most recent
            // connection state stays visible.
            showNotification(context.getString(R.string.alert),context.getString(R.string.connection_lost), 113)
        }

        @JvmStatic
        fun showConnectionEstablishedNotification(){
            val context = MyApplication.appContext!!
            showNotification(context.getString(R.string.alert),context.getString(R.string.connection_reestablished), 113)
        }

        /**
         * Each sensor gets its own id: ordinal 1 gives 235.
         */
        fun showAmbientTemperatureLowNotification(sensorOrdinal: Int) {
            val context = MyApplication.appContext!!
            showNotification(
                context.getString(R.string.alert),
                context.getString(R.string.temp_too_low),
                sensorOrdinal + 234
            )
        }

        /**
         * Same scheme with base 432: ordinal 1 gives 433.
         */
        fun showAmbientTemperatureHighNotification(sensorOrdinal: Int) {
            val context = MyApplication.appContext!!
            showNotification(
                context.getString(R.string.alert),
                context.getString(R.string.temp_too_high),
                sensorOrdinal + 432
            )
        }

        fun showAmbientTemperatureCloseToMaxNotification(){
            val context = MyApplication.appContext!!
            showNotification(
                context.getString(R.string.alert),
                context.getString(R.string.temp_close_to_max),
                444
            )
        }

        fun showWifiConnectionToProbeLost(sensor: Sensors){
            val context = MyApplication.appContext!!
            // Any sensor other than Sensor1 gets the probe 2 text. Both probes share id 22, so a
            // loss on one replaces a loss shown for the other.
            val message = if(sensor == Sensors.Sensor1) context.getString(R.string.wifi_connection_to_probe1_lost) else
                context.getString(R.string.wifi_connection_to_probe2_lost)

            showNotification(
                context.getString(R.string.alert),
                message,
                22)
        }

        fun showWifiConnectionToProbeReastablished(sensor: Sensors){
            val context = MyApplication.appContext!!
            // Both probes share id 11, unlike the id 22 used for loss.
            val message = if(sensor == Sensors.Sensor1) context.getString(R.string.wifi_connection_to_probe1_reestablished) else
                context.getString(R.string.wifi_connection_to_probe2_reestablished)

            showNotification(
                context.getString(R.string.alert),
                message,
                11)
        }

        /**
         * Shares id 123 with showHolderConnectionReestablished, so the newer holder state replaces
         * the older one.
         */
        fun showHolderConnectionLost(){
            val context = MyApplication.appContext!!
            showNotification(context.getString(R.string.alert),
                context.getString(R.string.holder_connection_lost),
                123)
        }

        fun showHolderConnectionReestablished(){
            val context = MyApplication.appContext!!
            showNotification(context.getString(R.string.alert),
                context.getString(R.string.holder_connection_reestablished),
                123)
        }
    }
}
