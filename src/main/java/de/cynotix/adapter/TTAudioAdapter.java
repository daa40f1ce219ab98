/*
 * Binds an entity's audio notes into grid cells and handles taps and long presses on each cell's
 * icon. getView stores the item's position in the icon's tag, and both click handlers read it back
 * from there. A long press keeps that position in mPosition until the confirm dialog's yes button
 * deletes the audio and removes it from mAudios, which is the caller's list. notifyDataSetChanged
 * then rebinds every cell, so the tags again match the shorter list.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTAudioActivity;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;

import java.util.List;

/**
 * Shows an entity's audio notes as icons. A tap plays one in TTAudioActivity, where its name and
 * description can be edited; a long press offers to delete it.
 */
public class TTAudioAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Activity mActivity;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private List<TTMAudio> mAudios;
    /**
     * Index picked by the last long press; the dialog's yes handler reads it after the dialog
     * closes.
     */
    private int mPosition;

    /**
     * When false, a long press on an unlocked entity does nothing, but the event is still
     * consumed.
     */
    private boolean isEditable;

    /**
     * Caches the two child views of a cell, so findViewById runs only when a cell is first
     * inflated.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public TTAudioAdapter(Activity activity, Fragment fragment, TTMDataEntity entity, List<TTMAudio> audios, boolean editable) {
        mActivity = activity;
        mFragment = fragment;
        mEntity = entity;
        mAudios = audios;
        isEditable = editable;
    }

    public int getCount() {
        return mAudios.size();
    }

    public Object getItem(int position) {
        return mAudios.get(position);
    }

    /**
     * The id is just the position, so ids shift after a deletion.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only the first use of a cell inflates the layout and creates its holder; recycled cells
        // reuse the holder kept in their tag.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.gridview_assets, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.asset);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The audio type doubles as a drawable name, as for documents ("m4a" → R.drawable.m4a).
        int resId = mActivity.getResources().getIdentifier(mAudios.get(position).getType(), "drawable", mActivity.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, so an unknown type shows the
        // "_blank" icon.
        if (resId == 0) resId = mActivity.getResources().getIdentifier("_blank", "drawable", mActivity.getPackageName());

        holder.title.setText(mAudios.get(position).getName());
        holder.image.setImageResource(resId);
        // the click handlers read the position from this tag, so it is set on every bind
        holder.image.setTag(Integer.valueOf(position));
        holder.image.setOnClickListener(this);
        holder.image.setOnLongClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in getView; its position indexes the current list.
        TTMAudio audio = mAudios.get((Integer) v.getTag());
        // The title popup of the player edits this global.
        TTGlobals.mSelAudio = audio;
        Intent intent = new Intent(mActivity, TTAudioActivity.class);
        // The path is the entity's folder plus the file name: folder "/x" and file "a.m4a" give
        // "/x/a.m4a".
        intent.putExtra("PATH", TTGlobals.getEntityPath(mEntity) + "/" + audio.getFilename());
        intent.putExtra("ACTION", TTAudioActivity.ACTION_PLAY);
        // The entity travels as an intent extra, so its type must be Parcelable or Serializable.
        intent.putExtra("ENTITY", mEntity);
        mActivity.startActivity(intent);
    }

    @Override
    public boolean onLongClick(View v) {
        // The lock check comes first, so a locked entity shows the message even when the adapter
        // is editable.
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mFragment.getActivity(), mActivity.getResources().getString(R.string.msg_file_locked));
        } else if (isEditable) {
            mPosition = (Integer) v.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Because the dialog cannot be cancelled, the user must press yes or no; the back key
            // does not close it.
            builder.setMessage("Wollen Sie diese Audiodatei löschen ?")
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // delete removes the row and the file
                            mAudios.get(mPosition).delete();
                            // mPosition is an int, so this calls remove(int) and removes the item
                            // at that index, not an equal object.
                            mAudios.remove(mPosition);
                            // This rebinds the cells, so each icon tag gets its new position after
                            // the removal.
                            notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(mActivity.getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
