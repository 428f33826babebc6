/*
 * Runs as a foreground service that follows an active cook and raises alarms from probe readings.
 * Once onCreate registers for "connector" broadcasts, each "temperature-updated" message runs
 * checkAlarms. For each sensor, checkAlarms refreshes the progress notification, then checks
 * ambient, time and temperature alarms, and finally completion. Every event goes out as a "cp"
 * broadcast and, while the app is in the background, also as a local notification. Cook state
 * comes from the shared Cooker and Device values, while this instance keeps its own
 * de-duplication: cooldown flags, a list of fired alarm keys and one finished flag per sensor.
 */
package services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import application.MyLifecycleHandler

import dk.rallara.MainActivity
import dk.rallara.R

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import models.AlarmTypes
import models.Device
import models.Sensors

import utilities.Configuration
import utilities.Connector
import utilities.Cooker
import utilities.LocalNotificationsHelper
import utilities.Utilities

class CookingService : Service() {

    /**
     * Both finished flags are set by checkIsAlreadyFired the first time their sensor reaches its
     * target, so the finished event goes out once for each sensor while this service instance
     * lives.
     */
    var finishedOnSensor1: Boolean = false
    var finishedOnSensor2: Boolean = false

    /**
     * These cooldown flags are shared by both sensors. While one is true, that ambient alarm stays
     * quiet for either sensor until its delayed reset runs on the main looper: 5 minutes for low
     * and high, 10 seconds for the warning.
     */
    private var lowAlarmTriggered: Boolean = false
    private var warningAlarmTriggered: Boolean = false
    private var highAlarmTriggered: Boolean = false

    /**
     * Both are taken from singletons in onCreate, and as lateinit they must not be read before it
     * runs.
     */
    lateinit var  connector : Connector
    lateinit var cooker : Cooker

    lateinit var mNotificationManager: NotificationManager

    /**
     * Raised before each PendingIntent is built, so every notification gets its own request code.
     */
    private var pendingIntentUniqueId = 0

    /**
     * Holds the keys of time and temperature alarms already reported. An alarm whose key is in
     * this list is not reported again for the life of this service.
     */
    private val alarmsFired : ArrayList<String> = arrayListOf()

    /**
     * Asks for cloud refreshes while this service follows a cloud cook; cancelled in onDestroy.
     */
    private var cloudTimer: Timer? = null

