/*
 * Keeps cooking state in step with a cloud backend in both directions. sendToCloud flattens probe
 * readings, targets, estimates and alarms into one map and writes it to the Realtime Database
 * under a node named from the signed-in user's email. startTheCloud listens on that same node and
 * copies every change back into Device, Cooker, the connector's temperature logs and the saved
 * alarms, then broadcasts an update. startTheCloudWifi listens on one probe's Firestore document
 * and decodes raw sensor and status values. Both listeners set lastCloudUpdate, which per-second
 * timers compare against thresholds to raise connection-lost and connection-restored
 * notifications.
 */
package utilities

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

import interfaces.ICloudCallbacks

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import models.Alarm
import models.AlarmTypes
import models.Device
import models.FoodType
import models.Sensors
import models.TempLog
import models.UserPreferences
import models.structs.MISC_CLOUD_t
import models.structs.PROBE_STATUS_t
import models.structs.SYSTEM_STATUS_t

import org.jetbrains.anko.runOnUiThread

/**
 * Created only through instance, and the private constructor keeps it that way. The flags below
 * are shared between the timer threads and the cloud listeners.
 */
class Cloud private constructor() : BaseConnector() {
    /**
     * Tracks whether holder updates are arriving in time. It is flipped only by
     * checkHolderConnected.
     */
    private var holderCloudConnected: Boolean = false
    /**
     * Set while the five-minute cloud check in startTheCloud has shown a lost notification. It
     * keeps that notification from repeating every second.
     */
    private var cloudConnectionLost: Boolean = false
    /**
     * Remembers that a holder loss was reported, so a restored notification appears only after a
     * loss and not on the first connection.
     */
    private var holderConnectionLost: Boolean = false
    /**
     * Overall remaining-time estimates received from the cloud, taken from the integer
     * sensor1estimate and sensor2estimate fields.
     */
    var Probe1CloudEstimate: Float = 0f
    var Probe2CloudEstimate: Float = 0f
    /**
     * Keyed by the alarm value text taken from keys such as tempestimatesensor1fortemp5, which
     * gives key "5". Entries are added or overwritten but never removed.
     */
    var Probe1CloudTempEstimates: HashMap<String, Int> = HashMap()
    var Probe2CloudTempEstimates: HashMap<String, Int> = HashMap()
    // Read on each use: the start screen makes new Cooker and Connector instances after this one
    // may already exist.
    private val mConnector: Connector get() = Connector.getInstance()
    /**
     * Read through getInstance on every access, just like mConnector.
     */
    private val mCooker: Cooker get() = Cooker.getInstance()

    init {
        println("This ($this) is a singleton")
    }

    /**
     * The holder defers construction to first access of instance.
     */
    private object Holder {
        val INSTANCE = Cloud()
    }

    companion object {
        val TimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val instance: Cloud by lazy { Holder.INSTANCE }
        /**
         * This threshold is used by checkHolderConnected and by the Firestore listener, which
         * ignores older documents.
         */
        val CONNECTION_LOST_THRESHOLD_IN_SECONDS = 120
    }

    /**
     * The daemon timer that drives checkHolderConnected. startTheCloudWifi replaces it, cancelling
     * the previous one first.
     */
    var holderTimer: Timer? = null

    /**
     * Time of the last accepted update from either listener. While it is null, both timer checks
     * return early, so nothing is reported until data has arrived once.
     */
    private var lastCloudUpdate: Date? = null

