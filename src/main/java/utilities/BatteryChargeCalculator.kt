/*
 * Converts a raw battery voltage into a charge percentage for the holder or for a probe. Each
 * public method clamps out-of-range readings to 0 or 100. It then interpolates linearly between
 * the neighbouring entries of a table ordered from highest to lowest voltage.
 */
package utilities

import kotlin.math.floor

class BatteryChargeCalculator {
    companion object {
        private const val holderMinCharge = 3299
        private const val holderMaxCharge = 4158

        private val holderChargeTable = listOf(
            Pair(4158, 100),
            Pair(4072, 95),
            Pair(4013, 90),
            Pair(3988, 85),
            Pair(3918, 70),
            Pair(3854, 60),
            Pair(3782, 50),
            Pair(3715, 40),
            Pair(3596, 25),
            Pair(3541, 15),
            Pair(3397, 5),
            Pair(3299, 0),
        )

        private const val probeMinCharge = 1200
        private const val probeMaxCharge = 1620

        private val probeChargeTable = listOf(
            Pair(1620, 100),
            Pair(1600, 90),
            Pair(1590, 85),
            Pair(1580, 80),
            Pair(1570, 75),
            Pair(1550, 70),
            Pair(1540, 65),
            Pair(1530, 60),
            Pair(1520, 55),
            Pair(1510, 50),
            Pair(1500, 45),
            Pair(1480, 40),
            Pair(1460, 35),
            Pair(1440, 30),
            Pair(1420, 25),
            Pair(1400, 20),
            Pair(1360, 15),
            Pair(1320, 10),
            Pair(1260, 5),
            Pair(1200, 0)
        )

        fun calculateHolderBatteryPercentage(voltage: Int): Int {
            // The clamps leave a table entry above and below any unmatched voltage, so
            // calculatePercentage sets both min and max before interpolating.
            if (voltage < holderMinCharge) return 0
            if (voltage > holderMaxCharge) return 100

            return this.calculatePercentage(voltage, this.holderChargeTable)
        }

        fun calculateProbeBatteryPercentage(voltage: Int): Int {
            if (voltage < probeMinCharge) return 0
            if (voltage > probeMaxCharge) return 100

            return this.calculatePercentage(voltage, this.probeChargeTable)
        }

        /**
         * Walks the descending table, keeping the last entry above the voltage as max and stopping
         * at the first entry below it as min. For example, holder 3950 gives max (3988, 85) and
         * min (3918, 70), so floor(70 + 32/70 × 15) = 76.
         */
        private fun calculatePercentage(voltage: Int, table: List<Pair<Int, Int>>): Int {
            var min = Pair(0, 0)
            var max = Pair(0, 0)

            for (pair in table) {
                if (pair.first == voltage) return pair.second

                if (pair.first > voltage) {
                    max = pair
                }

                if (pair.first < voltage) {
                    min = pair
                    break
                }
            }

            return floor(min.second + ((voltage - min.first).toFloat()/(max.first - min.first))
                    * (max.second - min.second)).toInt()
        }
    }
}
