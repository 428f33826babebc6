/*
 * Shows the app settings screen and keeps it in step with the stored Configuration values.
 * Switches are loaded from storage (or from Device for dual-probe mode) and write back on each
 * toggle. The two warning fields are filled in onResume and only saved in onPause, so the view
 * must exist before either runs. Wi-Fi reset and dual-probe changes go through the shared
 * Connector singleton and report failure with an alert, while the remaining rows open further
 * screens through goToFragment.
 */
package dk.rallara.Fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dk.rallara.R;

import models.AlertSound;
import models.Device;

import utilities.AlertHelper;
import utilities.Configuration;
import utilities.Connector;
import utilities.TypefaceUtil;
import utilities.Utilities;

public class SettingsFragment extends BaseFragment {

    /**
     * The warning and label views are looked up in onViewCreated and then shared by onResume,
     * which fills them, and onPause, which reads the warnings back.
     */
    TextView txtAlertName;
    TextView txtVersion;
    EditText txtWarningHigh;
    EditText txtWarningLow;
    public SettingsFragment() {}

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(final @NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Switch skipIntro = view.findViewById(R.id.btnSkipIntro);
        // The stored state is applied before the listener is attached, so this initial setChecked
        // does not write the value straight back to Configuration.
        skipIntro.setChecked(Configuration.shouldSkipIntro(getActivity()));
        skipIntro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Configuration.setShouldSkipIntro(getActivity(), isChecked);
            }
        });

        Switch alert_switch = view.findViewById(R.id.btnAlert);
        alert_switch.setChecked(Configuration.getAlert(getActivity()));
        alert_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> Configuration.setAlert(getActivity(), isChecked));

        TableRow btnResetWifi = view.findViewById(R.id.btnResetWifi);
        btnResetWifi.setOnClickListener(v -> resetWifi());

        Switch dual_probe_enable_switch = view.findViewById(R.id.btnDualProbe);
        // Dual mode is read from Device rather than Configuration, and toggling asks the connector
        // to change it instead of storing anything locally.
        dual_probe_enable_switch.setChecked(Device.Companion.getDualMode());
        dual_probe_enable_switch.setOnCheckedChangeListener((compoundButton, isChecked) -> setDualProbeEnable(isChecked));

        txtWarningHigh = view.findViewById(R.id.txtHight);
        // A one-element array lets the anonymous watcher update the last text before an edit,
        // because a captured local must be effectively final.
        final String[] oldValue = {txtWarningHigh.getText().toString()};
        txtWarningHigh.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the text before each edit so that an out-of-range result can be rolled
                // back to it.
                oldValue[0] = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int maxValue;
                    // The upper limit depends on the stored unit: 300 in Celsius, 575 in
                    // Fahrenheit.
                    if (Configuration.getCelsius(getActivity())) maxValue = 300;
                    else maxValue = 575;
                    // Empty or non-numeric text makes Integer.valueOf throw, and the catch below
                    // ignores it, so partial input is left alone.
                    Integer val = Integer.valueOf(s.toString());
                    // Example in Celsius: typing 1 after 30 gives 301, which is above 300, so the
                    // text reverts to 30 and a dialog shows the limit. The setText call re-enters
                    // this watcher, but the restored value is within range, so no second dialog
                    // appears.
                    if (val > maxValue) {
                        txtWarningHigh.setText(oldValue[0]);

                        new AlertDialog.Builder(getActivity())
                                .setMessage("max: " + maxValue)
                                .setCancelable(true)
                                .setNegativeButton(R.string.ok, (dialog, id) -> dialog.cancel()).show();
                    }
                } catch (Exception ignore) {}
            }
        });
        txtWarningLow = view.findViewById(R.id.txtLow);

        txtVersion = view.findViewById(R.id.version);
        txtAlertName = view.findViewById(R.id.alertName);

        // Only direct children of the container get the Podkova font. EditText and Switch children
        // are TextViews too, so they are included, while anything nested deeper keeps its
        // typeface.
        LinearLayout layout = getView().findViewById(R.id.view);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = layout.getChildAt(i);
            if ((v instanceof TextView)) {
                ((TextView) v).setTypeface(TypefaceUtil.Fonts.getPodkova(getActivity()));
            }
        }

        view.findViewById(R.id.btnAlerts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToSelectSensorsFragment();
            }
        });

        view.findViewById(R.id.btnSetTemperatureUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTemperatureUnitFragment();
            }
        });

        view.findViewById(R.id.btnLogOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restart(true);
            }
        });

        view.findViewById(R.id.tblRowChooseAlertSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user comes back, onResume shows the chosen sound's name again.
                goToFragment(new ChooseAlertFragment(), "ChooseAlert");
            }
        });
    }

    private void resetWifi(){
        // Does nothing unless the connector is currently on a Wi-Fi model, so other models get no
        // dialog at all.
        if(Connector.getInstance().model != Connector.Model.WiFi) return;

        new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.reset_wifi))
                .setCancelable(true)
                .setNegativeButton(getContext().getString(R.string.no), (dialog, id) -> dialog.cancel())
                .setPositiveButton(getContext().getString(R.string.yes), (dialog, id) -> {
                    dialog.cancel();
                    Connector con = Connector.getInstance();
                    // Runs only after the yes button. A failed reset shows an error. A successful
                    // one switches the selected connection to BLE, marks the Wi-Fi reset in user
                    // preferences and reports a Wi-Fi model to the connector's delegate.
                    if (!con.resetWifi()) {
                        AlertHelper.Companion.showAlert(getContext(), R.string.there_was_an_error);
                    } else {
                        con.selectedConnectionType = Connector.ConnectionType.BLE;
                        getUserPreferences().setResetingWifi(true);
                        con.delegate.modelDetected(Connector.Model.WiFi);
                    }
                })
                .create().show();


    }

    private void setDualProbeEnable(Boolean enable){
        // The result comes straight from the connector. On failure only an alert is shown, and
        // nothing is stored here.
        boolean success = Connector.getInstance().setDualMode(enable);
        if(!success) AlertHelper.Companion.showAlert(getContext(), R.string.there_was_an_error);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The fields are refilled from storage on every resume, so values changed elsewhere, such
        // as by a unit switch, appear here.
        int highTemperatureWarning = Configuration.getWarningHigh(getActivity());
        txtWarningHigh.setText(String.valueOf(highTemperatureWarning));

        // -999 marks the low warning as disabled
        int lowTemperatureWarning = Configuration.getWarningLow(getActivity());
        // When the low warning is disabled, the field keeps whatever text it already had.
        if (lowTemperatureWarning != -999) txtWarningLow.setText(String.valueOf(lowTemperatureWarning));

        AlertSound alertSound = AlertSound.getAlertSound(getContext());
        txtAlertName.setText(alertSound.getName());

        txtVersion.setText(Utilities.getVersion());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The warnings are saved when the screen is left, not while they are typed.
        String highTemperatureWarning = txtWarningHigh.getText().toString();
        String lowTemperatureWarning = txtWarningLow.getText().toString();

        int highTemp;

        // An empty or too high entry falls back to the default for the current unit
        if (highTemperatureWarning.length() > 0) {
            highTemp = Integer.valueOf(highTemperatureWarning);
        } else {
            highTemp = Configuration.getCelsius(getActivity()) ? 275 : 527;
        }

        // Example in Fahrenheit: an entry of 600 exceeds 575 and is stored as 527, the same value
        // an empty entry gets.
        if(highTemp > (Configuration.getCelsius(getActivity()) ? 300 : 575)){
            highTemp = Configuration.getCelsius(getActivity()) ? 275 : 527;
        }

        Configuration.setWarningHigh(getActivity(), highTemp);
        // An empty low field is stored as -999, the disabled marker that onResume and the unit
        // switch both check for.
        Configuration.setWarningLow(getActivity(), lowTemperatureWarning.length() > 0 ? Integer.valueOf(lowTemperatureWarning) : -999);
    }

    private void goToTemperatureUnitFragment() {
        TemperatureUnitFragment fragment = new TemperatureUnitFragment();
        goToFragment(fragment, "temperatureUnitFragment");
    }

    private void goToSelectSensorsFragment() {
        SettingsSelectSensorFragment fragment = new SettingsSelectSensorFragment();
        goToFragment(fragment, "settingsSelectSensorsFragment");
    }
}
