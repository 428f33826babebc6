/*
 * Shows a list of doneness rows for one meat type and sends the chosen finish type and target
 * temperature on to a StartInfoFragment. onCreateView reads the meat type, cooking type, icon,
 * sensor ordinal and food type from the arguments into fields, and it must run first because every
 * later method reads them. The layout's five rows are laid out for beef. For the other meats,
 * setViews relabels, retags and recolours the leading rows and hides the rest. Each row's tag
 * holds its raw temperature, set in onResume, and the click handlers read it back.
 */
package dk.rallara.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.rallara.R;

import models.FoodType;
import models.Sensors;

import utilities.TypefaceUtil;
import utilities.Utilities;

public class CookingTypePreselectFragment extends BaseFragment
{
    /**
     * The meat key that setMeatTypeImage, setViews and the click handlers compare against "beef",
     * "pork", "lamb", "poultry" and "seafood"; any other value leaves the header images and rows
     * as the layout defines them.
     */
    private String mMeatType;
    private String mCookingType;
    private int mIconId;
    /**
     * Restored from an ordinal and passed on as an ordinal again, so both fragments depend on the
     * same Sensors constant order.
     */
    private Sensors mSensor;
    private FoodType mFoodType;

    public CookingTypePreselectFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // The arguments must be present, because a null bundle fails on the next line; a missing
        // "sensor" key reads as 0 and selects the first Sensors constant.
        Bundle extras = getArguments();
        mMeatType = extras.getString("meatType");
        mCookingType = extras.getString("cookingType");
        mIconId = extras.getInt("icon");
        // An ordinal outside the range of Sensors.values() throws here.
        mSensor = Sensors.values()[extras.getInt("sensor")];
        mFoodType = (FoodType)extras.getSerializable("foodType");

        return inflater.inflate(R.layout.fragment_cooking_type_preselect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //region set custom fonts
        setFontForTextView(R.id.title, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.rareTitle, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.rareDegrees, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumRareTitle, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumRareDegrees, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumTitle, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumDegrees, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumDoneTitle, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.mediumDoneDegrees, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.wellDoneTitle, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        setFontForTextView(R.id.wellDoneDegrees, TypefaceUtil.Fonts.getPodkovaBold(getActivity()));
        //endregion

        setMeatTypeImage(view);
        // The listeners read each row's tag only when tapped, so it does not matter that setViews
        // fills the tags later, in onResume.
        addClickEvents(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // setViews runs on every resume rather than once, so titles, degree texts and tags are
        // rebuilt each time the fragment comes back; repeating it writes the same values again.
        View view = getView();
        setViews(view);
    }

    /**
     * Each row's handler maps that row to a finish type for the current meat and passes the row's
     * Integer tag as the temperature. The mapping mirrors the relabelling in setViews: for pork,
     * setViews labels the first row "Medium" (63) and the second "Well done" (70), so these
     * handlers send "medium" and "well-done".
     */
    private void addClickEvents(View view) {

        View rare = view.findViewById(R.id.rare);
        rare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String meatFinishType = "";

                // Example: for lamb, setViews labels this row Medium and tags it 63, so a tap
                // sends "medium" with 63.
                switch (mMeatType) {
                    case "beef":
                        meatFinishType = "rare";
                        break;
                    case "pork":
                    case "lamb":
                        meatFinishType = "medium";
                        break;
                    case "poultry":
                    case "seafood":
                        meatFinishType = "well-done";
                        break;
                }

                // The tag must already be the Integer that setViews stored; the cast unboxes it to
                // the int temperature.
                goToStartInfoFragment(meatFinishType, (Integer)view.getTag());
            }
        });

        View mediumRare = view.findViewById(R.id.mediumRare);
        mediumRare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String meatFinishType = "";

                // Poultry and seafood are not matched because setViews hides this row for them.
                switch (mMeatType) {
                    case "beef":
                        meatFinishType = "medium-rare";
                        break;
                    case "lamb":
                        meatFinishType = "medium-done";
                        break;
                    case "pork":
                        meatFinishType = "well-done";
                        break;
                }

