/*
 * Shows the cooking target picked on earlier screens (a food image, a doneness title, a background
 * colour and a temperature) and lets the user start cooking or edit the temperature. Arguments are
 * read once in onCreate. A local receiver on the action cp can later replace the temperature and
 * redraw the screen. setupView runs on every onResume and again from the receiver, and it must run
 * before the start button is used, because it sets the temperature tag that goToStartedFragment
 * reads. Both buttons pass the current state on to the next screen in a new Bundle.
 */
package dk.rallara.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.rallara.R;

import models.FoodType;
import models.Sensors;

import utilities.Configuration;
import utilities.TypefaceUtil;
import utilities.Utilities;

public class StartInfoFragment extends BaseFragment {

    TextView textViewTitle;
    TextView txtViewDegrees;
    /**
     * Holds the temperature as received. setupView converts it for display, while the view tag and
     * the outgoing bundles keep this unconverted value.
     */
    private int temperature;
    private final boolean isEdit = false;

    private String meatType;
    private String cookingType;
    private String meatFinishType;
    private Sensors mSensor;
    private int mIconId;
    private FoodType foodType;


    /**
     * Kept from onViewCreated so that setupView, which the receiver also calls, can find the
     * layout and the image.
     */
    View mainView;
    public StartInfoFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getArguments must not be null here. Missing string keys leave the fields null, and a
        // missing temperature reads as 0.
        Bundle bundle = getArguments();

        meatType = bundle.getString("meatType");
        cookingType = bundle.getString("cookingType");
        meatFinishType = bundle.getString("meatFinishType");

        temperature = bundle.getInt("temperature");

        // The sensor ordinal must be a valid index into Sensors.values(), otherwise this line
        // throws.
        mSensor = Sensors.values()[bundle.getInt("sensor")];
        mIconId = bundle.getInt("icon");

        foodType = (FoodType) bundle.getSerializable("foodType");

        // Paired with the unregister call in onDetach. getActivity is available here because
        // onCreate follows attachment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("cp"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewTitle = view.findViewById(R.id.title);
        txtViewDegrees = view.findViewById(R.id.temperatureTitle);

        setFontForTextView(R.id.title, TypefaceUtil.Fonts.getPodkova(getActivity()));
        setFontForTextView(R.id.temperatureTitle, TypefaceUtil.Fonts.getPodkova(getActivity()));

        mainView = view;

