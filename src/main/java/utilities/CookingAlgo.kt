/*
 * Estimates, for one probe, when a temperature target will be reached. Each addData copies the
 * sample into a 720-row ring buffer and updates running sums. From those sums it refits a
 * least-squares line of six measurement columns against time. It then combines their slopes into
 * Best, which getEstimate extrapolates from the highest time and core temperature seen so far.
 * getInstance keeps one instance per probe, and reset discards it.
 */
package utilities

import models.Sensors

class CookingAlgo {
    /**
     * Columns fitted against time; entry i pairs with txy[i], my[i] and slope[i], and the last,
     * column 7, is the slope blended in late.
     */
    var Isensors = intArrayOf(1, 2, 3, 4, 5, 7)
    /**
     * w[0..3] weight the slopes of columns 1-4; w[4] scales blendEnd, and w[5] is the column-3 rise
     * that fixes blendStart.
     */
    var w = doubleArrayOf(0.196, -0.061, 0.567, 0.203, 7.931, 4.085)
    /**
     * Ring buffer of 720 rows, created on the first addData; iBufferBegin is the oldest row still
     * in the sums and iBufferEnd the next slot written.
     */
    var Buffer = ArrayList<List<Double>>()
    /**
     * txy sums time × column, my sums column values, txx sums time², mx sums time, and N counts
     * rows, so each refit costs constant work.
     */
    var txy = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    var my = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    private var firstTime = 1
    /**
     * Latest combined slope in degrees per unit of column-0 time.
     */
    private var Best = 0.0
    var txx = 0.0
    var mx = 0.0
    var N = 0.0
    private var A5 = 0.0
    var Itime : Int = 0
    var iBufferEnd : Int = 0
    var iBufferBegin : Int = 0
    var blendStart : Double = 0.0
    var blendEnd : Double = 0.0
    var blendStartFixed : Double = 0.0
    lateinit var sensor : Sensors
    var T3rdFirst : Double = 0.0
    var maxTime : Double = 0.0
    var maxCore : Double = 0.0

    /**
     * With maxTime 300, maxCore 50, Best 0.1 and target 60, the estimate is 300 + 10 / 0.1 = 400;
     * it returns 0 whenever Best is zero, including before any sample.
     */
    fun getEstimate(temperature: Int) : Double {
        if (Best == 0.0) {
            return 0.0
        }
        return maxTime + (temperature - maxCore) / Best
    }

