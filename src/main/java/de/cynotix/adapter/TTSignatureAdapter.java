/*
 * Binds signatures into grid cells, each showing the signature name and a thumbnail decoded at one
 * quarter of its size from the entity's folder. getView tags each image with its position. A tap
 * reads that tag back, stores the signature in TTGlobals.mSelSignature and starts
 * TTSignatureDetailActivity. The index and structure go in as extras, but the entity does not. The
 * adapter changes no data itself, and it has no long-press handler.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTSignatureDetailActivity;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMSignature;

import java.util.List;

/**
 * Grid of signature thumbnails of one structure of an entity. A tap opens the signature detail
 * screen, where signatures are renamed and deleted.
 */
public class TTSignatureAdapter extends BaseAdapter implements View.OnClickListener {

    private List<TTMSignature> mSignatures;
    private TTMDataEntity mEntity;
    private Activity mActivity;
    @SuppressWarnings("unused")
    private Fragment mFragment;
    @SuppressWarnings("unused")
    private TTMProject mProject;
    /**
     * Passed to the detail screen along with the index of the tapped signature.
     */
    private String mStructure;
    @SuppressWarnings("unused")
    private boolean isEditable;

    /**
     * Caches the two child views of a cell, so findViewById runs only when a cell is first
     * inflated.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public TTSignatureAdapter(Activity activity, Fragment fragment, TTMProject project, TTMDataEntity entity, List<TTMSignature> signatures, String structure, boolean editable) {
        mActivity = activity;
        mFragment = fragment;
        mProject = project;
        mEntity = entity;
        mSignatures = signatures;
        mStructure = structure;
        isEditable = editable;
    }

    @Override
    public int getCount() {
        return mSignatures.size();
    }

    @Override
    public Object getItem(int position) {
        return mSignatures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only the first use of a cell inflates the layout; recycled cells reuse the holder in
        // their tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.gridview_assets, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.asset);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TTMSignature signature = mSignatures.get(position);
        holder.title.setText(signature.getName());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is decoded at 1/4: an 800×400 file gives a 200×100 thumbnail.
        options.inSampleSize = 4;
        // When the file cannot be decoded, the result is null and the cell's image is cleared, so
        // a recycled cell does not keep the previous thumbnail.
        holder.image.setImageBitmap(BitmapFactory.decodeFile(TTGlobals.getEntityPath(mEntity) + "/" + signature.getFilename(), options));
        // the click handler reads the position from this tag, so it is set on every bind
        holder.image.setTag(Integer.valueOf(position));
        holder.image.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The position is kept in a local here, since no dialog needs it later.
        int position = (Integer) v.getTag();
        // The detail screen reads the signature's entity from this global.
        TTGlobals.mSelSignature = mSignatures.get(position);
        Intent intent = new Intent(mActivity, TTSignatureDetailActivity.class);
        Bundle extras = new Bundle();
        // These keys match the ones the picture grid sends, "Index" and "Structure".
        extras.putInt("Index", position);
        extras.putString("Structure", mStructure);
        intent.putExtras(extras);
        // The detail screen opens without the transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mActivity.startActivity(intent);
    }
}
