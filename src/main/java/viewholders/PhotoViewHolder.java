package viewholders;

import android.widget.ImageView;

/**
 * Class that wraps every view for a photo
 */

public class PhotoViewHolder {
    /**
     * Starts null; stays null until a caller assigns an ImageView.
     */
    public ImageView img;

    public PhotoViewHolder() {
    }

}
