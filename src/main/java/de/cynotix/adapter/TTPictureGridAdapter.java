/*
 * Binds pictures into grid cells, each showing the picture name and a thumbnail decoded from the
 * entity's folder at one eighth of its size. getView stores the position in the image's tag. Both
 * onClick and onLongClick read that tag back into mPosition. A tap records the picture in
 * TTGlobals.mSelPicture and starts the detail screen through the fragment, so the result comes
 * back to the fragment. A long press deletes through a confirm dialog that reads mPosition when
 * yes is pressed, then removes the item from the caller's list and redraws.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTPictureDetailActivity;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPicture;

import java.util.List;

/**
 * Grid of picture thumbnails of one structure of an entity. A tap opens the picture detail screen
 * for result ACTION_IMAGE_EDIT; a long press offers deletion when the entity is unlocked and the
 * adapter is editable.
 */
public class TTPictureGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Activity mActivity;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private List<TTMPicture> mPictures;
    /**
     * Passed to the detail screen so it loads the same structure's pictures.
     */
    private String mStructure;
    /**
     * Written by both click handlers; the delete dialog reads it after it closes.
     */
    private int mPosition;
    private boolean isEditable;

    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public TTPictureGridAdapter(Fragment fragment, TTMDataEntity entity, List<TTMPicture> pictures, String structure, boolean editable) {
        mFragment = fragment;
        // The activity is read once here, so the fragment must already be attached when the
        // adapter is built.
        mActivity = fragment.getActivity();
        mEntity = entity;
        mPictures = pictures;
        mStructure = structure;
        isEditable = editable;
    }

    public int getCount() {
        return mPictures.size();
    }

    public Object getItem(int position) {
        return mPictures.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so ids shift after a deletion.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only the first use of a cell inflates the layout and builds its holder.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.gridview_assets, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.asset);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TTMPicture picture = mPictures.get(position);
        holder.title.setText(picture.getName());

        // A picture not yet downloaded has no file; it shows the blank icon instead.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each side is decoded at 1/8: a 4000×3000 file gives a 500×375 thumbnail, 1/64 of the
        // pixels.
        options.inSampleSize = 8;
        Bitmap thumbnail = BitmapFactory.decodeFile(TTGlobals.getEntityPath(mEntity) + "/" + picture.getFilename(), options);
        if (thumbnail != null) {
            holder.image.setImageBitmap(thumbnail);
        } else {
            // getIdentifier returns the id of the "_blank" drawable that is shipped with the app.
            holder.image.setImageResource(mActivity.getResources().getIdentifier("_blank", "drawable", mActivity.getPackageName()));
        }
        // the click handlers read the position from this tag, so it is set on every bind
        holder.image.setTag(Integer.valueOf(position));
        holder.image.setOnClickListener(this);
        holder.image.setOnLongClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in getView for this cell.
        mPosition = (Integer) v.getTag();
        TTGlobals.mSelPicture = mPictures.get(mPosition);
        // The detail screen reloads the pictures of the structure, so the index matches this list.
        Intent intent = new Intent(mActivity, TTPictureDetailActivity.class);
        intent.putExtra("Index", mPosition);
        intent.putExtra("Structure", mStructure);
        intent.putExtra("Entity", mEntity);
        // Started from the fragment, so the fragment's onActivityResult receives the
        // ACTION_IMAGE_EDIT request code.
        mFragment.startActivityForResult(intent, TTGlobals.ACTION_IMAGE_EDIT);
    }

    @Override
    public boolean onLongClick(View v) {
        // The lock check comes first, so a locked entity shows the message even when the adapter
        // is editable.
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mActivity, mActivity.getResources().getString(R.string.msg_file_locked));
            return true;
        }
        // A long press on a read-only grid is still consumed, so no click follows it.
        if (!isEditable)
            return true;
        mPosition = (Integer) v.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Because the dialog cannot be cancelled, the user must press yes or no.
        builder.setMessage(mActivity.getResources().getString(R.string.msg_delete_picture))
                .setCancelable(false)
                .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // delete removes the row and the file
                        mPictures.get(mPosition).delete();
                        // mPosition is an int, so remove(int) removes by index, and
                        // notifyDataSetChanged then gives each cell its new position tag.
                        mPictures.remove(mPosition);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(mActivity.getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
        return true;
    }
}
