/*
 * Formats an end time in one of three modes kept in Configuration by constant name: a 24-hour
 * clock, a 12-hour clock, or the hours and minutes left from now. Each call to format reads the
 * saved mode again, so a toggle takes effect on the next format call.
 */
package utilities;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {

    private final Context context;

    public TimeFormatter(Context ctx) {
        context = ctx;
    }

    /**
     * A missing or unrecognised saved name falls back to ENDTIME_24, because valueOf throws on
     * names it does not know.
     */
    TimeFormat getTimeFormat() {
        String savedTimeFormat = Configuration.getTimeRemainingFormat(context);
        if (savedTimeFormat == null) {
            return TimeFormat.ENDTIME_24;
        } else {
            try {
                return TimeFormat.valueOf(savedTimeFormat);
            } catch (Exception ex) {
                return TimeFormat.ENDTIME_24;
            }
        }
    }
    /**
     * Cycles ENDTIME_24 to REMAINING to ENDTIME_12 and back to ENDTIME_24, saving the new mode
     * each time.
     */
    public void toggleTimeFormat() {
        TimeFormat timeFormat = getTimeFormat();
        switch (timeFormat) {
            case ENDTIME_24:
                setTimeFormat(TimeFormat.REMAINING);
                break;
            case REMAINING:
                setTimeFormat(TimeFormat.ENDTIME_12);
                break;
            case ENDTIME_12:
                setTimeFormat(TimeFormat.ENDTIME_24);
                break;
        }
    }

    void setTimeFormat(TimeFormat timeFormat) {
        Configuration.setTimeRemainingFormat(context, timeFormat.name());
    }

    public Spannable format(Date endTime) {
        TimeFormat format = getTimeFormat();
        if (format == TimeFormat.REMAINING) {
            Date now = new Date();
            long diff = endTime.getTime() - now.getTime();
            // Truncates to whole seconds, so 5,430,900 ms gives 5430 s, which splits into 1 hour
            // and 30 minutes and is shown as 1h30m.
            int remaining = (int)(diff / 1000);
            int hours = remaining / 3600;
            int mins = (remaining % 3600) / 60;
            String timeRemaining;
            timeRemaining = String.format("%dh%02dm", hours, mins);
            // Apply styling to text
            Spannable styledResult = new SpannableString(timeRemaining);
            int hIndex = timeRemaining.indexOf("h");
            int mIndex = timeRemaining.indexOf("m");
            // The unit letters h and m get the 18 dip size span; each letter follows at least one
            // digit, so its index is above zero.
            if (hIndex > 0) {
                styledResult.setSpan(new AbsoluteSizeSpan(18, true), hIndex, hIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (mIndex > 0) {
                styledResult.setSpan(new AbsoluteSizeSpan(18, true), mIndex, mIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return styledResult;
        } else if (format == TimeFormat.ENDTIME_24) {
            String text = new SimpleDateFormat("HH:mm").format(endTime);
            return new SpannableString(text);
        } else {
            String text = new SimpleDateFormat("a hh:mm").format(endTime);
            Spannable result = new SpannableString(text);
            // Spans the first three characters, which with a two-letter marker such as AM are the
            // marker and its space.
            result.setSpan(new AbsoluteSizeSpan(18, true), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return result;
        }
    }




}
