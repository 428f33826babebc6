// Stand-in for AutoImageSlider's SliderView: one slide, an ImageView that shows the image at its URL
// (loaded with Picasso) and reports clicks; not the library.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class SliderView extends ImageView {
    private String imageUrl;

    public SliderView(Context context) {
        super(context);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        Picasso.get().load(imageUrl).into(this);
    }

    public ScaleType getImageScaleType() {
        return getScaleType();
    }

    public void setImageScaleType(ScaleType scaleType) {
        setScaleType(scaleType);
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        setOnClickListener(v -> listener.onSliderClick(this));
    }

    public interface OnSliderClickListener {
        void onSliderClick(SliderView sliderView);
    }
}