    /**
     * Each measurement needs at least eight values; column 0 is the time, the x axis
     * (Itime).
     */
    fun addData(tempSingleNewMeasurement: List<Double>, tempTarget : Int) {
        // The copy keeps later changes to the caller's list out of the buffered rows.
        var TempBufLine: MutableList<Double> = ArrayList()
        for (ti in tempSingleNewMeasurement)
            TempBufLine.add(ti)
        var time: Double = TempBufLine[0]
        // First call only: fills the ring with zero rows and seeds the running sums from this
        // sample.
        if (firstTime == 1)
        {
            firstTime = 0
            for (i in 0..719) {
                var fillerBuffer: MutableList<Double> = ArrayList()
                for (j in 0..9)
                    fillerBuffer.add(0.0)
                Buffer.add(fillerBuffer)
            }
            iBufferBegin = 0
            iBufferEnd = 1
            Buffer[0] = TempBufLine
            Itime = 0
            for (i in 0..Isensors.size-1)
            {
                txy[i] = TempBufLine[Itime] * TempBufLine[Isensors[i]]
                my[i] = TempBufLine[Isensors[i]]
            }
            txx = TempBufLine[Itime] * TempBufLine[Itime]
            mx = TempBufLine[Itime]
            N = 1.0
            T3rdFirst = TempBufLine[3]
            blendStartFixed = 0.0
            blendStart = 0.0
            blendEnd = 10000000.0
        }
        Buffer[iBufferEnd] = TempBufLine
        if (blendStartFixed == 0.0) {
            // Fixed once, when column 3 first exceeds its starting value by w[5]; column 0 at 100
            // then gives blendEnd = floor(8.931 * 100) = 893.
            if (Buffer[iBufferEnd][3] > T3rdFirst + w[5]) {
                this.blendStart = time
                this.blendEnd = Math.floor((1.0 + w[4]) * time)
                blendStartFixed = 1.0
            }
        }
        // Past time 660, each new sample removes the oldest row from the sums, so from then on the
        // window holds a fixed number of samples.
        if (time > 660.0) {
            txx = txx - Buffer[iBufferBegin][Itime] * Buffer[iBufferBegin][Itime]
            mx = mx - Buffer[iBufferBegin][Itime]
            for (i in 0..Isensors.size-1) {
                txy[i] = txy[i] - Buffer[iBufferBegin][Itime] * Buffer[iBufferBegin][Isensors[i]]
                my[i] = my[i] - Buffer[iBufferBegin][Isensors[i]]
            }
            iBufferBegin++
            if (iBufferBegin == Buffer.size)
                iBufferBegin = 0
            N--
        }
        txx += Buffer[iBufferEnd][Itime] * Buffer[iBufferEnd][Itime]
        mx += Buffer[iBufferEnd][Itime]
        for (i in 0..Isensors.size-1) {
            txy[i] += Buffer[iBufferEnd][Itime] * Buffer[iBufferEnd][Isensors[i]]
            my[i] = my[i] + Buffer[iBufferEnd][Isensors[i]]
        }
        N++
        // Least squares fit of each sensor against time over the buffered window
        val Sxy = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        // Sxx is the spread of the buffered times; while all of them are equal it is zero, and the
        // slopes become infinite or NaN.
        val Sxx = txx - mx * mx / N
        val slope = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        val intercept = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        for (i in 0..Isensors.size-1) {
            Sxy[i] = txy[i] - my[i] * mx / N
            slope[i] = Sxy[i] / Sxx
            // This equals the mean column value minus slope times mean time.
            intercept[i] = (my[i] - slope[i] * mx) / N
        }
        // Weighted slope of the first four sensors, blended towards the last sensor's slope once blendStart is fixed
        var BestSlope = 0.0
        for (i in 0..Isensors.size-1)
            // With slope 0.5 in columns 1-4, BestSlope = 0.5 × (0.196 − 0.061 + 0.567 + 0.203) =
            // 0.4525.
            BestSlope += (if (i <= 3) w[i] else 0.0) * slope[i]
        // Moves linearly from the weighted slope at blendStart to slope[5] alone at blendEnd and beyond.
        if (blendStartFixed != 0.0) {
            // Between the bounds, for example time 496.5 with 100 and 893, the weighted slope and
            // slope[5] each contribute half.
            if (time > blendEnd)
                BestSlope = slope[5]
            else
                BestSlope = ((time - blendStart) * slope[5] + (blendEnd - time) * BestSlope) / (blendEnd - blendStart)
        }
        A5 = intercept[5]
        Best = BestSlope
        // Advances the write slot, wrapping to 0 after row 719.
        iBufferEnd++
        if (iBufferEnd == Buffer.size)
            iBufferEnd = 0
        time = TempBufLine[Itime]
        var Tcore : Double = TempBufLine[7]
        // Both maxima only rise, so getEstimate starts from the latest time and the hottest
        // column-7 reading seen.
        if (time > maxTime)
            maxTime = time
        if (Tcore > maxCore)
            maxCore = Tcore
    }

    companion object {
        private var sensor1CookingAlgo: CookingAlgo? = null
        private var sensor2CookingAlgo: CookingAlgo? = null

        /**
         * Sensor1 and Sensor2 each get a lazily created, shared instance; any other value gets a
         * fresh instance on every call, with sensor left unset.
         */
        fun getInstance(sensor: Sensors): CookingAlgo {
            if (sensor == Sensors.Sensor1) {
                if (sensor1CookingAlgo == null ) {
                    sensor1CookingAlgo = CookingAlgo()
                    sensor1CookingAlgo!!.sensor = Sensors.Sensor1
                }
                return sensor1CookingAlgo!!
            } else if (sensor == Sensors.Sensor2) {
                if (sensor2CookingAlgo == null ) {
                    sensor2CookingAlgo = CookingAlgo()
                    sensor2CookingAlgo!!.sensor = Sensors.Sensor2
                }
                return sensor2CookingAlgo!!
            }
            return CookingAlgo()
        }

        /** Drops the probe's instance, so a new cook's estimate starts from its own samples. */
        fun reset(sensor: Sensors) {
            if (sensor == Sensors.Sensor1) sensor1CookingAlgo = null
            if (sensor == Sensors.Sensor2) sensor2CookingAlgo = null
        }
    }


}
