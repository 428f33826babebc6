package animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes the view's layout width from the width it has when the animation is made to the given
 * width.
 */
public class ResizeWidthAnimation extends Animation {

    private final View mView;

    private final int mStartWidth;

    private final int mWidth;

    public ResizeWidthAnimation(View view, int width) {
        mView = view;
        mStartWidth = view.getWidth();
        mWidth = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.getLayoutParams().width = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
