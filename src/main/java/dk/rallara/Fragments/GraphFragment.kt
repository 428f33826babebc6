/*
 * Shows a live line chart of one probe's temperature readings over the time since the cook began,
 * along with the cook's expected finish time. Arguments set in onCreate choose the sensor, a core
 * or ambient view and the header text. A Timer ticks every second, rebuilds the entries from the
 * Connector's probe log on the UI thread, and redraws the chart and the finish time only when the
 * entry count changes. Holding a finger on the chart replays the sensor's cooking data through
 * CookingAlgo into a text table and shares it as a file, or as e-mail text if that fails.
 */
package dk.rallara.Fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import application.MyApplication

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import dk.rallara.R

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import models.Alarm
import models.AlarmTypes
import models.Device
import models.Sensors
import models.TempLog

import utilities.Configuration
import utilities.Connector
import utilities.Cooker
import utilities.CookingAlgo
import utilities.TimeFormatter
import utilities.Utilities

/**
 * The chart gesture and value-selection callbacks are all empty, so the chart's own handling is
 * the only response to them.
 */
class GraphFragment : BaseFragment(), OnChartGestureListener, OnChartValueSelectedListener {

    private lateinit var mChart: LineChart
    private lateinit var mRemainingTimeTxt: TextView
    private lateinit var mRemainingTimeContainer: RelativeLayout

    private lateinit var mCooker: Cooker
    private lateinit var mConnector: Connector

    private var mStrTitle: String? = ""
    private var mStrDescription: String? = ""
    private var mTemperature: Int = 0
    private lateinit var mSensor: Sensors
    private var mAlarms: List<Alarm> = mutableListOf()
    private var mCurrentView: String? = ""
    private var mIconId: Int? = 0

    /**
     * The entries now on the chart; refreshGraph compares its size with a fresh read, and
     * getMinValue and getMaxValue scan it for the axis bounds.
     */
    private var values = arrayListOf<com.github.mikephil.charting.data.Entry>()

    /**
     * One Timer per fragment instance, started in onCreate and cancelled either in onDestroy or by
     * its own task once the fragment has no activity.
     */
    private var timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        mStrTitle = bundle?.getString("title")
        mStrDescription = bundle?.getString("description")
        // The !! throws if the fragment was created without arguments; title and description may
        // stay null.
        mTemperature = bundle!!.getInt("temperature")
        // The "sensor" argument is an ordinal into Sensors.values(), so an index outside the enum
        // throws here.
        mSensor = Sensors.values()[bundle.getInt("sensor")]
        mCurrentView = bundle.getString("view")
        // Bundle.getInt returns 0 for a missing key, and onViewCreated then hides the icon.
        mIconId = bundle.getInt("icon")

        mAlarms = Utilities.getAlarmsForSensor(activity, mSensor, AlarmTypes.AlarmTypeTime)

        mCooker = Cooker.getInstance()
        mConnector = Connector.getInstance()
        // This fills values before the view exists, because onViewCreated uses it for the axis
        // bounds and setData.
        values = getTemperatures()

