/*
 * Shows an entity's reports as a grid of icon tiles and opens a tapped report in an outside viewer
 * app. getView picks an icon drawable named after the report type and stores the row position as a
 * tag on the image. onClick reads that tag back, builds the report's file path under the entity's
 * folder and passes a FileProvider content Uri to an ACTION_VIEW intent. Long presses are consumed
 * without any action.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import de.cynotix.project.TTMReport;
import de.cynotix.utils.TTFile;

import java.util.List;

public class TTReportAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

    private List<TTMReport> mReports;
    private Activity mActivity;
    private Fragment mFragment;
    private TTMDataEntity mEntity;
    /**
     * Set by onClick to the tapped position before the report is looked up.
     */
    private int mPosition;
    private boolean isEditable;

    public static class ViewHolder {
        public ImageView image;
        public TextView title;
    }

    public TTReportAdapter(Activity activity, Fragment fragment, TTMDataEntity entity, List<TTMReport> reports, boolean editable) {
        mActivity = activity;
        mFragment = fragment;
        mEntity = entity;
        mReports = reports;
        isEditable = editable;
    }

    @Override
    public int getCount() {
        return mReports.size();
    }

    /**
     * Returns no item; onClick reaches reports through mReports by position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTReportAdapter.ViewHolder viewHolder;

        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.gridview_assets, parent, false);
            viewHolder = new TTReportAdapter.ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.image = convertView.findViewById(R.id.asset);
            viewHolder.image.setTag(position);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (TTReportAdapter.ViewHolder) convertView.getTag();
        String type = mReports.get(position).getType();
        // getIdentifier returns 0 when no drawable carries the type's name, so a type without a
        // matching icon falls back to the _blank drawable.
        int res = mActivity.getResources().getIdentifier(type, "drawable", mActivity.getPackageName());
        if (res == 0)
            res = mActivity.getResources().getIdentifier("_blank", "drawable", mActivity.getPackageName());
        viewHolder.title.setText(mReports.get(position).getName());
        viewHolder.image.setImageResource(res);
        // Re-tagging on every bind keeps clicks correct: a recycled image still carries the
        // position it was first created for, and onClick trusts this tag.
        viewHolder.image.setTag(position);
        viewHolder.image.setOnClickListener(this);
        viewHolder.image.setOnLongClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // the clicked image carries its list position as tag
        mPosition = (Integer) view.getTag();
        TTMReport report = mReports.get(mPosition);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        TTFile file = new TTFile(TTGlobals.getEntityPath(mEntity) + "/" + report.getFilename());
        // The file must lie under a path the FileProvider serves, or getUriForFile throws
        // IllegalArgumentException. The content Uri lets the viewer read the file without direct
        // file access.
        Uri uri = FileProvider.getUriForFile(mActivity, "de.cynotix.eoninst.pro.fileprovider", file);
        // The report type doubles as the file extension for the MIME lookup;
        // getMimeTypeFromExtension returns null for an unknown extension.
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(report.getType()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this read grant the receiving app could not open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TTGlobals.showShortMessage(mActivity, mActivity.getResources().getString(R.string.err_no_view_activity));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press as handled, so no further long-press handling runs.
        return true;
    }

}
