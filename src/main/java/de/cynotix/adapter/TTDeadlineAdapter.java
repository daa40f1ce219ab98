package de.cynotix.adapter;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMFile;

import java.util.List;

/**
 * One row per file with a deadline: project, file name, remark, the deadline date and the status
 * colour, in the item_notification row. getItem returns the file.
 */
public class TTDeadlineAdapter extends ArrayAdapter<TTMFile> {

    // The status value 0..3 indexes these icons, as in TTFileAdapter.
    static final int[] STATUS_ICONS = {
            R.drawable.status_gray,
            R.drawable.status_red,
            R.drawable.status_yellow,
            R.drawable.status_green};

    private List<TTMFile> mFiles;
    @SuppressWarnings("unused")
    private Fragment mFragment;

    public TTDeadlineAdapter(Context context, Fragment fragment, List<TTMFile> files) {
        super(context, 0, files);
        mFragment = fragment;
        mFiles = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTMFile file = mFiles.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_project)).setText(file.getProject().getName());
        ((TextView) convertView.findViewById(R.id.item_title)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.item_text)).setText(file.getDeadlineRemark());
        // deadline is stored in seconds
        ((TextView) convertView.findViewById(R.id.item_timestamp)).setText(TTGlobals.DF_DEADLINE.format(file.getDeadline() * 1000L));
        ImageView status = (ImageView) convertView.findViewById(R.id.item_read);
        status.setImageResource(STATUS_ICONS[file.getStatus()]);
        status.setVisibility(View.VISIBLE);
        return convertView;
    }
}