    override fun onCreate() {
        super.onCreate()

        connector = Connector.getInstance()
        cooker = Cooker.getInstance()

        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Needs the cooker fetched just above, and puts the service in the foreground before any
        // alarm work starts.
        setUpAsForeground()

        if (cooker.isFromCloud) {

            cloudTimer = Timer()
            // Starts with no delay and then repeats every 1000 ms on the Timer's own thread rather
            // than the main thread.
            cloudTimer!!.scheduleAtFixedRate(object: TimerTask() {

                override fun run() {

                    LocalBroadcastManager.getInstance(this@CookingService)
                        .sendBroadcast(
                            Intent("cp")
                                .putExtra("key", "updatefromcloud")
                    )

                }
            }, 0, 1000)

        }

        // Only broadcasts with the "connector" action reach mMessageReceiver, and its
        // temperature-updated messages drive every check.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mMessageReceiver,
                IntentFilter("connector"))

    }

    /**
     * If the sensor isn't cooking, this cancels its notification and stops. Otherwise it posts the
     * progress notification and broadcasts the remaining time and percentage. The percentage is
     * elapsed seconds times 100 divided by the cooker's remaining time: 90 s elapsed against a
     * value of 180 gives 9000 / 180 = 50. When the remaining time is 0 or less, the percentage
     * stays 0.
     */
    private fun updateRemainingTime(mSensor : Sensors) {

        if (!cooker.isCookingOnSensor(mSensor)) {

            mNotificationManager.cancel(getNotificationId(mSensor))

            return

        }

        val desiredTemperature = cooker.getTemperatureForSensor(mSensor)

        val remainingTimeForTemperature = cooker.getRemainingTimeForTemperature(desiredTemperature,mSensor)

        val startDate = cooker.getStartDateForSensor(mSensor)

        var percentage = 0

        if (remainingTimeForTemperature > 0 ) {

            // Holds elapsed seconds already multiplied by 100, so the division below yields a
            // percentage.
            val seconds: Int = ((((Date().time) - startDate.time) / 1000).toInt() * 100)

            percentage = (seconds.toDouble() / remainingTimeForTemperature).toInt()

        }

        val notification = getNotification(mSensor,percentage,false)

        mNotificationManager.notify(getNotificationId(mSensor), notification)

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("cp")
                .putExtra("key", "remainingtime")
            .putExtra("sensor",mSensor.ordinal)
                .putExtra("remainingtime",remainingTimeForTemperature)
                .putExtra("percentage", percentage)
        )

        // Once time runs out, this probe's core temperature is set to its target. Because
        // checkIsFinished runs later in the same pass, it then sees the target reached.
        if (percentage >= 100) {

            if (mSensor == Sensors.Sensor1) {
                Device.probe1CoreTemperature = cooker.getTemperatureForSensor(Sensors.Sensor1).toFloat()
                connector.delegate.probe1TemperatureUpdated()
            } else {
                Device.probe2CoreTemperature = cooker.getTemperatureForSensor(Sensors.Sensor2).toFloat()
                connector.delegate.probe2TemperatureUpdated()
            }

        }

    }

    /**
     * Called for each temperature update. With no cook running it stops the service and does
     * nothing else. Every per-sensor check returns early for a sensor that isn't cooking, so a
     * single-probe cook leaves the other sensor untouched.
     */
    private fun checkAlarms() {

        if (!cooker.isCooking) {

            stopSelf()

            return

        }

        updateRemainingTime(Sensors.Sensor1)
        updateRemainingTime(Sensors.Sensor2)

        checkAmbientAlarms(Sensors.Sensor1, Device.probe1AmbientTemperature)
        checkAmbientAlarms(Sensors.Sensor2, Device.probe2AmbientTemperature)

        checkTimeAlarms(Sensors.Sensor1)
        checkTimeAlarms(Sensors.Sensor2)

        checkTemperatureAlarms(Sensors.Sensor1, Device.probe1CoreTemperature)
        checkTemperatureAlarms(Sensors.Sensor2, Device.probe2CoreTemperature)

        checkIsFinished(Sensors.Sensor1, Device.probe1CoreTemperature)
        checkIsFinished(Sensors.Sensor2, Device.probe2CoreTemperature)

    }

    /**
     * The low alarm is armed, per sensor in the cooker, only once the ambient reading reaches the
     * configured low warning after conversion to Celsius, and only when that value is above 0. It
     * fires when the reading later drops back below it. Example: with a low warning of 100, a
     * reading of 110 arms it and a later 95 fires it once; no low alarm can fire again for 5
     * minutes.
     */
    private fun checkAmbientAlarms(mSensor: Sensors, mTemperature: Float) {

        if (!cooker.isCookingOnSensor(mSensor)) {
            return
        }

        val warningLow = Utilities.convertToCelsius(applicationContext, Configuration.getWarningLow(applicationContext).toFloat())
        val lowestTemp = warningLow.toFloat()

        if (mTemperature >= lowestTemp && warningLow > 0) {
            cooker.setShouldTriggerLowTempAlarmForSensor(true, mSensor)
        }

        val mShouldTriggerLowTempAlarm = cooker.getShouldTriggerLowTempAlarmForSensor(mSensor)

        if (mTemperature < lowestTemp && mShouldTriggerLowTempAlarm && !lowAlarmTriggered) {

            lowAlarmTriggered = true

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(
                    Intent("cp")
                        .putExtra("key", "low-ambient-alarm")
                        .putExtra("sensor",mSensor.ordinal)
                )

            if (MyLifecycleHandler.isApplicationInBackground()) {
                LocalNotificationsHelper.showAmbientTemperatureLowNotification(mSensor.ordinal)
            }

            Handler(Looper.getMainLooper()).postDelayed({
                lowAlarmTriggered = false
            },300000L)

        }

        // A fixed threshold checked against the same reading as the configured limits. Unlike the
        // other ambient alarms, this broadcast carries no sensor.
        if (mTemperature >= 265.0f && !warningAlarmTriggered) {

            warningAlarmTriggered = true

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(
                    Intent("cp")
                        .putExtra("key", "ambient-close-to-max")
                )

            if (MyLifecycleHandler.isApplicationInBackground()) {
                LocalNotificationsHelper.showAmbientTemperatureCloseToMaxNotification()
            }

            Handler(Looper.getMainLooper()).postDelayed({
                warningAlarmTriggered = false
            },10000L)

        }

        // The high limit is read and converted on every check, so a configuration change applies
        // from the next update.
        if (mTemperature >= Utilities.convertToCelsius(applicationContext, Configuration.getWarningHigh(applicationContext).toFloat()) && !highAlarmTriggered) {

            highAlarmTriggered = true

            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(
                    Intent("cp")
                        .putExtra("key", "high-ambient-alarm")
                        .putExtra("sensor",mSensor.ordinal)
                )

            if (MyLifecycleHandler.isApplicationInBackground()) {
                LocalNotificationsHelper.showAmbientTemperatureHighNotification(mSensor.ordinal)
            }

            Handler(Looper.getMainLooper()).postDelayed({
                highAlarmTriggered = false
            },300000L)

        }

    }

    /**
     * An alarm's Value counts seconds before the end. With a remaining time of 600 and a Value of
     * 120, the alarm fires once 480 s have elapsed since the sensor's start date. A remaining time
     * of exactly 0 skips all time alarms.
     */
    private fun checkTimeAlarms(mSensor : Sensors) {

        if (!cooker.isCookingOnSensor(mSensor)) { return }

        val tempForSensor = cooker.getTemperatureForSensor(mSensor)

        val remainingTimeForTemperature = cooker.getRemainingTimeForTemperature(tempForSensor,mSensor)

        if (remainingTimeForTemperature == 0) { return }

        val alarmsForSensor = Utilities.getAlarmsForSensor(applicationContext , mSensor , AlarmTypes.AlarmTypeTime)

        val seconds = (((Date().time) - cooker.getStartDateForSensor(mSensor).time) / 1000).toInt()

        for (alarm in alarmsForSensor) {

            if (alarm.IsSet) {

                if (seconds >= (remainingTimeForTemperature - alarm.Value)) {

                    // The alarm's key, not its list index, marks it as fired; the broadcast still
                    // sends the index it has in the list just fetched.
                    if (!alarmsFired.contains(alarm.getKey(AlarmTypes.AlarmTypeTime))) {

                        alarmsFired.add(alarm.getKey(AlarmTypes.AlarmTypeTime))

                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(
                                Intent("cp")
                                    .putExtra("key", "alarm")
                                    .putExtra("index",alarmsForSensor.indexOf(alarm))
                                    .putExtra("sensor",mSensor.ordinal)
                                    .putExtra("type",AlarmTypes.AlarmTypeTime.ordinal)
                            )

                        if (MyLifecycleHandler.isApplicationInBackground()) {

                            LocalNotificationsHelper.showNotification(
                                getString(R.string.alert) + " - " +alarm.getTitle(applicationContext, AlarmTypes.AlarmTypeTime),
                                alarm.Title + ". "+ alarm.Description,
                                666+alarmsForSensor.indexOf(alarm) + mSensor.ordinal
                            )

                        }

                    }


                }

            }

        }

    }

    /**
     * Fires only on an exact match, and the reading is truncated to Int first. With a target of
     * 60, a reading of 55.7 gives 60 - 55 = 5, which fires an alarm whose Value is 5. A jump from
     * 56 straight to 54 never produces 5, so that alarm is not fired.
     */
    private fun checkTemperatureAlarms(mSensor : Sensors, mTemperature: Float) {

        if (!cooker.isCookingOnSensor(mSensor)) { return }

        val desiredTemp = cooker.getTemperatureForSensor(mSensor)

        val alarmsForSensor = Utilities.getAlarmsForSensor(applicationContext, mSensor, AlarmTypes.AlarmTypeTemperature)

        for (alarm in alarmsForSensor) {

            if (alarm.IsSet) {

                if ((desiredTemp - mTemperature.toInt()) == alarm.Value) {

                    if (!alarmsFired.contains(alarm.getKey(AlarmTypes.AlarmTypeTemperature))) {

                        alarmsFired.add(alarm.getKey(AlarmTypes.AlarmTypeTemperature))

                        LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(
                                Intent("cp")
                                    .putExtra("key", "alarm")
                                    .putExtra("index",alarmsForSensor.indexOf(alarm))
                                    .putExtra("sensor",mSensor.ordinal)
                                    .putExtra("type",AlarmTypes.AlarmTypeTemperature.ordinal)
                            )

                        if (MyLifecycleHandler.isApplicationInBackground()) {
                            LocalNotificationsHelper.showNotification(
                                getString(R.string.alert) + " - " +alarm.getTitle(applicationContext,AlarmTypes.AlarmTypeTemperature),
                                alarm.Title + ". "+ alarm.Description,
                                777+alarmsForSensor.indexOf(alarm) + mSensor.ordinal
                            )
                        }

                    }

                }

            }

        }

    }

    /**
     * Reports completion once the core reading reaches the target. checkIsAlreadyFired lets only
     * the first such pass for each sensor notify and broadcast.
     */
    private fun checkIsFinished(mSensor : Sensors, mTemperature: Float) {

        if (!cooker.isCookingOnSensor(mSensor)) { return }

        val desiredTemp = cooker.getTemperatureForSensor(mSensor)

        if (mTemperature >= desiredTemp) {

            if (!checkIsAlreadyFired(mSensor)) {

                if (MyLifecycleHandler.isApplicationInBackground()) {
                    LocalNotificationsHelper.showNotification(
                        getString(R.string.cooking_finished_on_sensor).replace("%SENSOR%", getString(if (mSensor == Sensors.Sensor1) R.string.sensor_1 else R.string.sensor_2), false),
                        getString(R.string.your_steak_nis_done),
                        999+ mSensor.ordinal
                    )
                }

                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(
                        Intent("cp")
                            .putExtra("key", "finished-cooking")
                            .putExtra("sensor",mSensor.ordinal)
                    )

            }

        }

    }

    /**
     * Works as a test-and-set on the sensor's finished flag: the first call sets the flag and
     * returns false, and later calls return true. Any other sensor value returns false without
     * touching state.
     */
    private fun checkIsAlreadyFired(mSensor : Sensors) : Boolean {

        if (mSensor == Sensors.Sensor1) {

            if (!finishedOnSensor1) {
                finishedOnSensor1 = true
                return false
            }

            return true

        } else if (mSensor == Sensors.Sensor2) {

            if (!finishedOnSensor2) {
                finishedOnSensor2 = true
                return false
            }

            return true

        }

        return false

    }

    override fun onDestroy() {

        // Refreshes would otherwise go on after the service, resetting a later cook's target on
        // the cooking screen to the cooker's 0.
        cloudTimer?.cancel()

        // After this, no further temperature updates can run checks on this instance.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)

        // Passing true also removes the ongoing notification posted by setUpAsForeground.
        stopForeground(true)

    }

    /**
     * Picks Sensor1 if it is cooking, otherwise Sensor2. The id comes from getNotificationId, so
     * later updateRemainingTime posts for that sensor replace this ongoing notification, and its
     * cancel removes it.
     */
    private fun setUpAsForeground() {

        val sensor = if (cooker.isCookingOnSensor(Sensors.Sensor1)) Sensors.Sensor1 else Sensors.Sensor2

        startForeground(
            getNotificationId(sensor),
            getNotification(sensor,0,true)
        )

    }

    /**
     * Builds a notification whose tap opens MainActivity as single top, with extras service=true
     * and the sensor ordinal. The title joins the sensor label with the core and target
     * temperatures in the configured unit. Progress runs out of 100 and is indeterminate while the
     * percentage is 0; at 100 or more, the done text is added.
     */
    private fun getNotification(mSensor : Sensors , percentage : Int, ongoing : Boolean) : Notification {

        val intent = Intent(applicationContext, MainActivity::class.java )
        intent.putExtra("service",true)
        intent.putExtra("sensor",mSensor.ordinal)
        intent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP)

        pendingIntentUniqueId++

        var flag = PendingIntent.FLAG_CANCEL_CURRENT

        // From Android 12 (S), a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // used there in place of FLAG_CANCEL_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE
        }

        val pendingIntent = PendingIntent.getActivity(applicationContext , pendingIntentUniqueId  , intent , flag)

        val desTemperature = cooker.getTemperatureForSensor(mSensor)
        // The core reading is truncated to Int before formatting, so the title shows whole degrees
        // only.
        val coreTemperature = if (mSensor == Sensors.Sensor1) Device.probe1CoreTemperature.toInt() else  Device.probe2CoreTemperature.toInt()

        val desTempFormatted = Utilities.convertTemeperature(applicationContext, desTemperature.toFloat()).toString() + if (Configuration.getCelsius(applicationContext)) "°C" else "°F"
        val coreTempFormatterd = Utilities.convertTemeperature(applicationContext, coreTemperature.toFloat()).toString() + if (Configuration.getCelsius(applicationContext)) "°C" else "°F"

        val strTitle = getString(R.string.cooking_started_on_sensor).replace("%SENSOR%", getString(if (mSensor == Sensors.Sensor1) R.string.sensor_1 else R.string.sensor_2),false) + " - " + coreTempFormatterd + " / " + desTempFormatted

        val notification: Notification.Builder

        // Notification channels exist only from Android O; older versions use the builder without
        // a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channelId = createNotificationChannel()
            notification = Notification.Builder(applicationContext, channelId)

        } else {

            notification = Notification.Builder(applicationContext)
        }

        notification .setSmallIcon(getNotificationIcon())
            .setTicker(strTitle)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(strTitle)
            .setContentIntent(pendingIntent)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setProgress(100,percentage,percentage == 0)

        if (percentage >= 100) {
            notification.setContentText(getString(R.string.your_steak_nis_done))
        }

        return notification.build()
    }

    /**
     * Registers a high-importance channel whose notifications are fully visible on the lock
     * screen, and returns its id for the builder.
     */
    private fun createNotificationChannel(): String{

        val channelId = "cookingservice004"

        val channel = NotificationChannel(
            channelId,
            "Cooking Service",
            NotificationManager.IMPORTANCE_HIGH)

        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        service.createNotificationChannel(channel)

        return channelId

    }

    private fun getNotificationIcon() : Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return  R.drawable.icon_app_white
        } else  {
            return R.mipmap.ic_launcher
        }
    }

    /**
     * Fixed ids: 54321 for Sensor1 and 12345 for any other sensor. setUpAsForeground and
     * updateRemainingTime depend on getting the same id for a sensor.
     */
    private fun getNotificationId(mSensor : Sensors) : Int {

        return if (mSensor == Sensors.Sensor1) 54321 else 12345

    }

    override fun onBind(intent: Intent): IBinder? { return null }

    /**
     * START_STICKY asks the system to restart the service after it is killed; the possibly null
     * intent is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * Ignores every key except "temperature-updated". LocalBroadcastManager delivers on the main
     * thread, so all checks run there.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.getStringExtra("key")) {

                "temperature-updated" -> {
                   checkAlarms()
                }

                else -> {

                }
            }

        }
    }

}