        // The task starts at once and then runs every 1000 ms on the Timer's background thread, so
        // all chart work goes through runOnUiThread; while the log length is unchanged,
        // refreshGraph returns before it touches the chart.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // A null activity means the fragment is detached, so the timer stops itself.
                if (activity == null) {
                    timer.cancel()
                }
                else {
                    activity?.runOnUiThread {

                        refreshGraph()
                    }
                }
            }
        }, 0, 1000)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRemainingTimeTxt = view.findViewById(R.id.remainingTime)
        mRemainingTimeContainer = view.findViewById(R.id.remainingTimeContainer)
        mRemainingTimeContainer.setBackgroundColor(Color.parseColor(Device.getProbeColorFor(sensor = mSensor)))
        mRemainingTimeContainer.setOnClickListener {
            changeTimeRemainingFormat()
        }

        val txtTitle = view.findViewById<TextView>(R.id.title)
        txtTitle.text = mStrTitle

        val txtDescription = view.findViewById<TextView>(R.id.degrees)
        // Any sensor other than Sensor1 is labelled "sensor 2"; the unit letter follows the
        // Celsius setting, the same one that getTemperatures uses to convert the plotted values.
        txtDescription.text = "${Utilities.convertTemeperature(activity, mTemperature.toFloat())} ${getString(R.string.degrees)}${if (Configuration.getCelsius(activity)) " C" else " F"}${if (mSensor == Sensors.Sensor1) " - sensor 1" else " - sensor 2"}"

        val image = view.findViewById<ImageView>(R.id.icon)
        if (mIconId != null && mIconId!! > 0) {
            image.setImageResource(mIconId!!)
            image.visibility = View.VISIBLE
        }
        else {
            image.visibility = View.INVISIBLE
        }

        // holding a finger on the chart for five seconds exports the raw cooking data
        var isDown = false
        val handler : Handler  = Handler()
        var myRunnable = Runnable { generateLog() }


        mChart = view.findViewById(R.id.chart1)
        mChart.setOnTouchListener({ v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN ->{
                    // The flag keeps repeated ACTION_DOWN events from queuing more than one
                    // export.
                    if (!isDown) {
                        isDown = true
                        handler.postDelayed(myRunnable, 5000)
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                }

                // Lifting or cancelling the touch before five seconds removes the pending export,
                // while ACTION_MOVE does nothing, so a drag that lasts long enough still exports.
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    isDown = false
                    handler.removeCallbacks(myRunnable)
                }
            }
            // Returning false leaves every event to the chart's own onTouchEvent, so its drag and
            // zoom gestures still work.
            v?.performClick()
            false
        })
        mChart.setOnChartGestureListener(this)
        mChart.setOnChartValueSelectedListener(this)
        mChart.setDrawGridBackground(false)
        mChart.setBackgroundColor(Color.TRANSPARENT)

        // no description text
        mChart.description.isEnabled = false

        // enable touch gestures
        mChart.setTouchEnabled(true)
        mChart.axisRight.isEnabled = false

        // enable scaling and dragging
        mChart.isDragEnabled = true
        mChart.setScaleEnabled(true)

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true)

        mChart.axisLeft.textColor = Color.WHITE
        mChart.axisLeft.isGranularityEnabled = true
        // The axis is padded by 2 units on each side, so readings from 20 to 65 give a range of 18
        // to 67.
        mChart.axisLeft.axisMinimum = getMinValue() - 2
        mChart.axisLeft.axisMaximum = getMaxValue() + 2

        mChart.xAxis.textColor = Color.WHITE
        mChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        // X values are millisecond offsets, so the labels show clock times with hours and minutes
        // only.
        mChart.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                return getTimeString(value, false)
            }
        }

        setData()

        mChart.animateX(1000)
        mChart.legend.isEnabled = false

        if (MyApplication.isEmulator()) {
            Handler(Looper.getMainLooper()).post{
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // The timer is scheduled only in onCreate, and a cancelled java.util.Timer cannot take new
        // tasks, so it runs until the fragment is destroyed: a stopped and restarted graph goes on
        // refreshing.
        timer.cancel()
    }

    /**
     * The format is toggled through TimeFormatter, then updateRemainingTime creates its own
     * TimeFormatter to redraw the label.
     */
    private fun changeTimeRemainingFormat() {
        val formatter = TimeFormatter(activity)
        formatter.toggleTimeFormat()

        updateRemainingTime()
    }

    // values are the milliseconds since the cook was started. so if value = 20000 that is 20 seconds after the cook started
    private fun getTimeString(millisSinceStart: Float, includeSeconds: Boolean) : String {
        // The offset is added to the Connector's start date, so a start of 14:05:00 and a value of
        // 20000 give "14:05:20", or "14:05" without seconds.
        val start = mConnector.startDate
        val newDate = Calendar.getInstance()
        newDate.time = start
        newDate.add(Calendar.MILLISECOND, millisSinceStart.toInt())

        return if (includeSeconds)
            SimpleDateFormat("HH:mm:ss").format(newDate.time)
        else
            SimpleDateFormat("HH:mm").format(newDate.time)
    }

    /**
     * Each row is fed to CookingAlgo before the estimate is taken, so the estimate column reflects
     * every row up to and including that one; column 6 of the data is replaced by that estimate in
     * the output.
     */
    private fun generateLog() {
        val logData = mCooker.getCookingDataForSensor(mSensor)
        val targetTemp = mCooker.getTemperatureForSensor(mSensor)
        val icon = mCooker.getIconForSensor(mSensor)

        var title = "quick start"

        // The title is the second "_" piece of the icon's full resource name, so
        // "pkg:drawable/icon_beef" gives "beef", a name with no underscore gives an empty title,
        // and icon 0 keeps "quick start".
        if (icon != 0) {
            val resName = resources.getResourceName(icon)
            if (resName != null && resName != "") {
                val res = resName.split("_")
                if (res.count() > 1) {
                    title = res[1]
                }
                else {
                    title = ""
                }
            }
        }

        val algo = CookingAlgo()

        var result = "time 0 1 2 3 4 estimate core target position\n"
        logData.toMutableList().forEach {
            algo.addData(it, targetTemp)
            var estimate = algo.getEstimate(targetTemp)

            result += it.get(0).toString() + " " + it.get(1).toString() + " " + it.get(2).toString() + " " + it.get(3).toString() + " " + it.get(4).toString() + " " + it.get(5).toString() + " " + estimate.toString() + " " + it.get(7).toString() + " " + targetTemp.toString() + " " + it.get(8).toString() + "\n"
        }

        // createAndShareFile catches errors from writing and sending itself and shows a toast, so
        // this fallback runs only on failures before that point.
        try {
            createAndShareFile(meatType = title, result = result)
        }
        catch (e: Exception) {   // fall back to sharing the data as e-mail text
            shareWithEmail(meatType = title, result = result)
        }
    }

    private fun shareWithEmail(meatType: String, result: String) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        // The rfc822 type asks the chooser for apps that handle mail messages, and the table goes
        // in the body as plain text.
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RallaRa raw data for ${meatType}")
        emailIntent.putExtra(Intent.EXTRA_TEXT, result)
        this.startActivity(Intent.createChooser(emailIntent, "Email:"))
    }

    private fun createAndShareFile(meatType: String, result: String) {
        // create the file

        val path = context?.getExternalFilesDir(null)?.absoluteFile
        // The app-specific external files directory; mkdir below creates only the last level if it
        // is missing.
        val loc = path.toString()

        val directory = File(loc)
        if (!directory.exists())
        {
            directory.mkdir()
        }

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        @SuppressLint("SimpleDateFormat")
        val dateFormat = SimpleDateFormat("ddMMyyyy")
        val dateString = dateFormat.format((Date()))
        // The name is the meat type plus the day, month and year digits, so a second export of the
        // same type on the same day overwrites the file, since FileWriter truncates it.
        val fileName = "$meatType $dateString"
        val file = File(directory, fileName)

        try {
            file.createNewFile()

            val writer = FileWriter(file)
            writer.append(result)
            writer.flush()
            writer.close()

            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "application/text"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RallaRa raw data for ${meatType}")
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.path))
            this.startActivity(Intent.createChooser(emailIntent, "Email:"))
        }
        catch (e: Exception) {
            Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
        }


    }

    /**
     * Redraws only when the number of log entries changes, so a change in readings that keeps the
     * length does not show until a new entry arrives.
     */
    internal fun refreshGraph() {
        val data = getTemperatures()

        if (data.size == values.size) {
            return
        }
        values = data
        // This relies on setData having installed exactly one data set.
        val set1 = (mChart.data.dataSets[0] as LineDataSet)

        set1.values = values
        mChart.axisLeft.isGranularityEnabled = false
        mChart.axisLeft.axisMinimum = getMinValue() - 2
        mChart.axisLeft.axisMaximum = getMaxValue() + 2

        // Both notifications are needed so the data and the chart recompute their bounds before
        // invalidate redraws them.
        mChart.data.notifyDataChanged()
        mChart.notifyDataSetChanged()
        mChart.invalidate()

        updateRemainingTime()
    }

    private fun updateRemainingTime() {
        // The finish time is the sensor's start date plus the remaining seconds, so a 12:00:00
        // start with 5400 left shows 13:30:00; a result of 0 leaves the old text in place.
        if (!mCooker.isCookingOnSensor(mSensor)) return

        val remainingTime = mCooker.getRemainingTimeForTemperature(mTemperature, mSensor)
        if (remainingTime == 0) return

        val milliseconds = mCooker.getStartDateForSensor(mSensor).time + (remainingTime.toLong() * 1000)
        val date = Date(milliseconds)

        if (activity == null) return
        val formatter = TimeFormatter(activity)
        mRemainingTimeTxt.text = formatter.format(date)
    }

    /**
     * Sensor2 reads probe 2's log and every other sensor reads probe 1's; x is each entry's date
     * value, null entries are skipped, and a detached fragment yields an empty list.
     */
    private fun getTemperatures() : ArrayList<Entry> {
        var log: MutableList<TempLog?> = mConnector.probe1TempLog.toMutableList()
        if (mSensor == Sensors.Sensor2) {
            log = mConnector.probe2TempLog.toMutableList()
        }

        val values = arrayListOf<com.github.mikephil.charting.data.Entry>()
        log.forEach {
            if (it != null){
                // A null mCurrentView is not equal to "core", so it plots the ambient temperature.
                var temp = if (mCurrentView.equals("core")) it.coreTemp else it.ambientTemp
                if (activity != null) {
                    if (!Configuration.getCelsius(activity)) {
                        temp = Utilities.convertToFahrenheitRaw(temp)
                    }
                    values.add(Entry(it.date.toFloat(), temp))
                }
            }
        }

        return values
    }

    private fun getMaxValue() : Float {
        // Starting at 0 means a list of only negative values, or an empty one, returns 0.
        var max = 0.0f

        values.forEach {
            if (it.y > max) {
                max = it.y
            }
        }
        return max
    }

    fun getMinValue() : Float {
        // An empty list returns the starting 999999.
        var min = 999999.0f

        values.forEach {
            if (it.y < min) {
                min = it.y
            }
        }
        return min
    }

    /**
     * Builds a single white line with circles, value labels, fill and highlighting turned off; the
     * later setDrawFilled(false) overrides the earlier true.
     */
    fun setData() {
        val set1 = LineDataSet(values, "DataSet 1")
        set1.setDrawIcons(false)
        set1.setDrawCircles(false)
        set1.color = Color.WHITE
        set1.setCircleColor(Color.WHITE)
        set1.lineWidth = 1f
        set1.setDrawCircleHole(false)
        set1.circleRadius = 3f
        set1.setDrawCircleHole(false)
        set1.valueTextSize = 9f
        set1.setDrawFilled(true)
        set1.formLineWidth = 1f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.formSize = 15f

        set1.setDrawFilled(false)
        set1.setDrawValues(false)
        set1.setHighlightEnabled(false)

        val dataSets = arrayListOf<ILineDataSet>()
        dataSets.add(set1) // add the data sets

        // create a data object with the data sets
        val data = LineData(dataSets)

        // set data
        mChart.data = data
    }

    /**
     * The gesture and selection callbacks below are left empty on purpose, since the chart's
     * built-in touch handling is all the graph needs.
     */
    override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

    }

    override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {

    }

    override fun onChartLongPressed(me: MotionEvent?) {

    }

    override fun onChartDoubleTapped(me: MotionEvent?) {

    }

    override fun onChartSingleTapped(me: MotionEvent?) {

    }

    override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {

    }

    override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {

    }

    override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {

    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {

    }

    override fun onNothingSelected() {

    }

}
