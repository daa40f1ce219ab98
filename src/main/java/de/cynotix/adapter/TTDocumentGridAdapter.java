/*
 * Shows an entity's documents as grid tiles with name and type icon, opens a document on tap and
 * deletes it after confirmation on long press. getView keeps the list position in each image's tag
 * and registers the adapter as both listeners, so the handlers index mDocuments through that tag.
 * Unlike TTDocumentAdapter, a tap hands the viewer a plain file URI built with Uri.fromFile and
 * adds no URI permission flag, and rows use the gridview_asset layout. Deletion changes the list
 * given to the constructor, since it is held rather than copied.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.utils.TTFile;

import java.io.File;
import java.util.List;

public class TTDocumentGridAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Activity mActivity;
    private Fragment mFragment;

    private TTMDataEntity mEntity;
    private List<TTMDocument> mDocuments;
    /**
     * Position chosen by the last long press, read later by the dialog's Yes handler.
     */
    private int mPosition;

    private boolean isEditable;

    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public TTDocumentGridAdapter(Activity activity, Fragment fragment, TTMDataEntity entity,
                                 List<TTMDocument> documents, boolean editable) {
        mActivity = activity;
        mFragment = fragment;
        mEntity = entity;
        mDocuments = documents;
        isEditable = editable;
    }

    public int getCount() {
        return mDocuments.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            // build the view
            LayoutInflater inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.gridview_asset, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.asset);
            holder.image.setTag(Integer.valueOf(position));

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // assign values
        String itemTitle = mDocuments.get(position).getType();
        // A type such as "pdf" is looked up as a drawable name; getIdentifier returns 0 when none
        // exists, and the "_blank" drawable is used instead.
        int resId = mActivity.getResources().getIdentifier(itemTitle, "drawable", mActivity.getPackageName());
        if (resId == 0) resId = mActivity.getResources().getIdentifier("_blank", "drawable", mActivity.getPackageName());

        holder.title.setText(mDocuments.get(position).getName());
        holder.image.setImageResource(resId);
        // Refreshed on every bind since a recycled view still holds the position of its previous
        // row.
        holder.image.setTag(Integer.valueOf(position));

        holder.image.setOnClickListener(this);
        holder.image.setOnLongClickListener(this);

        return convertView;
    }

    /**
     * open file on onclick
     */
    @Override
    public void onClick(View v) {

        // Index into mDocuments, taken from the tag set in getView.
        int position = ((Integer) v.getTag()).intValue();
        TTMDocument document = mDocuments.get(position);
        TTFile file = new TTFile(TTGlobals.getEntityPath(mEntity) + "/" + document.getFilename());
        String extension = document.getType();
        // Yields null for an extension MimeTypeMap does not know, leaving the intent without a
        // type.
        String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The data is a file URI of the document's path under the entity directory.
        intent.setDataAndType(Uri.fromFile(file), MIME);

        // Without an app that handles the view intent, ActivityNotFoundException is caught and a
        // short message shown.
        try {
            mActivity.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            TTGlobals.showShortMessage(mActivity, mActivity.getResources().getString(R.string.err_no_view_activity));
        }
    }

    /**
     * Delete document on longClick Document will be deleted from Project file and from internal memory
     */
    @Override
    public boolean onLongClick(View arg0) {
        // A locked entity only shows a message; deletion needs an unlocked entity and an editable
        // adapter.
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mFragment.getActivity(), mActivity.getResources().getString(R.string
                    .msg_file_locked));
        }
        else if (isEditable) {
            mPosition = (Integer) arg0.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mActivity.getResources().getString(R.string.msg_delete_document))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String basepath = TTGlobals.getEntityPath(mEntity);
                            // Built before the removal below, since afterwards mPosition indexes a
                            // different document.
                            String pathname = basepath + "/" + mDocuments.get(mPosition).getFilename();

                            // Deletes the document from the project model, drops it from the list,
                            // then removes its file from storage.
                            mDocuments.get(mPosition).delete();
                            mDocuments.remove(mPosition);

                            File tabtoolDir = new File(pathname);
                            tabtoolDir.delete();
                            // Rebinds the grid so the remaining tiles get their new positions.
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
        }
        // True consumes the long press in every branch, so no click follows it.
        return true;
    }
}
