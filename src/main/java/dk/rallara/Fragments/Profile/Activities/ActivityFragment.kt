/*
 * Shows one cooking activity read from the fragment arguments: its title, duration, temperatures,
 * description, food-type icon and image slider, plus two line charts drawn from cooking data
 * fetched asynchronously. onCreate must run first, because it fills activityModel and every other
 * method reads it. When DataProvider delivers bytes, they are parsed as JSON into cookingData.
 * getTemperatures then turns one column of those rows into chart entries, and setupChart draws
 * them and hides that chart's progress bar. The share buttons either hand the image URLs to the
 * Facebook ShareDialog, or save the first image as a PNG and offer it through a system share
 * chooser.
 */
package dk.rallara.Fragments.Profile.Activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.gson.Gson
import com.smarteist.autoimageslider.SliderLayout
import com.smarteist.autoimageslider.SliderView
import com.squareup.picasso.Picasso

import dk.rallara.Fragments.BaseFragment
import dk.rallara.R

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import models.Activity

import providers.DataProvider
import providers.OnSuccessListener

import utilities.Configuration
import utilities.Utilities

class ActivityFragment : BaseFragment() {

    /**
     * Set in onCreate from the "activity" argument; reading it before onCreate has run throws.
     */
    lateinit var activityModel : Activity
    /**
     * Rows parsed from the fetched JSON, where column 0 is elapsed seconds and columns 7 and 9
     * hold temperatures; it stays null until the data callback runs.
     */
    var cookingData : Array<Array<Float?>>? = null
    val dp: DataProvider = DataProvider()
    private var test = 1
    // Picasso holds a target only weakly: this keeps the Instagram share's until its image is in.
    private var shareTarget: com.squareup.picasso.Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the "activity" argument is missing or is not an Activity, so callers
        // must supply it under that key.
        activityModel = arguments?.getSerializable("activity") as Activity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toolbarTitle).setText(activityModel.title)
        requireView().findViewById<TextView>(R.id.txtName).setText(activityModel.title)

        requireView().findViewById<Button>(R.id.btnEdit).setOnClickListener {
            goToEditActivityFragment(activityModel)
        }

        requireView().findViewById<Button>(R.id.btnFacebook).setOnClickListener {
            shareOnFacebook()
        }
        requireView().findViewById<Button>(R.id.btnInstagram).setOnClickListener {
            shareOnInstagram()
        }

        dp.getActivityCookingData(activityModel, object: OnSuccessListener<ByteArray?> {
            override fun onSuccess(result: ByteArray?) {

                // the fragment's view may be gone by the time the data arrives
                if (this@ActivityFragment.view == null)
                    return

                // A null result hides both chart containers, so neither chart nor its progress bar
                // is shown.
                if (result == null) {
                    requireView().findViewById<ConstraintLayout>(R.id.mChartContainer).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.mChartContainerAmbient).visibility = View.GONE
                    return
                }

                // Kotlin's String(ByteArray) decodes as UTF-8; the JSON must be an array of
                // numeric arrays, e.g. [[0,…],[60,…]].
                val str = String(result)
                cookingData = Gson().fromJson(str, Array<Array<Float?>>::class.java)

                // Column 7 feeds the core chart and column 9 the ambient chart.
                val coreTemperatures = getTemperatures(7)
                // Every row needs non-null values at indexes 0, 7 and 9, or getTemperatures throws
                // on its !! operators.
                val ambientTemperatures = getTemperatures(9)
                // requireView cannot throw here because the callback already returned when the
                // view was null.
                setupChart(requireView().findViewById(R.id.mChart), coreTemperatures, requireView().findViewById(R.id.mChartProgress))
                setupChart(requireView().findViewById(R.id.mChartAmbient), ambientTemperatures, requireView().findViewById(R.id.mChartProgressAmbient))
            }
        })

        requireView().findViewById<TextView>(R.id.duration).setText(activityModel.duration)
        requireView().findViewById<TextView>(R.id.coreTemp).setText(activityModel.temperature.toString() + "\n" + getString(R.string.degrees))
        requireView().findViewById<TextView>(R.id.ambientTemp).setText(activityModel.ambientTemperature.toString() + "\n" + getString(R.string.degrees))
        requireView().findViewById<TextView>(R.id.txtDescription).setText(activityModel.text)

        val type = activityModel.type
        // An unrecognised type hides the icon with INVISIBLE, so its layout space is kept.
        when (type) {
            "Meat" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_food_type_meat)
            "Bakery" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_bread)
            "Vegetables" -> requireView().findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.icon_vegetables)
            else -> requireView().findViewById<ImageView>(R.id.icon).visibility = View.INVISIBLE
        }

        this.setupSlideshow()
    }

    private fun setupSlideshow() {
        // The list is copied so that the placeholder image can be added without changing
        // activityModel.images.
        val list = activityModel.images.toMutableList()
        if (activityModel.images.isEmpty())
            list.add("http://images.example/images/bg_profile2.png")

        requireView().findViewById<SliderLayout>(R.id.slideShow).scrollTimeInSec = 100000

        // One SliderView is added per URL, in list order; its click listener does nothing.
        for(data: String in list) {
            val sliderView = SliderView(context)
            sliderView.setImageUrl(data)
            sliderView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            sliderView.setOnSliderClickListener {
            }
            requireView().findViewById<SliderLayout>(R.id.slideShow).addSliderView(sliderView)
        }
    }

    /**
     * Uses the same "activity" key that onCreate reads, so EditActivityFragment receives the same
     * kind of argument.
     */
    private fun goToEditActivityFragment(activity: Activity) {
        val bundle = Bundle()
        bundle.putSerializable("activity", activity)

        val fragment = EditActivityFragment()
        fragment.arguments = bundle

        goToFragment(fragment, "editActivityFragment")
    }

    private fun shareOnInstagram() {

        // With no images, only the alert is shown and nothing is downloaded.
        if (activityModel.images.isEmpty()) {
            showTakePhotosAlert()
            return
        }

        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        // Only the first image URL is shared; the chooser opens only after Picasso delivers the
        // bitmap.
        Picasso.get()
            .load(activityModel.images.first())
            .into(object : com.squareup.picasso.Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                    // A null context means the fragment was detached while the image loaded, so
                    // there is nowhere to start the chooser from.
                    if (context == null) return

                    // Without a written file there is nothing to share.
                    val bmpUri = getLocalBitmapUri(bitmap!!, context!!)
                    if (bmpUri == Uri.EMPTY) return

                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
                    startActivity(Intent.createChooser(shareIntent, "Share Image"))
                }

                // A failed load is ignored, so the user gets no chooser and no message.
                override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {}

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }.also { shareTarget = it })
    }

    /**
     * Writes the bitmap as a PNG into the app's external Pictures directory and returns a file Uri
     * for it. The name carries System.currentTimeMillis(), so each share makes a new file. PNG is
     * lossless, so the quality value 90 has no effect. An IOException is printed and Uri.EMPTY is
     * returned, which shareOnInstagram treats as nothing to share.
     */
    fun getLocalBitmapUri(bmp: Bitmap, context: Context): Uri {
        var bmpUri: Uri = Uri.EMPTY
        try {
            val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")
            val out = FileOutputStream(file)
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            bmpUri = Uri.fromFile(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }

    private fun shareOnFacebook() {
        if (activityModel.images.isEmpty()) {
            showTakePhotosAlert()
            return
        }

        val photos = ArrayList<SharePhoto>()
        // Each image URL becomes its own SharePhoto, so all images go into one post, in list
        // order.
        for (pic in activityModel.images) {
            try {
                val photo = SharePhoto.Builder()
                    .setImageUrl(Uri.parse(pic))
                    .build()
                photos.add(photo)
            } catch (ex: FileNotFoundException) {
                ex.printStackTrace()
            }
        }
        val content = SharePhotoContent.Builder()
            .addPhotos(photos)
            .build()
        val share = ShareDialog(requireActivity())

        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            share.show(content)
        } else if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            ShareDialog.show(requireActivity(), content)
        } else {
            Toast.makeText(activity, "Please install Facebook app first.", Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun showTakePhotosAlert() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Please add some photos first!")
            .setCancelable(true)
            .setPositiveButton(getString(R.string.ok)) { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Configures a chart for a single temperature series. The left axis is padded by 2 degrees on
     * each side: entries from 20 to 80 give an axis from 18 to 82. X labels are clock times from
     * getTimeString, and the progress bar is hidden once the data is set.
     */
    private fun setupChart(
        chart: LineChart,
        temperatures:  ArrayList<Entry>,
        mChartProgress: ProgressBar
    ) {

        chart.setDrawGridBackground(false)
        chart.setBackgroundColor(Color.TRANSPARENT)

        // no description text
        chart.description.isEnabled = false

        // enable touch gestures
        chart.setTouchEnabled(true)

        chart.axisRight.isEnabled = false

        // enable scaling and dragging
        chart.isDragEnabled = true
        chart.setScaleEnabled(true)

        // force pinch zoom along both axis
        chart.setPinchZoom(true)

        chart.axisLeft.textColor = Color.WHITE
        chart.axisLeft.isGranularityEnabled = true

        chart.xAxis.textColor = Color.WHITE
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, axis: AxisBase?): String {

                return getTimeString(value, false)
            }
        }

        val dataSets: ArrayList<ILineDataSet> = arrayListOf()
        dataSets.add(this.getDataSet(temperatures))

        val data = LineData(dataSets)

        // Both bounds are computed from the same entries the chart draws, so they stay in the same
        // unit, Celsius or Fahrenheit.
        chart.axisLeft.axisMinimum = getMinValue(temperatures) - 2
        chart.axisLeft.axisMaximum = getMaxValue(temperatures) + 2

        // set data
        chart.data = data

        // The data and the chart are both told of the change before the redraw, then the line is
        // animated along X over 1000 ms.
        chart.data.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.invalidate()
        chart.animateX(1000)

        val l: Legend = chart.legend
        l.isEnabled = false

        mChartProgress.visibility = View.GONE
    }

    /**
     * Turns an X value into a wall-clock time by adding its whole seconds to the activity's start
     * date, in the default time zone. For example, a start of 14:05:00 plus 90.7 gives 14:06:30,
     * shown as "14:06" when includeSeconds is false.
     */
    private fun getTimeString(seconds: Float, includeSeconds: Boolean): String {

        val startDate = activityModel.startDate
        val cal = Calendar.getInstance()
        cal.time = startDate
        cal.add(Calendar.SECOND, seconds.toInt())

        return if (includeSeconds)
            SimpleDateFormat("HH:mm:ss").format(cal.time)
        else
            SimpleDateFormat("HH:mm").format(cal.time)
    }

    /**
     * Gives a thin white line with no circles, values, fill or highlight. The later
     * setDrawFilled(false) overrides the earlier true, because the last call wins.
     */
    private fun getDataSet(values: ArrayList<Entry>): ILineDataSet {
        val set: LineDataSet
        set = LineDataSet(values, "DataSet 1")
        set.setDrawIcons(false)
        set.setDrawCircles(false)
        set.color = Color.WHITE
        set.setCircleColor(Color.WHITE)
        set.lineWidth = 1f
        set.setDrawCircleHole(false)
        set.circleRadius = 3f
        set.setDrawCircleHole(false)
        set.valueTextSize = 9f
        set.setDrawFilled(true)
        set.formLineWidth = 1f
        set.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set.formSize = 15f
        set.setDrawFilled(false)
        set.setDrawValues(false)
        set.isHighlightEnabled = false
        return set
    }

    /**
     * Builds one entry per row, taking Y from the given column and X from column 0 truncated to
     * whole seconds (61.8 becomes 61). The Celsius setting is checked for each row; when it is
     * off, the value goes through convertToFahrenheitRaw. Requires cookingData to be set, which
     * only the data callback does.
     */
    private fun getTemperatures(index: Int) : ArrayList<Entry> {

        val values = ArrayList<Entry>()

        for (step in cookingData!!) {

            var temp = step[index]
            if (!Configuration.getCelsius(context))
                temp = Utilities.convertToFahrenheitRaw(temp!!)

            values.add(Entry(step[0]!!.toInt().toFloat(), temp!!))
        }

        return values
    }

    private fun getMaxValue(temperatures: ArrayList<Entry>): Float {
        // Starting from 0 means the result is never below 0: if every entry is -5, this returns 0.
        var max = 0f
        for (entry in temperatures) {
            if (entry.y > max) {
                max = entry.y
            }
        }
        return max
    }

    fun getMinValue(temperatures: ArrayList<Entry>): Float {
        // Starting from 999999 means an empty list returns 999999.
        var min = 999999f
        for (entry in temperatures) {
            if (entry.y < min) {
                min = entry.y
            }
        }
        return min
    }
}
