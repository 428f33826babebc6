/*
 * Renders temperature strings as rows sized so that five fill the list's height, with the row at
 * position 2 highlighted on first display and the rest dimmed.
 */
package adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dk.rallara.R;

import java.util.List;

import utilities.TypefaceUtil;

public class TemperaturesAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> temperatures;
    private boolean firstLoad;

    public TemperaturesAdapter(Context context, List<String> temperatures, boolean firstLoad) {
        // The -1 resource id is never used, because getView inflates its own layout.
        super(context, -1, temperatures);
        this.context = context;
        this.temperatures = temperatures;
        this.firstLoad = firstLoad;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int height = parent.getHeight()/5;
        View rowView = inflater.inflate(R.layout.list_item_temperature, parent, false);
        rowView.setMinimumHeight(height);

        String temperature = temperatures.get(position);
        TextView textView = (TextView) rowView.findViewById(R.id.temperatureTitle);
        // getTextSize returns pixels; if it is more than the row height minus 20 px, the text
        // drops to 35 sp.
        if (textView.getTextSize() > height - 20) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
        }
        textView.setText(temperature);
        textView.setTypeface(TypefaceUtil.Fonts.getRobotoLight(context));

        // Position 2 is fully opaque only the first time it is bound; after that firstLoad is
        // false, so every row, including position 2 when rebound, gets alpha 0.3 and tag 1.
        if (firstLoad && position == 2) {
            firstLoad = false;
            textView.setAlpha(1);
        } else {
            textView.setAlpha((float) 0.3);
            textView.setTag(1);
        }

        return rowView;
    }
}
