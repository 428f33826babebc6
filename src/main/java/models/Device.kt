/*
 * Keeps the latest device readings in shared global state held in a companion object, with two
 * sets of probe fields and the holder's fields. The same fields are read and written from anywhere
 * without synchronization. The helper methods pick probe 1 or probe 2 by Sensors and turn the
 * stored voltages and statuses into colours, battery percentages and low-battery flags.
 */
package models

import models.structs.PROBE_STATUS_t

import utilities.BatteryChargeCalculator

class Device private constructor() {
    companion object {
        var probe1Raw0 = 0
        var probe1Raw1 = 0
        var probe1Raw2 = 0
        var probe1Raw3 = 0
        var probe1Raw4 = 0

        var probe2Raw0 = 0
        var probe2Raw1 = 0
        var probe2Raw2 = 0
        var probe2Raw3= 0
        var probe2Raw4 = 0

        var holderBatteryVoltage = 0
        var connected = false
        var DualMode = false
        var probe1Connected = false
        var probe2Connected = false
        var FirmwareVersion: String? = null
        var probe1CoreTemperature = 0f
        var probe1AmbientTemperature = 0f
        var probe1BatteryVoltage = 0
        var probe2CoreTemperature = 0f
        var probe2AmbientTemperature = 0f
        var probe2BatteryVoltage = 0
        var probe1Position = 0f
        var probe2Position = 0f
        var probe1Id = ""
        var probe2Id = ""
        var probe1Status = PROBE_STATUS_t.NO_PROBE.value
        var probe2Status = PROBE_STATUS_t.NO_PROBE.value
        var batteryLevel = 0
        var holderConnectedToNetwork = false
        var holderConnectedToCloud = false

        private val holderLowBatteryThreshold = 15
        private val probeLowBatteryThreshold = 10

        /**
         * A status equal to YELLOW_SENSOR selects the light colour, and every other status keeps
         * the dark default.
         */
        fun getProbeColorFor(sensor: Sensors): String{
            // Any sensor other than Sensor1 reads probe 2's status.
            val status = if(sensor == Sensors.Sensor1) probe1Status else probe2Status
            var r = 104.55
            var g = 25.5
            var b = 33.15
            if(status == PROBE_STATUS_t.YELLOW_SENSOR.value) {
                r = 204.0
                g = 140.25
                b = 114.75
            }
            // Channels are truncated before hex formatting. The default 104.55, 25.5 and 33.15
            // become 104, 25 and 33, giving "#681921". The yellow case gives "#cc8c72".
            return String.format("#%02x%02x%02x", r.toInt(), g.toInt(), b.toInt())
        }

        /**
         * Recomputed from holderBatteryVoltage on every read.
         */
        val holderBatteryPercentage: Int
            get() = BatteryChargeCalculator.calculateHolderBatteryPercentage(holderBatteryVoltage)

        fun getSensorBatteryPercentage(sensor: Sensors): Int {
            return BatteryChargeCalculator.calculateProbeBatteryPercentage(
                    if (sensor === Sensors.Sensor1) probe1BatteryVoltage else probe2BatteryVoltage)
        }

        /**
         * Inclusive threshold: a holder battery at exactly 15% already counts as critical.
         */
        fun holderBatteryCritical(): Boolean {
            return holderBatteryPercentage <= holderLowBatteryThreshold
        }

        /**
         * Probes use a lower threshold than the holder, so a probe battery at 10% or below is
         * critical, and probe2BatteryCritical applies the same rule to probe 2.
         */
        fun probe1BatteryCritical(): Boolean {
            return getSensorBatteryPercentage(Sensors.Sensor1) <= probeLowBatteryThreshold
        }

        fun probe2BatteryCritical(): Boolean {
            return getSensorBatteryPercentage(Sensors.Sensor2) <= probeLowBatteryThreshold
        }
    }
}
