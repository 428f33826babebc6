/*
 * Shows a list of photo strings as thumbnail rows and lets a tap on a thumbnail remove that photo
 * from the caller's list. Strings beginning with http are loaded with Picasso, and all others are
 * decoded as local URIs into small bitmaps through Utilities. A label supplied by the caller is
 * visible only while the list is empty.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import dk.rallara.R;

import java.io.IOException;
import java.util.List;

import utilities.Utilities;

import viewholders.PhotoViewHolder;

public class PhotosAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mImages;
    private TextView mTxtAddPhoto;
    public PhotosAdapter(Context context, List<String> images, TextView mTxtAddPhoto) {
        mContext = context;
        mImages = images;
        this.mTxtAddPhoto = mTxtAddPhoto;
    }
    /**
     * Besides counting, this hides the add-photo label whenever at least one image exists, so the
     * label updates each time the list view asks for the count.
     */
    public int getCount() {
        int count = mImages.size();
        mTxtAddPhoto.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
        return count;
    }
    public Object getItem(int position) {
        return mImages.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        String image = mImages.get(position);
        PhotoViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_photo, null);
            holder = new PhotoViewHolder();
            holder.img = convertView.findViewById(R.id.imageAlarmTime);
            convertView.setTag(holder);
        } else {
            holder = ((PhotoViewHolder) convertView.getTag());
        }

        // Removing by position changes the caller's list directly; notifyDataSetChanged then
        // rebinds the rows, so each listener captures its new position.
        holder.img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                mImages.remove(position);
                notifyDataSetChanged();
            }
        });
        if (!image.startsWith("http")) {
            try {
                // The string is parsed as a URI and decoded with sampling toward a 50 by 50 target
                // to keep the bitmap small.
                Bitmap bmp = Utilities.decodeSampledBitmapFromUri(mContext, Uri.parse(image), 50, 50);
                holder.img.setImageBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
                // A recycled row must not keep the previous item's photo.
                holder.img.setImageBitmap(null);
            }
        }
        else {
            Picasso.get().load(image).into(holder.img);
        }

        return convertView;
    }
}
