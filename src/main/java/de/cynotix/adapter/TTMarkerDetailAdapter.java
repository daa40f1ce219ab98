/*
 * Serves ViewPager pages, one per marker, each showing the marker's template image at full
 * resolution with an updatable TTVMarker at the marker's own coordinates. instantiateItem inflates
 * the page, adds it to the pager and returns the page view itself as the page's key object.
 * isViewFromObject and destroyItem cast that key back, so the root of marker_full must be a
 * RelativeLayout. Coordinates are not scaled here, since the image is decoded without sampling.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMMarker;
import de.cynotix.view.TTVMarker;
import de.cynotix.view.TTVMarkerImage;

import java.util.List;

public class TTMarkerDetailAdapter extends PagerAdapter {

    private List<TTMMarker> mMarkers;
    private TTMDataEntity mEntity;
    private LayoutInflater inflater;
    private Activity mActivity;

    public TTMarkerDetailAdapter(Activity activity, TTMDataEntity entity, List<TTMMarker> markers)
    {
        mActivity = activity;
        mMarkers = markers;
        mEntity = entity;
    }

    @Override
    public int getCount() {
        return mMarkers.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object is the page view, so an identity comparison identifies the page.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so the page can be added to the pager explicitly just before
        // it is returned.
        View viewLayout = inflater.inflate(R.layout.marker_full, container, false);

        TTVMarkerImage imgDisplay = (TTVMarkerImage) viewLayout.findViewById(R.id.imgDisplay);
        String imgPath = TTGlobals.sTabtoolDB.mDBAssets.getTemplatePath(mEntity.getPackage(), mMarkers.get(position).getTemplate());
        String path = TTGlobals.getPackagePath(mEntity.getPackage()) + "/" + imgPath;
        FrameLayout ll = (FrameLayout)viewLayout.findViewById(R.id.marker);
        // Full decode with no sample size, which is why the pin below uses the marker's raw
        // coordinates.
        imgDisplay.setImageBitmap(BitmapFactory.decodeFile(path));
        TTVMarker marker = new TTVMarker(mActivity, null);
        marker.setImagePosX(mMarkers.get(position).getPositionX());
        marker.setImagePosY(mMarkers.get(position).getPositionY());
        marker.setUpdatable(true);
        ll.addView(marker);

        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

}
