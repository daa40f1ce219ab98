/*
 * Builds each page by inflating marker_full and decoding the signature's file from the entity's
 * directory into imgDisplay. The returned page view is also the pager's key object, so lookup
 * compares identity and removal takes that view.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMSignature;

import java.util.List;

/**
 * Pager with one page per signature, showing its JPEG at full size. The count is read from the
 * list on every call.
 */
public class TTSignatureDetailAdapter extends PagerAdapter {

    /**
     * The caller's list is held by reference, so the page count follows it.
     */
    private List<TTMSignature> mSignatures;
    private TTMDataEntity mEntity;
    private Activity mActivity;

    public TTSignatureDetailAdapter(Activity activity, TTMDataEntity entity, List<TTMSignature> signatures) {
        mActivity = activity;
        mEntity = entity;
        mSignatures = signatures;
    }

    @Override
    public int getCount() {
        return mSignatures.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View viewLayout = mActivity.getLayoutInflater().inflate(R.layout.marker_full, container, false);
        ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        // No sample size is set, and decodeFile yields null for a missing or unreadable file,
        // leaving the page blank.
        imgDisplay.setImageBitmap(BitmapFactory.decodeFile(TTGlobals.getEntityPath(mEntity) + "/" + mSignatures.get(position).getFilename()));

        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view instantiateItem returned.
        container.removeView((View) object);
    }
}
