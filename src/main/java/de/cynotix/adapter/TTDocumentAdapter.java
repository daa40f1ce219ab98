/*
 * Fills a grid of document tiles for one data entity, each showing the document name and an icon
 * picked by its type, and turns taps into actions on that document. getView stores each tile's
 * list position in its image's tag and registers the adapter itself as click and long-click
 * listener, so onClick and onLongClick find the document by reading that tag back. A tap opens the
 * file in an external viewer through a FileProvider content URI. A long press, when the entity is
 * unlocked and the adapter is editable, asks for confirmation and then removes the document from
 * the model, from the list and from storage. The list passed in is held, not copied, so removals
 * also show in the caller's list.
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

import androidx.core.content.FileProvider;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.utils.TTFile;

import java.io.File;
import java.util.List;

public class TTDocumentAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private Activity mActivity;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    private List<TTMDocument> mDocuments;
    /**
     * Position of the document a long press picked, kept for the confirmation dialog's Yes handler
     * that runs later.
     */
    private int mPosition;

    /**
     * When false, a long press on an unlocked entity does nothing at all.
     */
    private boolean isEditable;

    public static class ViewHolder {
        public TextView title;
        public ImageView image;
    }

    public TTDocumentAdapter(Activity activity, Fragment fragment, TTMDataEntity entity,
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

    /**
     * Items are not exposed through the adapter; the click handlers read positions from view tags
     * and index mDocuments directly.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses the row's ViewHolder when a recycled view is passed, then rebinds title, icon and
     * position tag on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.gridview_assets, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.image = (ImageView) convertView.findViewById(R.id.asset);
            holder.image.setTag(Integer.valueOf(position));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String itemTitle = mDocuments.get(position).getType();
        // The document type doubles as a drawable name: a type "pdf" resolves to a drawable named
        // pdf if the package has one. getIdentifier returns 0 otherwise, and the "_blank" drawable
        // is used instead.
        int resId = mActivity.getResources().getIdentifier(itemTitle, "drawable", mActivity.getPackageName());
        if (resId == 0) resId = mActivity.getResources().getIdentifier("_blank", "drawable", mActivity.getPackageName());

        holder.title.setText(mDocuments.get(position).getName());
        holder.image.setImageResource(resId);
        // The tag is rewritten on each bind because a recycled view may still carry the position
        // of the row it showed before; onClick and onLongClick read it back.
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

        // The tag set in getView gives the index into mDocuments.
        int position = ((Integer) v.getTag()).intValue();
        TTMDocument document = mDocuments.get(position);
        Intent viewIntent = new Intent("android.intent.action.VIEW");

        TTFile file = new TTFile(TTGlobals.getEntityPath(mEntity) + "/" + document.getFilename());
        // FileProvider turns the file path into a content URI; the authority string has to match a
        // provider declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(mActivity, "de.cynotix.eoninst.pro" +
                ".fileprovider", file);
        /**
         * getMimeTypeFromExtension erwartet die Extension ohne Punkt
         */
        String MIME = MimeTypeMap.getSingleton().getMimeTypeFromExtension(document.getType());
        // MIME is null when MimeTypeMap knows no type for the extension, and the intent then
        // carries the URI with no type.
        viewIntent.setDataAndType(uri, MIME);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to the content URI, which it could not open
        // otherwise.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles the view intent, startActivity throws
        // ActivityNotFoundException and a short message is shown instead.
        try {
            mActivity.startActivity(viewIntent);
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
        // A locked entity blocks deletion whatever isEditable says.
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(mFragment.getActivity(), mActivity.getResources().getString(R.string.msg_file_locked));
        } else if (isEditable) {
            mPosition = (Integer) arg0.getTag();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mActivity.getResources().getString(R.string.msg_delete_document))
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String basepath = TTGlobals.getEntityPath(mEntity);
                            // The path is built before the list removal, because afterwards
                            // mPosition points at a different document or past the end of the
                            // list.
                            String pathname = basepath + "/" + mDocuments.get(mPosition).getFilename();

                            // Removes the document from the project model first, then from the
                            // adapter's list, then deletes its file under the entity path.
                            mDocuments.get(mPosition).delete();
                            mDocuments.remove(mPosition);

                            File tabtoolDir = new File(pathname);
                            tabtoolDir.delete();
                            // Redraws the grid so the remaining tiles rebind with their shifted
                            // positions.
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
        // Returning true consumes the long press in every branch, so no click is delivered after
        // it.
        return true;
    }
}
