/*
 * Builds one pager page for each VisualAdapterItem by copying its fields into the arguments Bundle
 * of a new VisualItemFragment.
 */
package adapters;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dk.rallara.Fragments.VisualItemFragment;

import java.util.List;

import models.VisualAdapterItem;

public class VisualPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The field is public, so callers can swap or edit the items; getCount and getItem read it on
     * each call.
     */
    public List<VisualAdapterItem> mItems;

    public VisualPagerAdapter(FragmentManager fm, List<VisualAdapterItem> items) {
        super(fm);
        mItems = items;
    }

    @Override public int getCount() {
        return mItems.size();
    }

    @Override public Fragment getItem(int position) {
        VisualAdapterItem item = mItems.get(position);
        return getFragment(item);
    }

    private Fragment getFragment(VisualAdapterItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("title", item.Title);
        bundle.putString("meatFinishType", item.MeatFinishType);
        bundle.putString("temperatureText", item.TemperatureText);
        bundle.putInt("temperature", item.Temperature);
        bundle.putBoolean("backhidden", item.BackHidden);
        bundle.putBoolean("forwardhidden", item.Forwardhidden);
        bundle.putString("backgroundColor", item.BackgroundColor);
        bundle.putInt("image", item.ImageDrawableId);

        VisualItemFragment frag = new VisualItemFragment();
        frag.setArguments(bundle);

        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and recreate every page on
        // notifyDataSetChanged, so changes to mItems always show.
        return POSITION_NONE;
    }

    /**
     * Saved state is ignored instead of being passed to the superclass, so pages are rebuilt from
     * mItems rather than restored from saved fragments.
     */
    public void restoreState(Parcelable state, ClassLoader loader) {};
}
