package models

import models.structs.PROBE_STATUS_t

import utilities.BatteryChargeCalculator

/**
 * Never instantiated, so all probe and holder state is shared through the companion.
 */
class Device private constructor() {
    companion object {
        var Probe1Raw0 = 0
        var Probe1Raw1 = 0
        var Probe1Raw2 = 0
        var Probe1Raw3 = 0
        var Probe1Raw4 = 0

        var Probe2Raw0 = 0
        var Probe2Raw1 = 0
        var Probe2Raw2 = 0
        var Probe2Raw3= 0
        var Probe2Raw4 = 0

        var HolderBatteryVoltage = 0
        var connected = false
        var DualMode = false
        var probe1Connected = false
        var probe2Connected = false
        var FirmwareVersion: String? = null
        var Probe1CoreTemperature = 0f
        var Probe1AmbientTemperature = 0f
        var Probe1BatteryVoltage = 0
        var Probe2CoreTemperature = 0f
        var Probe2AmbientTemperature = 0f
        var Probe2BatteryVoltage = 0
        var Probe1Position = 0f
        var Probe2Position = 0f
        var Probe1Id = ""
        var Probe2Id = ""
        var Probe1Status = PROBE_STATUS_t.NO_PROBE.value
        var Probe2Status = PROBE_STATUS_t.NO_PROBE.value
        var batteryLevel = 0
        var holderConnectedToNetwork = false
        var holderConnectedToCloud = false

        /**
         * Both checks are inclusive: the holder at exactly 15% and a probe at exactly 10% count as
         * critical.
         */
        private val holderLowBatteryThreshold = 15
        private val probeLowBatteryThreshold = 10

        /**
         * Only YELLOW_SENSOR changes the colour, and every other status, including NO_PROBE, gets
         * the default. Any sensor other than Sensor1 reads probe 2.
         */
        fun getProbeColorFor(sensor: Sensors): String{
            val status = if(sensor == Sensors.Sensor1) Probe1Status else Probe2Status
            var r = 104.55
            var g = 25.5
            var b = 33.15
            if(status == PROBE_STATUS_t.YELLOW_SENSOR.value) {
                r = 204.0
                g = 140.25
                b = 114.75
            }
            // Channels are truncated, not rounded: 104.55, 25.5 and 33.15 give "#681921", and the
            // yellow set gives "#cc8c72".
            return String.format("#%02x%02x%02x", r.toInt(), g.toInt(), b.toInt())
        }

        /**
         * Recomputed from the current holder voltage on every read.
         */
        val holderBatteryPercentage: Int
            get() = BatteryChargeCalculator.calculateHolderBatteryPercentage(HolderBatteryVoltage)

        fun getSensorBatteryPercentage(sensor: Sensors): Int {
            return BatteryChargeCalculator.calculateProbeBatteryPercentage(
                    if (sensor === Sensors.Sensor1) Probe1BatteryVoltage else Probe2BatteryVoltage)
        }

        fun holderBatteryCritical(): Boolean {
            return holderBatteryPercentage <= holderLowBatteryThreshold
        }

        fun probe1BatteryCritical(): Boolean {
            return getSensorBatteryPercentage(Sensors.Sensor1) <= probeLowBatteryThreshold
        }

        fun probe2BatteryCritical(): Boolean {
            return getSensorBatteryPercentage(Sensors.Sensor2) <= probeLowBatteryThreshold
        }
    }
}
