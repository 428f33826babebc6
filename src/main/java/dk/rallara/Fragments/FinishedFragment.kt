/*
 * Shown when a probe's cook is done: it reads the sensor from the arguments, styles the title and
 * plays a sound. For a cloud session the button just returns to the root screen. Otherwise it
 * builds an Activity from the cooker's per-sensor state and saves it through DataProvider, uploads
 * the sample data once the new id is known, then leaves and broadcasts a request to show the
 * profile.
 */
package dk.rallara.Fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import dk.rallara.R

import java.util.Date

import models.Activity
import models.Device
import models.Sensors

import providers.DataProvider
import providers.OnSuccessListener

import utilities.Configuration
import utilities.Connector
import utilities.Cooker
import utilities.TypefaceUtil.Fonts

class FinishedFragment : BaseFragment() {


    /**
     * Sensor whose cook finished; every per-sensor cooker lookup below reads it.
     */
    private var mSensor: Sensors? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Arguments must exist and hold "sensor" as a valid Sensors ordinal, or the !! or the
        // array index throws.
        mSensor = Sensors.values()[arguments!!.getInt("sensor")]

        return inflater.inflate(R.layout.fragment_finished, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val typeface = Fonts.getPodkova(activity)
        setFontForTextView(R.id.title, typeface)

        val typefaceRoboto = Fonts.getRobotoMedium(activity)
        setFontForButton(R.id.btnCreateNewActivity, typefaceRoboto)


        view.findViewById<View>(R.id.btnCreateNewActivity).setOnClickListener {
            // Disabled at once so that repeated taps cannot start a second save.
            it.isEnabled = false

            val cooker = Cooker.getInstance()

            if (cooker.isFromCloud){
                hideLoader()
                popToRootFragment()
            }else{
                createNewActivityAndGoToMyProfile()


            }
        }

        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.your_food_is_done)

        playSound()
    }


    private fun createNewActivityAndGoToMyProfile(){
        // Returns if the fragment is detached. The local val below shadows this property, so the
        // callback reaches the fragment's activity through the qualified this.
        activity ?: return

        val cooker = Cooker.getInstance()
        val userId = currentUserId!!
        val activity = Activity()
        activity.title = cooker.getTitleForSensor(mSensor)
        activity.cookingType = cooker.getTitleForSensor(mSensor)
        activity.type = cooker.getFoodTypeForSensor(mSensor).name

        activity.foodCategory = cooker.getFoodTypeForSensor(mSensor).name
        activity.foodSubcategory = cooker.getFoodSubcategoryForSensor(mSensor)?:""
        // Any sensor other than Sensor1 takes the second probe's ambient reading.
        activity.ambientTemperature = if (mSensor === Sensors.Sensor1) {
            Device.probe1AmbientTemperature.toLong()
        } else {
            Device.probe2AmbientTemperature.toLong()
        }

        Log.d("cookingduration", (Date().getTime() - cooker.getStartDateForSensor(mSensor).time).toString() )

        val durationMillis: Long = Date().getTime() - cooker.getStartDateForSensor(mSensor).time
        // Hours are truncated and take priority over minutes: 5,400,000 ms gives "1 h", and
        // 2,700,000 ms gives 0 hours, so it is stored as "45 min".
        val hours: Long = durationMillis / 1000 / 60 / 60
        val minutes: String = (durationMillis / 1000 / 60 % 60).toString()


        activity.duration = if (hours > 0) {
            "$hours h"
        } else {
            "$minutes min"
        }

        activity.celsius = Configuration.getCelsius(requireActivity())
        activity.temperature = cooker.getTemperatureForSensor(mSensor).toLong()

        activity.userId = userId

        activity.startDate = Connector.getInstance().startDate
        activity.date = Date()


        // Copied into one list so that the same samples feed both the average and the JSON upload.
        val cookingData = cooker.getCookingDataForSensor(mSensor!!).toMutableList()

        // Index 9 of each sample holds the ambient temperature
        val cookingDataForCalc = cookingData.filter { subarray: List<Double> -> subarray.size >= 10  }
        // Rows with fewer than ten entries were dropped, so get(9) stays in range. If no rows
        // remain, average() is NaN and toLong() turns it into 0.
        val ambientTemperature = cookingDataForCalc.map { m -> m.get(9)  }
        activity.avgAmbientTemperature = ambientTemperature.average().toLong()


        val dataProvider = DataProvider()
        showLoader()
        // The upload needs the id that createActivity returns, so it starts only inside this
        // callback.
        dataProvider.createActivity(activity, object: OnSuccessListener<String>{
            override fun onSuccess(result: String) {
                activity.id = result

                val gson = Gson();
                val cookingDataJson = gson.toJson(cookingData)

                dataProvider.uploadActivityCookingData(activity, cookingDataJson, object: OnSuccessListener<Uri>{
                    override fun onSuccess(result: Uri) {

                        // Returns if the fragment was detached while the calls ran, because the
                        // steps below need an attached activity.
                        this@FinishedFragment.activity ?: return


                        hideLoader()
                        popToRootFragment()

                        // Sent after popping to root, asking listeners on action "cp" to show the
                        // profile.
                        val i = Intent("cp")
                        i.putExtra("key","goToProfile")
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(i)


                        popFragment()
                    }

                })


            }

        })
    }
}
