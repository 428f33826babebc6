/*
 * Shows one page of visual items: an image, a title, a temperature text and a colored background,
 * all taken from the fragment's arguments. The back and forward buttons pass presses to the parent
 * fragment through IViewPagerEvents. Either button can be hidden through an argument.
 */
package dk.rallara.Fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.rallara.R;

import interfaces.IViewPagerEvents;

import utilities.TypefaceUtil;

public class VisualItemFragment extends BaseFragment {

    private String title;
    private String meatFinishType;
    private String temperatureText;
    private int temperature;
    private String backgroundColor;
    private boolean backHidden;
    private boolean forwardHidden;
    private int imageDrawableId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every value comes from the arguments, so they must be set before the fragment is shown;
        // missing ints read as 0 and missing booleans as false.
        Bundle bundle = this.getArguments();
        title = bundle.getString("title");
        meatFinishType = bundle.getString("meatFinishType");
        temperatureText = bundle.getString("temperatureText");
        temperature = bundle.getInt("temperature");
        backHidden = bundle.getBoolean("backhidden");
        forwardHidden = bundle.getBoolean("forwardhidden");
        backgroundColor = bundle.getString("backgroundColor");
        imageDrawableId = bundle.getInt("image");
        return inflater.inflate(R.layout.fragment_visual_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setFontForTextView(R.id.title, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.temperatureTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));

        ImageView imageAlarmTime = ((ImageView) view.findViewById(R.id.imageAlarmTime));
        imageAlarmTime.setImageResource(imageDrawableId);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.temperatureTitle)).setText(temperatureText);
        // INVISIBLE keeps a hidden button's space so the layout does not shift, and a hidden
        // button keeps its listener but cannot be tapped.
        if (backHidden)
            view.findViewById(R.id.btnPrevious).setVisibility(View.INVISIBLE);
        if (forwardHidden)
            view.findViewById(R.id.btnForward).setVisibility(View.INVISIBLE);

        // backgroundColor must be a string that Color.parseColor accepts, such as "#RRGGBB", or
        // this line throws.
        view.findViewById(R.id.view).setBackgroundColor(Color.parseColor(backgroundColor));

        view.findViewById(R.id.btnPrevious).setOnClickListener(new View.OnClickListener() {
            // The parent fragment must implement IViewPagerEvents, or the cast throws
            // ClassCastException when the button is clicked.
            @Override
            public void onClick(View v) {
                ((IViewPagerEvents) getParentFragment()).backPressed();
            }
        });

        view.findViewById(R.id.btnForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((IViewPagerEvents) getParentFragment()).forwardPressed();
            }
        });
    }
}
