/*
 * Turns a list of Activity records into RecyclerView rows and reports taps through two Rx
 * subjects: one for a tap on the row and one for its delete button. onBindViewHolder copies the
 * title, cooking type, duration, formatted date and two temperature values into the holder. It
 * also rewires both click listeners to the activity bound at that moment.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import dk.rallara.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import models.Activity
import rx.subjects.PublishSubject
import viewholders.ActivityViewHolder

class ActivitiesAdapter(
    private val mContext: Context,
    var mActivities: List<Activity>
) : RecyclerView.Adapter<ActivityViewHolder>() {

    /**
     * Both subjects are nullable and fired with safe calls, so setting either to null silences
     * that event without breaking the click handlers.
     */
    var onActivitySelected: PublishSubject<Activity>? = PublishSubject.create()
    var onActivityDelete: PublishSubject<Activity>? = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_activity, parent, false)
        return ActivityViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activity = mActivities[position]
        holder.txtTitle.text = activity.title
        holder.txtSubtitle.text = activity.cookingType
        holder.txtDuration.text = activity.duration
        holder.txtDate.text = formatDate(activity.date)
        holder.txtTargetTemperature.text = "${activity.temperature}"
        holder.txtPeakTemperature.text = "${activity.avgAmbientTemperature}"

        holder.btnDelete.setOnClickListener {
            onActivityDelete?.onNext(activity)
        }

        holder.container.setOnClickListener {
            onActivitySelected?.onNext(activity)
        }
    }

    override fun getItemCount(): Int {
        return mActivities.size
    }

    override fun getItemViewType(position: Int): Int {
        return 1
    }

    /**
     * Ids equal positions, so an activity's id changes whenever rows are inserted, removed or
     * reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Formats an absolute date. The year is left out only when it matches the
     * current calendar year.
     */
    private fun formatDate(time: Date): String {
        // Only the YEAR fields are compared, so an activity from a few days ago still shows its
        // full year once the calendar year has changed.
        val calendar = Calendar.getInstance()
        calendar.time = time

        val currentDate = Calendar.getInstance()
        currentDate.time = Date()

        return when {
            calendar[Calendar.YEAR] == currentDate[Calendar.YEAR] -> {
                SimpleDateFormat("dd.MM. HH:mm").format(time)
            }
            else -> {
                SimpleDateFormat("dd.MM.yyyy HH:mm").format(time)
            }
        }
    }

    /**
     * The values are Long because SECOND_MILLIS is 1000L, so the products do not overflow Int.
     * DAY_MILLIS is 86,400,000 and MONTH_MILLIS is 30 days. YEAR_MILLIS is 12 such months, or 360
     * days, which is 31,104,000,000.
     */
    companion object {
        private const val SECOND_MILLIS = 1000L
        private const val MINUTE_MILLIS = (60 * SECOND_MILLIS)
        private const val HOUR_MILLIS = (60 * MINUTE_MILLIS)
        private const val DAY_MILLIS = (24 * HOUR_MILLIS)
        private const val MONTH_MILLIS = (30 * DAY_MILLIS)
        private const val YEAR_MILLIS = (12 * MONTH_MILLIS)
    }
}