                goToStartInfoFragment(meatFinishType, (Integer)view.getTag());
            }
        });

        View medium = view.findViewById(R.id.medium);
        medium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String meatFinishType = "";

                // This row stays visible only for beef and lamb; setViews hides it for pork,
                // poultry and seafood.
                switch (mMeatType) {
                    case "beef":
                        meatFinishType = "medium";
                        break;
                    case "lamb":
                        meatFinishType = "well-done";
                        break;
                }

                goToStartInfoFragment(meatFinishType, (Integer)view.getTag());
            }
        });

        View mediumDone = view.findViewById(R.id.mediumDone);
        mediumDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This row and the well-done row stay visible only for beef, so their finish types
                // need no switch.
                String meatFinishType = "medium-done";

                goToStartInfoFragment(meatFinishType, (Integer)view.getTag());
            }
        });

        View wellDone = view.findViewById(R.id.wellDone);
        wellDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String meatFinishType = "well-done";

                goToStartInfoFragment(meatFinishType, (Integer)view.getTag());
            }
        });
    }

    /**
     * Sets the small header icon and the large header image from the meat type; an unknown type
     * keeps the layout's images.
     */
    private void setMeatTypeImage(View view) {
        ImageView imgMeatTypeHeader = (ImageView)view.findViewById(R.id.headerImageMeatType);
        ImageView meatTypeImage = (ImageView)view.findViewById(R.id.headerImage);

        if (mMeatType.equals("pork")) {
            imgMeatTypeHeader.setImageResource(R.drawable.icon_pork_white);
            meatTypeImage.setImageResource(R.drawable.pork);
        }
        if (mMeatType.equals("poultry")) {
            imgMeatTypeHeader.setImageResource(R.drawable.icon_paultry_white);
            meatTypeImage.setImageResource(R.drawable.poultry);
        }
        if (mMeatType.equals("beef")) {
            imgMeatTypeHeader.setImageResource(R.drawable.icon_beef_white);
            meatTypeImage.setImageResource(R.drawable.beef);
        }
        if (mMeatType.equals("seafood")) {
            imgMeatTypeHeader.setImageResource(R.drawable.icon_seafood_white);
            meatTypeImage.setImageResource(R.drawable.seafood);
        }
        if (mMeatType.equals("lamb")) {
            imgMeatTypeHeader.setImageResource(R.drawable.icon_lamb_white);
            meatTypeImage.setImageResource(R.drawable.lamb);
        }
    }

    /**
     * Adapts the beef layout to the other meats. The leading rows get new titles, images and tags,
     * plus a background borrowed from the row whose doneness they now show, and unused rows are
     * set GONE. For beef, only the degree texts and tags are filled in, and the layout's titles
     * stay.
     */
    private void setViews(View view) {
        if (mMeatType.equals("pork")) {
            // Borrowing the medium row's background makes pork's first row look like the medium
            // row, since it now stands for medium.
            view.findViewById(R.id.rare).setBackground(view.findViewById(R.id.medium).getBackground());
            ((TextView)view.findViewById(R.id.rareTitle)).setText("Medium");
            ((TextView)view.findViewById(R.id.rareDegrees)).setText(translateDegrees("63 degrees").replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))));
            // The tag keeps the raw 63 for the click handler. The text above is built by
            // translateDegrees turning "63 degrees" into 63 plus the localized word, after which
            // "63" is replaced by the value from Utilities.convertTemeperature.
            view.findViewById(R.id.rare).setTag(63);
            ((ImageView)view.findViewById(R.id.rareImage)).setImageResource(R.drawable.steak_medium);

            ((TextView)view.findViewById(R.id.mediumRareTitle)).setText("Well done");
            view.findViewById(R.id.mediumRare).setBackground(view.findViewById(R.id.wellDone).getBackground());
            ((TextView)view.findViewById(R.id.mediumRareDegrees)).setText(translateDegrees("70 degrees").replace("70", String.valueOf(Utilities.convertTemeperature(getActivity(), 70f))));
            view.findViewById(R.id.mediumRare).setTag(70);
            ((ImageView)view.findViewById(R.id.mediumRareImage)).setImageResource(R.drawable.steak_well_done);

            // Pork offers only two choices, so the remaining three rows are hidden.
            view.findViewById(R.id.medium).setVisibility(View.GONE);
            view.findViewById(R.id.mediumDone).setVisibility(View.GONE);
            view.findViewById(R.id.wellDone).setVisibility(View.GONE);
        }

        // Poultry keeps only the first row, relabelled well done with tag 75, and hides the other
        // four.
        if (mMeatType.equals("poultry")) {
            ((TextView)view.findViewById(R.id.rareTitle)).setText("Well done");
            ((TextView)view.findViewById(R.id.rareDegrees)).setText(translateDegrees("75 degrees").replace("75", String.valueOf(Utilities.convertTemeperature(getActivity(), 75f))));
            view.findViewById(R.id.rare).setTag(75);
            view.findViewById(R.id.rare).setBackground(view.findViewById(R.id.wellDone).getBackground());
            ((ImageView)view.findViewById(R.id.rareImage)).setImageResource(R.drawable.steak_well_done);

            view.findViewById(R.id.mediumRare).setVisibility(View.GONE);
            view.findViewById(R.id.medium).setVisibility(View.GONE);
            view.findViewById(R.id.mediumDone).setVisibility(View.GONE);
            view.findViewById(R.id.wellDone).setVisibility(View.GONE);
        }

        // Seafood also keeps just the first row as well done, but with tag 63.
        if (mMeatType.equals("seafood")) {
            ((TextView)view.findViewById(R.id.rareTitle)).setText("Well done");
            ((TextView)view.findViewById(R.id.rareDegrees)).setText(translateDegrees("63 degrees").replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))));
            view.findViewById(R.id.rare).setTag(63);
            view.findViewById(R.id.rare).setBackground(view.findViewById(R.id.wellDone).getBackground());
            ((ImageView)view.findViewById(R.id.rareImage)).setImageResource(R.drawable.steak_well_done);

            view.findViewById(R.id.mediumRare).setVisibility(View.GONE);
            view.findViewById(R.id.medium).setVisibility(View.GONE);
            view.findViewById(R.id.mediumDone).setVisibility(View.GONE);
            view.findViewById(R.id.wellDone).setVisibility(View.GONE);
        }

        // Beef uses all five rows unchanged, with temperatures 49, 54, 59, 64 and 70 from first to
        // last.
        if (mMeatType.equals("beef")) {
            ((TextView)view.findViewById(R.id.rareDegrees)).setText(translateDegrees("49 degrees").replace("49", String.valueOf(Utilities.convertTemeperature(getActivity(), 49f))));
            view.findViewById(R.id.rare).setTag(49);

            ((TextView)view.findViewById(R.id.mediumRareDegrees)).setText(translateDegrees("54 degrees").replace("54", String.valueOf(Utilities.convertTemeperature(getActivity(), 54f))));
            view.findViewById(R.id.mediumRare).setTag(54);

            ((TextView)view.findViewById(R.id.mediumDegrees)).setText(translateDegrees("59 degrees").replace("59", String.valueOf(Utilities.convertTemeperature(getActivity(), 59f))));
            view.findViewById(R.id.medium).setTag(59);

            ((TextView)view.findViewById(R.id.mediumDoneDegrees)).setText(translateDegrees("64 degrees").replace("64", String.valueOf(Utilities.convertTemeperature(getActivity(), 64f))));
            view.findViewById(R.id.mediumDone).setTag(64);

            ((TextView)view.findViewById(R.id.wellDoneDegrees)).setText(translateDegrees("70 degrees").replace("70", String.valueOf(Utilities.convertTemeperature(getActivity(), 70f))));
            view.findViewById(R.id.wellDone).setTag(70);
        }

        // Lamb moves its three donenesses into the first three rows: medium at 63, medium done at
        // 67 and well done at 71. Each of these rows takes the background of the row that normally
        // shows that doneness.
        if (mMeatType.equals("lamb")) {
            ((TextView)view.findViewById(R.id.rareTitle)).setText("Medium");
            ((TextView)view.findViewById(R.id.rareDegrees)).setText(translateDegrees("63 degrees").replace("63", String.valueOf(Utilities.convertTemeperature(getActivity(), 63f))));
            view.findViewById(R.id.rare).setTag(63);
            view.findViewById(R.id.rare).setBackground(view.findViewById(R.id.medium).getBackground());
            ((ImageView)view.findViewById(R.id.rareImage)).setImageResource(R.drawable.steak_medium);

            ((TextView)view.findViewById(R.id.mediumRareTitle)).setText("Medium done");
            view.findViewById(R.id.mediumRare).setBackground(view.findViewById(R.id.mediumDone).getBackground());
            ((TextView)view.findViewById(R.id.mediumRareDegrees)).setText(translateDegrees("67 degrees").replace("67", String.valueOf(Utilities.convertTemeperature(getActivity(), 67f))));
            ((ImageView)view.findViewById(R.id.mediumRareImage)).setImageResource(R.drawable.steak_medium_rare);
            view.findViewById(R.id.mediumRare).setTag(67);

            ((TextView)view.findViewById(R.id.mediumTitle)).setText("Well done");
            ((TextView)view.findViewById(R.id.mediumDegrees)).setText(translateDegrees("71 degrees").replace("71", String.valueOf(Utilities.convertTemeperature(getActivity(), 71f))));
            view.findViewById(R.id.medium).setTag(71);
            ((ImageView)view.findViewById(R.id.mediumImage)).setImageResource(R.drawable.steak_well_done);
            view.findViewById(R.id.medium).setBackground(view.findViewById(R.id.wellDone).getBackground());

            // The last two rows are hidden because their doneness already appears in the rows
            // above.
            view.findViewById(R.id.mediumDone).setVisibility(View.GONE);
            view.findViewById(R.id.wellDone).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only the literal word "degrees" with the localized R.string.degrees text; callers
     * then replace the number themselves.
     */
    private String translateDegrees(String value) {
        return value.replace("degrees", getActivity().getString(R.string.degrees));
    }

    /**
     * Rebuilds the arguments under the same keys they were read from, adding the chosen finish
     * type and the raw temperature, with the sensor again as its ordinal.
     */
    private void goToStartInfoFragment(String meatFinishType, int temperature) {

        Bundle bundle = new Bundle();
        bundle.putString("meatFinishType", meatFinishType);
        bundle.putString("meatType", mMeatType);
        bundle.putString("cookingType", mCookingType);
        bundle.putInt("temperature", temperature);
        bundle.putInt("icon", mIconId);
        bundle.putInt("sensor", mSensor.ordinal());
        bundle.putSerializable("foodType", mFoodType);

        StartInfoFragment startInfoFragment = new StartInfoFragment();
        startInfoFragment.setArguments(bundle);
        goToFragment(startInfoFragment, "startInfoFragment");
    }
}
