/*
 * Saves and loads the list of Activity objects as one JSON string under "activitiesjson" in the
 * "MyPref" preferences. Both methods build Gson with the same FULL date style, so that saved dates
 * parse back. Loading returns an empty list when nothing is stored or when reading or parsing
 * throws.
 */
package utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.Activity;

public class Data {

    public static List<Activity> getActivities(Context context)
    {
        try
        {
            SharedPreferences SP = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String activitiesJson = SP.getString("activitiesjson", "");
            if(!activitiesJson.isEmpty())
            {
                Gson gson = new GsonBuilder()
                        .setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
                // The array is copied into an ArrayList, because Arrays.asList alone would give a
                // fixed-size list that callers could not add to or remove from.
                return new ArrayList<Activity>(Arrays.asList(gson.fromJson(activitiesJson, Activity[].class)));
            } else {
                return new ArrayList<Activity>();
            }
        } catch(Exception ex) {
         return new ArrayList<Activity>();
        }
    }

    public static void saveActivities(Context context, List<Activity> activities)
    {
        // The date style must match the one in getActivities, or saved dates will not load.
        Gson gson = new GsonBuilder()
                .setDateFormat(DateFormat.FULL, DateFormat.FULL).create();
        String jsonSaved = gson.toJson(activities);
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString("activitiesjson", jsonSaved).apply();
    }
}
