/*
 * Fills a grid with one thumbnail per marker. Each cell decodes the marker's template image from
 * the entity's package folder at a quarter of its size and lays a non-movable TTVMarker pin over
 * it, at the marker's coordinates divided by 4. Tapping a thumbnail stores that marker in
 * TTGlobals.mSelMarker and opens TTMarkerDetailActivity with the marker's index and the structure
 * string. A long press offers deletion, unless the entity is locked or the adapter was built not
 * editable. getView passes the cell's position to both handlers through the image view's tag, and
 * mPosition carries it from the long press into the dialog callback.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTMarkerDetailActivity;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMMarker;
import de.cynotix.project.TTMProject;
import de.cynotix.view.TTVMarker;
import de.cynotix.view.TTVSmallImage;

import java.util.List;

public class TTMarkerAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private List<TTMMarker> mMarkers;
    private TTMDataEntity mEntity;
    private Activity mActivity;
    private Fragment mFragment;
    /**
     * Index of the last tapped or long-pressed marker; the delete confirmation reads it when the
     * user answers yes, not when the dialog is built.
     */
    private int mPosition;
    private TTMProject mProject;
    /**
     * Passed on unchanged as the "Structure" extra to the detail screen.
     */
    private String mStructure;
    /**
     * When false, a long press is consumed without showing the delete dialog.
     */
    private boolean isEditable;

    public TTMarkerAdapter(Activity activity, final Fragment fragment, TTMProject project, TTMDataEntity entity, List<TTMMarker> markers, String structure, boolean editable)
    {
        mActivity = activity;
        mFragment = fragment;
        mProject = project;
        mEntity = entity;
        mMarkers = markers;
        mStructure = structure;
        isEditable = editable;
    }

    @Override
    public int getCount() {
        return mMarkers.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Stored in the cell's tag, so a recycled cell reuses its found views instead of calling
     * findViewById again.
     */
    public static class ViewHolder {
        public TextView title;
        public TTVSmallImage image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View gridView;
        if (convertView == null) {
            gridView = mActivity.getLayoutInflater().inflate(R.layout.gridview_markers, parent, false);

            holder = new ViewHolder();

            holder.title = (TextView) gridView.findViewById(R.id.title);
            holder.image = (TTVSmallImage) gridView.findViewById(R.id.picture);

            gridView.setTag(holder);
        } else {
            gridView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        // the click handlers read the marker index from this tag
        holder.image.setTag(position);
        FrameLayout ll = (FrameLayout)gridView.findViewById(R.id.marker);

          // The full path is the package path, a slash, and the template path stored for the
          // marker's template in that package.
          String imgPath = TTGlobals.sTabtoolDB.mDBAssets.getTemplatePath(mEntity.getPackage(), mMarkers.get(position).getTemplate());
          String path = TTGlobals.getPackagePath(mEntity.getPackage()) + "/" + imgPath;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes each side at a quarter, e.g. a 2000x1600 template becomes 500x400; decodeFile
        // returns null when the file cannot be decoded, which leaves the image empty.
        options.inSampleSize = 4;
        Bitmap template = BitmapFactory.decodeFile(path, options);

        holder.title.setText(mMarkers.get(position).getName());
        holder.image.setImageBitmap(template);
        holder.image.setOnClickListener(this);
        holder.image.setOnLongClickListener(this);
        // marker position scaled down to match the sampled thumbnail
        TTVMarker marker = new TTVMarker(mActivity, null);
        // Integer division by the same sample size keeps the pin on the scaled image, e.g. an x of
        // 1023 becomes 255.
        marker.setImagePosX(mMarkers.get(position).getPositionX()/4);
        marker.setImagePosY(mMarkers.get(position).getPositionY()/4);
        marker.setMovable(false);
        // The marker is drawn inside the FrameLayout over the thumbnail; a recycled cell drops
        // the pin of its former row first.
        ll.removeAllViews();
        ll.addView(marker);
        return gridView;
    }

    @Override
    public void onClick(View v) {
        mPosition = (Integer)v.getTag();
        // The detail screen gets the marker through this global as well as through the index
        // extra.
        TTGlobals.mSelMarker = mMarkers.get(mPosition);
        Intent myIntent = new Intent(mActivity, TTMarkerDetailActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("Index", mPosition);
        extras.putString("Structure", mStructure);
        myIntent.putExtras(extras);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mActivity.startActivity(myIntent);
    }

    @Override
    public boolean onLongClick(View v) {
        // The lock check comes before the editable check, so a locked entity always shows the
        // message; either way true is returned, so the press is consumed and no click follows it.
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mFragment.getActivity(), mActivity.getResources().getString(R.string.msg_file_locked));
            return true;
        }
        if (!isEditable)
            return true;
        mPosition = (Integer)v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // setCancelable(false) means the dialog closes only through its two buttons.
        builder.setMessage(mActivity.getResources().getString(R.string.msg_delete_marker))
                .setCancelable(false)
                .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The model is deleted before the list entry; mPosition is an int, so
                        // List.remove(int) removes by index, not by object.
                        mMarkers.get(mPosition).delete();
                        mMarkers.remove(mPosition);
                        // Later markers shift down one place; the redraw sets fresh position tags
                        // on the cells.
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mActivity.getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        return true;
    }
}
