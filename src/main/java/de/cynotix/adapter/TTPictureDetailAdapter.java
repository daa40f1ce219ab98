/*
 * Builds each pager page when the pager asks for it: it inflates marker_full, decodes the picture
 * file at a reduced size, turns it by its EXIF orientation, and adds the page to the container.
 * The page view is also the key object returned to the pager, so isViewFromObject compares the two
 * by identity and destroyItem removes that same view.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPicture;

import java.io.IOException;
import java.util.List;

/**
 * Pager with one full-screen page per picture, scaled down to the screen size and turned upright
 * by its EXIF orientation. The count is read from the list on every call.
 */
public class TTPictureDetailAdapter extends PagerAdapter {

    private List<TTMPicture> mPictures;
    private TTMDataEntity mEntity;
    private Activity mActivity;

    public TTPictureDetailAdapter(Activity activity, TTMDataEntity entity, List<TTMPicture> pictures) {
        mActivity = activity;
        mEntity = entity;
        mPictures = pictures;
    }

    @Override
    public int getCount() {
        return mPictures.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewLayout = mActivity.getLayoutInflater().inflate(R.layout.marker_full, container, false);
        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        String path = TTGlobals.getEntityPath(mEntity) + "/" + mPictures.get(position).getFilename();

        // Halve the size until the longer side fits the longer side of the screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screen = Math.max(mActivity.getResources().getDisplayMetrics().widthPixels,
                mActivity.getResources().getDisplayMetrics().heightPixels);
        int size = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Example: screen 1920 and image 4000 wide. 4000/2 = 2000 ≥ 1920 gives 2; 4000/4 = 1000 <
        // 1920 stops, so the image is decoded at 2000. A missing file reports size -1, the sample
        // size stays 1 and the second decode returns null.
        while (size / (options.inSampleSize * 2) >= screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        // A null bitmap skips the rotation, and setImageBitmap(null) leaves the page empty.
        if (bitmap != null) {
            try {
                int rotation = 0;
                // A missing orientation tag counts as normal; mirrored orientations also leave
                // rotation at 0.
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
                }
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    // For 90 and 270 degrees the new bitmap has width and height swapped; true
                    // turns on filtering for the rotated result.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                // without EXIF data the picture is shown as stored
            }
        }
        imgDisplay.setImageBitmap(bitmap);

        // The pager expects instantiateItem to add the view to the container itself.
        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
