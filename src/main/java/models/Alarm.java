/*
 * Holds one alarm setting and builds its key and display text from Value, whose meaning depends on
 * the AlarmTypes passed in.
 */
package models;

import android.content.Context;

import dk.rallara.R;

import java.io.Serializable;

public class Alarm implements Serializable {
    public String Title = "";
    public String Description = "";
    public int Value;
    public boolean IsSet;

    public String getKey(AlarmTypes types){
        // Plain concatenation: Title "A", Description "", Value 5 and AlarmTypeTime give
        // "A5AlarmTypeTime".
        return Title + Description + Value + types.name();
    }

    public String getTitle(Context context, AlarmTypes alarmType) {
        String value = "";
        // Time alarms show Value divided by 60 with integer division, so 300 gives 5 and 90 gives
        // 1. Temperature alarms use the singular string only when Value is 1.
        if (alarmType == AlarmTypes.AlarmTypeTime)
            value = context.getString(R.string.x_mins_before).replace("%x%",
                    String.valueOf(Value / 60));
        else
            value = (Value == 1 ? context.getString(R.string.x_degrees_before) : context.getString(R.string.x_degrees_before_plural))
                    .replace("%x%", String.valueOf(Value));

        return value;
    }
}