    /**
     * Publishes the local cook to the cloud. Every precondition failure returns silently, and any
     * exception is printed rather than thrown. A missing signed-in user throws at the non-null
     * assertion and ends up in the catch block.
     */
    fun sendToCloud(context: Context) {

        try {

            // The guards run from cheapest to most specific. A cook that is itself mirrored from
            // the cloud is never written back.
            if (!Utilities.isDeviceOnline(context)) return

            if (mCooker.isFromCloud) return

            val preferences = UserPreferences(context)

            if (!preferences.shouldSendToCloud) return

            // Anonymous users and users with no email are skipped, because the email names the
            // database node.
            val user = Firebase.auth.currentUser!!

            if (user.isAnonymous) return

            val userEmail = user.email ?: return

            val userid = user.uid

            val formatter = getFormatter()

            // The targets are read even for sensors that are not cooking, because they are always
            // written and are needed for the per-alarm estimates below.
            val sensor1Target = mCooker.getTemperatureForSensor(Sensors.Sensor1)
            val sensor2Target = mCooker.getTemperatureForSensor(Sensors.Sensor2)

            val sensor1Cooking = mCooker.isCookingOnSensor(Sensors.Sensor1)
            val sensor2Cooking = mCooker.isCookingOnSensor(Sensors.Sensor2)

            // The title and the estimates stay empty or zero for a sensor that is not cooking.
            var title = ""
            var sensor1Estimate = 0
            var sensor2Estimate = 0

            if (sensor1Cooking) {
                title = mCooker.getTitleForSensor(Sensors.Sensor1)
                sensor1Estimate = mCooker.getRemainingTimeForTemperature(sensor1Target, Sensors.Sensor1)
            }

            if (sensor2Cooking) {
                // The titles are joined only when both sensors cook, giving "A / B". A single
                // cooking sensor gives just its own title.
                if (title.isNotEmpty()) {
                    title += " / "
                }
                title += mCooker.getTitleForSensor(Sensors.Sensor2)
                sensor2Estimate = mCooker.getRemainingTimeForTemperature(sensor2Target, Sensors.Sensor2)
            }

            // Every field sits in one flat map. Readers then rebuild the alarms from indexed key
            // names rather than from nested objects.
            val values = HashMap<String, Any>()

            values["email"] = userEmail
            values["userid"] = userid
            values["title"] = title
            values["sensor1cooking"] = sensor1Cooking
            values["sensor2cooking"] = sensor2Cooking
            values["sensor1connected"] = Device.probe1Connected
            values["sensor2connected"] = Device.probe2Connected
            values["sensor1target"] = sensor1Target
            values["sensor2target"] = sensor2Target
            values["sensor1core"] = Device.probe1CoreTemperature
            values["sensor2core"] = Device.probe2CoreTemperature
            values["sensor1ambient"] = Device.probe1AmbientTemperature
            values["sensor2ambient"] = Device.probe2AmbientTemperature
            values["sensor1estimate"] = sensor1Estimate
            values["sensor2estimate"] = sensor2Estimate
            values["sensor1status"] = mConnector.Probe1Status
            values["sensor2status"] = mConnector.Probe2Status
            values["sensor1canceled"] = mConnector.Probe1Canceled
            values["sensor2canceled"] = mConnector.Probe2Canceled
            values["sensor1title"] = mCooker.sensor1Title ?: ""
            values["sensor2title"] = mCooker.sensor2Title ?: ""

            // The food category is sent only when one is set. The reader falls back to Meat when
            // the key is absent.
            if (mCooker.sensor1FoodType != null) {
                values["sensor1foodcategory"] = mCooker.sensor1FoodType!!.name
            }

            if (mCooker.sensor2FoodType != null) {
                values["sensor2foodcategory"] = mCooker.sensor2FoodType!!.name
            }

            // Each alarm becomes four keys that combine the index and the sensor, for example
            // timealarm0issetSensor1 and timealarm0valueSensor1. The number of entries follows the
            // list that getAlarmsForSensor returns.
            val sensor1TimeAlarms = Utilities.getAlarmsForSensor(context, Sensors.Sensor1, AlarmTypes.AlarmTypeTime)

            for (i in sensor1TimeAlarms.indices) {
                val alarm = sensor1TimeAlarms[i]
                values["timealarm${i}issetSensor1"] = alarm.IsSet
                values["timealarm${i}titleSensor1"] = alarm.Title
                values["timealarm${i}textSensor1"] = alarm.Description
                values["timealarm${i}valueSensor1"] = alarm.Value
            }

            val sensor2TimeAlarms = Utilities.getAlarmsForSensor(context, Sensors.Sensor2, AlarmTypes.AlarmTypeTime)

            for (i in sensor2TimeAlarms.indices) {
                val alarm = sensor2TimeAlarms[i]
                values["timealarm${i}issetSensor2"] = alarm.IsSet
                values["timealarm${i}titleSensor2"] = alarm.Title
                values["timealarm${i}textSensor2"] = alarm.Description
                values["timealarm${i}valueSensor2"] = alarm.Value
            }

            val sensor1TempAlarms = Utilities.getAlarmsForSensor(context, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature)

            for (i in sensor1TempAlarms.indices) {
                val alarm = sensor1TempAlarms[i]
                values["tempalarm${i}issetSensor1"] = alarm.IsSet
                values["tempalarm${i}titleSensor1"] = alarm.Title
                values["tempalarm${i}textSensor1"] = alarm.Description
                values["tempalarm${i}valueSensor1"] = alarm.Value
            }

            val sensor2TempAlarms = Utilities.getAlarmsForSensor(context, Sensors.Sensor2, AlarmTypes.AlarmTypeTemperature)

            for (i in sensor2TempAlarms.indices) {
                val alarm = sensor2TempAlarms[i]
                values["tempalarm${i}issetSensor2"] = alarm.IsSet
                values["tempalarm${i}titleSensor2"] = alarm.Title
                values["tempalarm${i}textSensor2"] = alarm.Description
                values["tempalarm${i}valueSensor2"] = alarm.Value
            }

            // A start time is written only when it exists, in the same UTC format as updated.
            var startDate = mCooker.sensor1TimeStarted

            if (startDate != null) {
                values["sensor1started"] = formatter.format(startDate)
            }

            startDate = mCooker.sensor2TimeStarted

            if (startDate != null) {
                values["sensor2started"] = formatter.format(startDate)
            }

            // This timestamp is the one the startTheCloud listener parses into lastCloudUpdate.
            // Its staleness drives the five-minute lost-connection check.
            values["updated"] = formatter.format(Date())

            // For each temperature alarm the estimate is the time to reach the target minus the
            // alarm value. With a target of 60 and a value of 5, it is the time to reach 55.
            for (sensor in Sensors.values()) {
                val temp = if (sensor == Sensors.Sensor1) sensor1Target else sensor2Target

                for (probeAlarm in Utilities.getAlarmsForSensor(context, sensor, AlarmTypes.AlarmTypeTemperature)) {
                    val targetTemp = temp - probeAlarm.Value
                    var estimate = if (sensor == Sensors.Sensor1) sensor1Estimate else sensor2Estimate
                    // An unset alarm reuses the sensor's overall estimate. It does not compute a
                    // separate one.
                    if (probeAlarm.IsSet) estimate = mCooker.getRemainingTimeForTemperature(targetTemp, sensor)
                    // The sensor number is the ordinal plus one, so Sensor1 writes
                    // tempestimatesensor1fortemp5 for value 5. The startTheCloud listener splits
                    // keys of this shape back apart.
                    values["tempestimatesensor${sensor.ordinal + 1}fortemp${probeAlarm.Value}"] = estimate
                }
            }

            // The transformed email names the top-level node that startTheCloud listens on for the
            // same user.
            val email = Utilities.replaceString(userEmail, '_')

            val firebaseDatabase = FirebaseDatabase.getInstance()
            val db = firebaseDatabase.getReference(email)
            // The whole node is written first, as it replaces every child, cookings included.
            db.setValue(values)
            db.child("cookings").child(userid).setValue(values)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun checkHolderConnected() {

        // Called every second by holderTimer. It compares wall-clock time with the last accepted
        // probe update.
        val nowDate = Date().time
        val cloudUpdateDate = lastCloudUpdate ?: return
        // The whole-second difference is truncated, so 120999 ms counts as 120 s.
        val differenceInMiliseconds = nowDate - cloudUpdateDate.time
        val differenceInSeconds = differenceInMiliseconds / 1000

        // An update older than the threshold, for example 150 s with the threshold at 120, marks
        // the holder lost once and notifies. Exactly 120 s matches neither branch, so the state
        // stays as it is.
        if (differenceInSeconds > CONNECTION_LOST_THRESHOLD_IN_SECONDS && holderCloudConnected) {
            holderCloudConnected = false
            holderConnectionLost = true
            LocalNotificationsHelper.showHolderConnectionLost()
        }
        // A fresh update marks the holder connected again. The restored notification is shown only
        // if a loss was reported before.
        if (differenceInSeconds < CONNECTION_LOST_THRESHOLD_IN_SECONDS && !holderCloudConnected) {
            holderCloudConnected = true
            if (holderConnectionLost) {
                holderConnectionLost = true
                LocalNotificationsHelper.showHolderConnectionReestablished()
            }
        }
    }

    /**
     * These registrations are kept so that stopTheCloudWiFi can detach the listener for one probe
     * id.
     */
    private var probe1WiFiCloudListener: ListenerRegistration? = null
    private var probe2WiFiCloudListener: ListenerRegistration? = null

    /**
     * Matches the key against both probe ids and removes whichever listener belongs to it. An
     * unknown key does nothing.
     */
    fun stopTheCloudWiFi(key: String) {

        if (key == Device.probe1Id) {
            probe1WiFiCloudListener?.remove()
        }

        if (key == Device.probe2Id) {
            probe2WiFiCloudListener?.remove()
        }
    }

    /**
     * Mirrors a remote cook from the Realtime Database node for the given email. It marks the
     * device found at once and then applies every snapshot to the shared state. It returns with
     * nothing set up when the device is offline.
     */
    fun startTheCloud(context: Context?, email: String?, callback: ICloudCallbacks?) {

        if (!Utilities.isDeviceOnline(context)) return

        // These flags are set before any data arrives, so the rest of the app treats the cloud as
        // the connected device.
        Device.connected = true

        val connector = Connector.getInstance()
        connector.deviceFound = true

        val key = Utilities.replaceString(email, '_')
        // A one-element array so that the listener closure can change it. It makes onCloudStarted
        // fire only on the first data change.
        val calledBack = booleanArrayOf(false)

        // Runs every second, starting immediately. It returns early until the first update has
        // been parsed.
        Timer().scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                val nowDate = Date().time
                val updateDate = lastCloudUpdate ?: return
                val differenceInMiliseconds = nowDate - updateDate.time

                // Connection loss is reported only while cooking and after more than 300000 ms
                // (five minutes) without an update, and only once per loss.
                if (differenceInMiliseconds > 5 * 60 * 1000 && Cooker.getInstance().isCooking) {
                    if (!cloudConnectionLost) {
                        cloudConnectionLost = true
                        LocalNotificationsHelper.showConnectionLostNotification()
                    }
                } else if (cloudConnectionLost) {
                    cloudConnectionLost = false
                    LocalNotificationsHelper.showConnectionEstablishedNotification()
                }
            }
        }, 0, 1000)

