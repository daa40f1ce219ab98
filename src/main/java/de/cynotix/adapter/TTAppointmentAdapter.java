/*
 * Binds each file that has an appointment into an item_notification row, reusing a recycled row
 * when the list offers one. Each bind rewrites every shown field and the status icon, so nothing
 * from an earlier file stays on a reused row. The file list passed in is the one the adapter reads
 * from.
 */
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
 * One row per file with an appointment: project, file name, remark, date and time of the
 * appointment and the status colour, in the item_notification row. getItem returns the file.
 */
public class TTAppointmentAdapter extends ArrayAdapter<TTMFile> {

    private List<TTMFile> mFiles;
    @SuppressWarnings("unused")
    private Fragment mFragment;

    public TTAppointmentAdapter(Context context, Fragment fragment, List<TTMFile> files) {
        super(context, 0, files);
        mFragment = fragment;
        mFiles = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row shows the file at the same index as the adapter's own list.
        TTMFile file = mFiles.get(position);

        // A recycled row is filled in place; only the first use of a row inflates the layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_notification, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_project)).setText(file.getProject().getName());
        ((TextView) convertView.findViewById(R.id.item_title)).setText(file.getName());
        ((TextView) convertView.findViewById(R.id.item_text)).setText(file.getAppointmentRemark());
        // appointment is stored in seconds
        ((TextView) convertView.findViewById(R.id.item_timestamp)).setText(TTGlobals.DF_DATE_TIME.format(file.getAppointment() * 1000L));
        ImageView status = (ImageView) convertView.findViewById(R.id.item_read);
        // The status value is used as an index into STATUS_ICONS, so it must be 0..3; any other
        // value throws ArrayIndexOutOfBoundsException.
        status.setImageResource(TTDeadlineAdapter.STATUS_ICONS[file.getStatus()]);
        // Set on every bind, because the icon is hidden until a row shows it.
        status.setVisibility(View.VISIBLE);
        return convertView;
    }
}