        view.findViewById(R.id.btnTemperature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTemperatureFragment();
            }
        });
        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStartedFragment();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        setupView();
    }

    private void setupView() {
        LinearLayout layout = mainView.findViewById(R.id.view);
        ImageView imageView = mainView.findViewById(R.id.imageAlarmTime);

        // With no meat type only the temperature is shown, and the text set in this branch is
        // overwritten by the common code at the end of the method.
        if (meatType == null) {
            // Nothing in this method makes the title visible again, so once hidden it stays hidden
            // on later redraws.
            textViewTitle.setVisibility(View.GONE);
            String temp = "" + Utilities.convertTemeperature(getActivity(), temperature) + " degrees " + (Configuration.getCelsius(getActivity()) ? "C" : "F");
            txtViewDegrees.setText(temp);
            txtViewDegrees.setTag(temperature);
        }

        // Every meat type follows one pattern. With no finish, the title is hidden and the plain
        // image is shown. A known finish sets the title, the background colour and a matching
        // image, and an unknown finish changes nothing. Beef accepts five finishes; for example,
        // medium-rare gives the title Medium rare.
        if (meatType != null && meatType.equals("beef")) {
            if (meatFinishType == null) {
                textViewTitle.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.beef);
            } else {
                if (meatFinishType.equals("rare")) {
                    textViewTitle.setText("Rare");
                    layout.setBackgroundColor(Color.parseColor("#691920"));
                    imageView.setImageResource(R.drawable.beef_rare);
                } else if (meatFinishType.equals("medium-rare")) {
                    textViewTitle.setText("Medium rare");
                    layout.setBackgroundColor(Color.parseColor("#91282d"));
                    imageView.setImageResource(R.drawable.beef_medium_rare);
                } else if (meatFinishType.equals("medium")) {
                    textViewTitle.setText("Medium");
                    layout.setBackgroundColor(Color.parseColor("#b43232"));
                    imageView.setImageResource(R.drawable.beef_medium);
                } else if (meatFinishType.equals("medium-done")) {
                    textViewTitle.setText("Medium done");
                    layout.setBackgroundColor(Color.parseColor("#af4b46"));
                    imageView.setImageResource(R.drawable.beef_medium_done);
                } else if (meatFinishType.equals("well-done")) {
                    textViewTitle.setText("Well done");
                    layout.setBackgroundColor(Color.parseColor("#cd8c6e"));
                    imageView.setImageResource(R.drawable.beef_well_done);
                }
            }
        }

        if (meatType != null && meatType.equals("pork")) {
            if (meatFinishType == null) {
                textViewTitle.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.pork);
            } else {
                if (meatFinishType.equals("medium")) {
                    textViewTitle.setText("Medium");
                    layout.setBackgroundColor(Color.parseColor("#b43232"));
                    imageView.setImageResource(R.drawable.pork_medium);
                } else if (meatFinishType.equals("well-done")) {
                    textViewTitle.setText("Well done");
                    layout.setBackgroundColor(Color.parseColor("#cd8c6e"));
                    imageView.setImageResource(R.drawable.pork_well_done);
                }
            }
        }

        // Poultry and seafood accept only well-done. They reuse their plain image for it and
        // change just the title and the background.
        if (meatType != null && meatType.equals("poultry")) {
            if (meatFinishType == null) {
                textViewTitle.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.poultry);
            } else {
                if (meatFinishType.equals("well-done")) {
                    textViewTitle.setText("Well done");
                    layout.setBackgroundColor(Color.parseColor("#cd8c6e"));
                    imageView.setImageResource(R.drawable.poultry);
                }
            }
        }

        if (meatType != null && meatType.equals("seafood")) {
            if (meatFinishType == null) {
                textViewTitle.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.seafood);
            } else {
                if (meatFinishType.equals("well-done")) {
                    textViewTitle.setText("Well done");
                    layout.setBackgroundColor(Color.parseColor("#cd8c6e"));
                    imageView.setImageResource(R.drawable.seafood);
                }
            }
        }

        if (meatType != null && meatType.equals("lamb")) {
            if (meatFinishType == null) {
                textViewTitle.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.lamb);
            } else {
                if (meatFinishType.equals("medium")) {
                    textViewTitle.setText("Medium");
                    layout.setBackgroundColor(Color.parseColor("#b43232"));
                    imageView.setImageResource(R.drawable.lamb_medium);
                } else if (meatFinishType.equals("medium-done")) {
                    textViewTitle.setText("Medium done");
                    layout.setBackgroundColor(Color.parseColor("#af4b46"));
                    imageView.setImageResource(R.drawable.lamb_medium_done);
                } else if (meatFinishType.equals("well-done")) {
                    textViewTitle.setText("Well done");
                    layout.setBackgroundColor(Color.parseColor("#cd8c6e"));
                    imageView.setImageResource(R.drawable.lamb_well_done);
                }
            }
        }


        // This part always runs, for every meat type. It shows the converted value, then degrees,
        // then C or F from the stored unit, for example 63 degrees C. The tag keeps the raw
        // temperature for goToStartedFragment.
        int degrees = Utilities.convertTemeperature(getActivity(),temperature);
        String temp = "" + degrees + " degrees ".replace(String.valueOf(degrees), String.valueOf(Utilities.convertTemeperature(getActivity(), degrees)));
        temp += (Configuration.getCelsius(getActivity()) ? "C" : "F");
        txtViewDegrees.setText(temp);
        txtViewDegrees.setTag(temperature);
    }

    private void goToStartedFragment() {
        Bundle bundle = new Bundle();
        // The title text is passed even when the title is hidden, in which case it is whatever the
        // layout or an earlier redraw left there.
        bundle.putString("mStrTitle", textViewTitle.getText().toString());
        bundle.putString("strDegrees", txtViewDegrees.getText().toString());
        // setupView sets the tag, and onResume runs it before the button can be pressed, so the
        // unboxing cast finds an Integer.
        bundle.putInt("mTemperature", (int) txtViewDegrees.getTag());
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putInt("icon", mIconId);
        bundle.putSerializable("foodType", foodType);

        StartedFragment fragment = new StartedFragment();
        fragment.setArguments(bundle);

        goToFragment(fragment, "startedFragment");
    }

    private void goToTemperatureFragment() {
        Bundle bundle = new Bundle();
        bundle.putString("meatType", meatType);
        bundle.putString("meatFinishType", meatFinishType);
        // Sends the raw temperature with isEdit set to true. This screen only picks up a new value
        // through the temperatureSet broadcast handled below.
        bundle.putInt("mTemperature", temperature);
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putBoolean("isEdit", true);
        bundle.putSerializable("foodType", foodType);

        CookingTypeTemperatureFragment fragment = new CookingTypeTemperatureFragment();
        fragment.setArguments(bundle);

        goToFragment(fragment, "cookingTypeTemperatureFragment");
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("key");

            // Only temperatureSet is handled. Other keys on cp, such as tempUnitChanged, are
            // ignored here, and a unit change shows up when onResume redraws the screen.
            switch (key) {
                case "temperatureSet":
                    // A missing temperature extra gives -1, which is then shown after conversion
                    // like any other value.
                    temperature = intent.getIntExtra("temperature", -1);
                    setupView();
                    break;
            }
        }
    };
}