        val firebaseDatabase = FirebaseDatabase.getInstance()
        firebaseDatabase.getReference(key)
                .addValueEventListener(object : ValueEventListener {

                    override fun onDataChange(data: DataSnapshot) {

                        // An empty node gives a null value and is ignored.
                        val values = data.value as HashMap<String, Any?>? ?: return

                        // A missing updated key gives the text "null". Parsing then fails and is
                        // only printed, and lastCloudUpdate keeps its previous value.
                        val dateString = values["updated"].toString()
                        val dateFormat = getFormatter()

                        try {
                            lastCloudUpdate = dateFormat.parse(dateString)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }

                        // Database numbers come back as Long or Double, so each one passes through
                        // its string form before conversion. A missing key becomes "null" and
                        // makes the conversion throw.
                        Device.probe1CoreTemperature = values["sensor1core"].toString().toFloat()
                        Device.probe2CoreTemperature = values["sensor2core"].toString().toFloat()

                        Device.probe1AmbientTemperature = values["sensor1ambient"].toString().toFloat()
                        Device.probe2AmbientTemperature = values["sensor2ambient"].toString().toFloat()

                        // The estimates must be whole numbers in their string form, as sendToCloud
                        // writes them.
                        Probe1CloudEstimate = values["sensor1estimate"].toString().toInt().toFloat()
                        Probe2CloudEstimate = values["sensor2estimate"].toString().toInt().toFloat()

                        val sensor1Target = values["sensor1target"].toString().toInt()
                        val sensor2Target = values["sensor2target"].toString().toInt()

                        // These casts expect the booleans that sendToCloud writes.
                        val sensor1Cooking = values["sensor1cooking"] as Boolean
                        val sensor2Cooking = values["sensor2cooking"] as Boolean

                        val sensor1Connected = values["sensor1connected"] as Boolean
                        val sensor2Connected = values["sensor2connected"] as Boolean

                        Device.probe1Connected = sensor1Connected
                        Device.probe2Connected = sensor2Connected

                        // From here on, the remote state overwrites the local Cooker targets and
                        // flags.
                        val cooker = Cooker.getInstance()

                        cooker.sensor1Temperature = sensor1Target
                        cooker.sensor2Temperature = sensor2Target

                        // A sensor also counts as cooking once its core has reached a positive
                        // target. For example, with a target of 60 and a core of 62 it stays
                        // cooking even if the flag is false. A target of 0 leaves only the flag.
                        cooker.sensor1Cooking = sensor1Cooking || (Device.probe1CoreTemperature >= sensor1Target) && sensor1Target > 0
                        cooker.sensor2Cooking = sensor2Cooking || (Device.probe2CoreTemperature >= sensor2Target && sensor2Target > 0)

                        // The overall flag is derived from the two sensor flags, and it gates the
                        // five-minute loss check above.
                        cooker.isCooking = cooker.sensor1Cooking || cooker.sensor2Cooking

                        if (values.containsKey("sensor1title")) {
                            cooker.sensor1Title = values["sensor1title"].toString()
                        }

                        if (values.containsKey("sensor2title")) {
                            cooker.sensor2Title = values["sensor2title"].toString()
                        }

                        // An unknown category name makes valueOf throw, and that case falls back
                        // to Meat, as a missing key does.
                        if (values.containsKey("sensor1foodcategory")) {
                            try {
                                cooker.sensor1FoodType = FoodType.valueOf(values["sensor1foodcategory"].toString())
                            } catch (ex: Exception) {
                                mCooker.sensor1FoodType = FoodType.Meat
                            }
                        } else {
                            cooker.sensor1FoodType = FoodType.Meat
                        }

                        if (values.containsKey("sensor2foodcategory")) {
                            try {
                                cooker.sensor2FoodType = FoodType.valueOf(values["sensor2foodcategory"].toString())
                            } catch (ex: Exception) {
                                mCooker.sensor2FoodType = FoodType.Meat
                            }
                        } else {
                            cooker.sensor2FoodType = FoodType.Meat
                        }

                        // Status values are parsed but not applied
                        values["sensor1status"].toString().toInt()
                        values["sensor2status"].toString().toInt()

                        // For each sensor marked canceled, a local broadcast carries the
                        // cancelCooking key and that sensor's ordinal.
                        val sensor1Canceled = values["sensor1canceled"] as Boolean
                        val sensor2Canceled = values["sensor2canceled"] as Boolean

                        if (sensor1Canceled) {
                            val intent = Intent("cp")
                            intent.putExtra("key", "cancelCooking")
                            intent.putExtra("sensor", Sensors.Sensor1.ordinal)
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                        }

                        if (sensor2Canceled) {
                            val intent = Intent("cp")
                            intent.putExtra("key", "cancelCooking")
                            intent.putExtra("sensor", Sensors.Sensor2.ordinal)
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent)
                        }

                        // Each of these blocks rebuilds one alarm list for one sensor and one
                        // type, and passes it to saveAlarms.
                        run {
                            val alarms = ArrayList<Alarm>()

                            // Exactly four alarms are read, indexes 0 to 3, so all four sets of
                            // keys must be present for the casts to succeed.
                            for (i in 0..3) {
                                val alarm = Alarm()
                                // The key ends with the string form of the Sensors value, which is
                                // concatenated after the index and field name.
                                alarm.IsSet = values["timealarm" + i + "isset" + Sensors.Sensor1] as Boolean
                                alarm.Title = values["timealarm" + i + "title" + Sensors.Sensor1] as String?
                                alarm.Description = values["timealarm" + i + "text" + Sensors.Sensor1] as String?
                                alarm.Value = values["timealarm" + i + "value" + Sensors.Sensor1].toString().toInt()
                                alarms.add(alarm)
                            }

                            Utilities.saveAlarms(context, alarms, Sensors.Sensor1, AlarmTypes.AlarmTypeTime)
                        }

                        run {
                            val alarms = ArrayList<Alarm>()

                            for (i in 0..3) {
                                val alarm = Alarm()
                                alarm.IsSet = values["timealarm" + i + "isset" + Sensors.Sensor2] as Boolean
                                alarm.Title = values["timealarm" + i + "title" + Sensors.Sensor2] as String?
                                alarm.Description = values["timealarm" + i + "text" + Sensors.Sensor2] as String?
                                alarm.Value = values["timealarm" + i + "value" + Sensors.Sensor2].toString().toInt()
                                alarms.add(alarm)
                            }

                            Utilities.saveAlarms(context, alarms, Sensors.Sensor2, AlarmTypes.AlarmTypeTime)
                        }

                        run {
                            val alarms = ArrayList<Alarm>()

                            for (i in 0..3) {
                                val alarm = Alarm()
                                alarm.IsSet = values["tempalarm" + i + "isset" + Sensors.Sensor1] as Boolean
                                alarm.Title = values["tempalarm" + i + "title" + Sensors.Sensor1] as String?
                                alarm.Description = values["tempalarm" + i + "text" + Sensors.Sensor1] as String?
                                alarm.Value = values["tempalarm" + i + "value" + Sensors.Sensor1].toString().toInt()
                                alarms.add(alarm)
                            }

                            Utilities.saveAlarms(context, alarms, Sensors.Sensor1, AlarmTypes.AlarmTypeTemperature)
                        }

                        run {
                            val alarms = ArrayList<Alarm>()

                            for (i in 0..3) {
                                val alarm = Alarm()
                                alarm.IsSet = values["tempalarm" + i + "isset" + Sensors.Sensor2] as Boolean
                                alarm.Title = values["tempalarm" + i + "title" + Sensors.Sensor2] as String?
                                alarm.Description = values["tempalarm" + i + "text" + Sensors.Sensor2] as String?
                                alarm.Value = values["tempalarm" + i + "value" + Sensors.Sensor2].toString().toInt()
                                alarms.add(alarm)
                            }

                            Utilities.saveAlarms(context, alarms, Sensors.Sensor2, AlarmTypes.AlarmTypeTemperature)
                        }

                        // A start time is replaced only when the key is present and parses.
                        // Otherwise the local value is kept.
                        run {
                            val startDate = values["sensor1started"] as String?
                            if (startDate != null) {
                                try {
                                    cooker.sensor1TimeStarted = dateFormat.parse(startDate)
                                } catch (e: ParseException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        run {
                            val startDate = values["sensor2started"] as String?
                            if (startDate != null) {
                                try {
                                    cooker.sensor2TimeStarted = dateFormat.parse(startDate)
                                } catch (e: ParseException) {
                                    e.printStackTrace()
                                }

                            }
                        }

                        // The delegate is called through the context's UI thread. A null context
                        // skips the call.
                        if (connector.delegate != null) {
                            context?.runOnUiThread { connector.delegate.statusUpdated() }
                        }

                        // Each snapshot appends one sample per probe to the connector logs,
                        // whether or not that probe is connected.
                        run {
                            val log = TempLog()
                            // The log time is milliseconds elapsed since the connector started. A
                            // sample 90 s after start gets 90000.
                            log.date = System.currentTimeMillis() - connector.startDate.time
                            log.coreTemp = Device.probe1CoreTemperature
                            log.ambientTemp = Device.probe1AmbientTemperature
                            connector.probe1TempLog.add(log)
                            context?.runOnUiThread { connector.delegate?.probe1TemperatureUpdated() }
                        }

                        run {
                            val log = TempLog()
                            log.date = System.currentTimeMillis() - connector.startDate.time
                            log.coreTemp = Device.probe2CoreTemperature
                            log.ambientTemp = Device.probe2AmbientTemperature
                            connector.probe2TempLog.add(log)
                            context?.runOnUiThread { connector.delegate?.probe2TemperatureUpdated() }
                        }

                        // Both sensors receive a sample on every snapshot, matching the two log
                        // entries above.
                        Cooker.getInstance().addSampleSensor1(context)
                        Cooker.getInstance().addSampleSensor2(context)

                        // Only keys of the form tempestimatesensorNfortempV are used. Stripping
                        // both prefixes leaves V as the map key.
                        for (key in values.keys) {
                            if (key.startsWith("tempestimatesensor")) {
                                val alarmIdentificator = key
                                        .replace("tempestimatesensor1fortemp", "")
                                        .replace("tempestimatesensor2fortemp", "")

                                val estimate = values[key].toString().toInt()

                                // The sensor is chosen by substring. A key that matches the prefix
                                // but names neither sensor is ignored.
                                if (key.contains("sensor1")) {
                                    Probe1CloudTempEstimates[alarmIdentificator] = estimate
                                } else if (key.contains("sensor2")) {
                                    Probe2CloudTempEstimates[alarmIdentificator] = estimate
                                }
                            }
                        }

                        // The cooking service checks estimates and alarms on this broadcast, as it
                        // does for readings from the holder.
                        LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("connector").putExtra("key", "temperature-updated"))

                        // The callback fires at most once per startTheCloud call, after the first
                        // snapshot has been fully applied.
                        if (callback != null && !calledBack[0]) {
                            callback.onCloudStarted()
                            calledBack[0] = true
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    /**
     * Follows one probe's Firestore document, whose id is the key, and decodes its raw fields into
     * Device. A null or empty key does nothing. The key must equal probe1Id or probe2Id for
     * readings to be applied.
     */
    fun startTheCloudWifi(context: Context, key: String?) {

        if (key == null || key == "") return

        val connector = Connector.getInstance()

        // Both probes start out disconnected, and each shows as connected only after a fresh
        // snapshot for its own id arrives.
        Device.probe1Connected = false
        Device.probe2Connected = false

        // The timer is a daemon thread, so it does not keep the process alive. Its first check
        // runs after one second. One timer checks both probes, so an earlier one is cancelled.
        holderTimer?.cancel()
        holderTimer = Timer("Check holder connected", true)
        holderTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                checkHolderConnected()
            }
        }, 1000, 1000)

        val db = Firebase.firestore

        FirebaseFirestore.setLoggingEnabled(true)
        val probeCloudListener = db.collection("probes").document(key)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        return@addSnapshotListener
                    }

                    // Listener errors, null snapshots and missing documents are all dropped
                    // without changing any state.
                    if (snapshot == null) return@addSnapshotListener

                    if (!snapshot.exists()) return@addSnapshotListener

                    // The document's own date is parsed in UTC with getFormatter.
                    val dateString = snapshot.get("date").toString()
                    val nowDate = java.util.Date()
                    val updateDate = getFormatter().parse(dateString)

                    val differenceInMiliseconds = nowDate.time - updateDate.time
                    val differenceInSeconds = differenceInMiliseconds / 1000

                    // A document more than 120 s old, for example one dated 130 s ago, is ignored.
                    // lastCloudUpdate then stays old and checkHolderConnected will eventually
                    // report the holder lost.
                    if (differenceInSeconds > CONNECTION_LOST_THRESHOLD_IN_SECONDS) return@addSnapshotListener

                    // This records local arrival time, not the document date, so
                    // checkHolderConnected measures time since the last fresh snapshot.
                    lastCloudUpdate = java.util.Date()

                    val data = snapshot.data

                    // The raw values are parsed as floats and then truncated, so "23.7" becomes
                    // 23.
                    val temp1 = data?.get("Raw1").toString().toFloat().toInt()
                    val temp2 = data?.get("Raw2").toString().toFloat().toInt()
                    val temp3 = data?.get("Raw3").toString().toFloat().toInt()
                    val temp4 = data?.get("Raw4").toString().toFloat().toInt()
                    val temp5 = data?.get("Raw5").toString().toFloat().toInt()

                    val misc = data?.get("MISC").toString().toFloat().toInt()
                    val holderBattery = data?.get("HBatt").toString().toFloat().toInt()
                    val battery = data?.get("Batt").toString().toFloat().toInt()

                    // The holder battery is stored before the power-down check, so it is updated
                    // even when the holder reports powering off.
                    Device.holderBatteryVoltage = holderBattery

                    // The misc field is a bit mask. When the power-down bit is set, the holder is
                    // marked off and no probe readings are applied.
                    if (misc and SYSTEM_STATUS_t.POWER_DOWN.value != 0) {
                        setHolderPowerOff()
                        return@addSnapshotListener
                    }

                    // The same document layout serves both probes, and the key decides which
                    // probe's fields receive the values.
                    if (key == Device.probe1Id) {
                        Device.probe1AmbientTemperature = temp5.toFloat()

                        // Element 0 of the result is the core temperature and element 1 is the
                        // position.
                        val temps = Utilities.getCoreTemperatureForValues(temp1, temp2, temp3, temp4)

                        Device.probe1CoreTemperature = temps[0].toFloat()
                        Device.probe1Position = temps[1].toFloat()

                        Device.probe1Raw0 = temp1
                        Device.probe1Raw1 = temp2
                        Device.probe1Raw2 = temp3
                        Device.probe1Raw3 = temp4
                        Device.probe1Raw4 = temp5

                        Device.probe1BatteryVoltage = battery

                        Device.probe1Connected = true

                        // When both data bits are set, the first branch wins. When neither is set,
                        // the probe is marked disconnected, although the readings above were
                        // already stored.
                        if (misc and MISC_CLOUD_t.PROBE1_DATA.value != 0) {
                            Device.probe1Status = PROBE_STATUS_t.RED_SENSOR.value
                            setProbe1Connected()
                        } else if (misc and MISC_CLOUD_t.PROBE2_DATA.value != 0) {
                            Device.probe1Status = PROBE_STATUS_t.YELLOW_SENSOR.value
                            setProbe1Connected()
                        } else {
                            setProbe1Disconnected()
                        }

                        // The delegate is called directly from the snapshot callback, unlike
                        // startTheCloud, which goes through runOnUiThread.
                        connector.delegate?.probe1TemperatureUpdated()
                        connector.delegate?.statusUpdated()

                        // The log time is elapsed milliseconds since the connector started, as in
                        // startTheCloud.
                        val log = TempLog()
                        log.date = System.currentTimeMillis() - connector.startDate.time
                        log.coreTemp = Device.probe1CoreTemperature
                        log.ambientTemp = Device.probe1AmbientTemperature
                        connector.probe1TempLog.add(log)
                        Cooker.getInstance().addSampleSensor1(context)
                    }

                    if (key == Device.probe2Id) {
                        Device.probe2AmbientTemperature = temp5.toFloat()

                        val temps = Utilities.getCoreTemperatureForValues(temp1, temp2, temp3, temp4)

                        Device.probe2CoreTemperature = temps[0].toFloat()
                        Device.probe2Position = temps[1].toFloat()

                        Device.probe2Raw0 = temp1
                        Device.probe2Raw1 = temp2
                        Device.probe2Raw2 = temp3
                        Device.probe2Raw3 = temp4
                        Device.probe2Raw4 = temp5

                        Device.probe2BatteryVoltage = battery

                        Device.probe2Connected = true

                        if (misc and MISC_CLOUD_t.PROBE1_DATA.value != 0) {
                            Device.probe2Status = PROBE_STATUS_t.RED_SENSOR.value
                            setProbe2Connected()
                        } else if (misc and MISC_CLOUD_t.PROBE2_DATA.value != 0) {
                            Device.probe2Status = PROBE_STATUS_t.YELLOW_SENSOR.value
                            setProbe2Connected()
                        } else {
                            setProbe2Disconnected()
                        }

                        connector.delegate?.probe2TemperatureUpdated()
                        connector.delegate?.statusUpdated()

                        val log = TempLog()
                        log.date = System.currentTimeMillis() - connector.startDate.time
                        log.coreTemp = Device.probe2CoreTemperature
                        log.ambientTemp = Device.probe2AmbientTemperature
                        connector.probe2TempLog.add(log)
                        Cooker.getInstance().addSampleSensor2(context)
                    }

                    val intent = Intent("connector")
                    intent.putExtra("key", "temperature-updated")
                    // Any key other than probe1Id is reported as Sensor2.
                    intent.putExtra("sensor", if (key == Device.probe1Id) Sensors.Sensor1.ordinal else Sensors.Sensor2.ordinal)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

        // The registration is kept only for a key that matches a probe id. Otherwise the listener
        // stays attached with no handle stored here.
        if (key == Device.probe1Id) probe1WiFiCloudListener = probeCloudListener
        if (key == Device.probe2Id) probe2WiFiCloudListener = probeCloudListener
    }

    /**
     * Returns a new formatter on each call, because SimpleDateFormat is not thread-safe and the
     * timers and listeners run on different threads.
     */
    fun getFormatter(): SimpleDateFormat {
        val formatter = SimpleDateFormat(TimeFormat, Locale.US)
        // The pattern ends in a literal Z, so the zone must be UTC. Without it, local time would
        // be written and read as if it were UTC.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter
    }
}
