/*
 * Lists a project's file types, each row with its name, a file count and two bubbles counting
 * files with color 2 and color 1, the values TTFileAdapter's status spinner draws as yellow and
 * red. All three counts are queried on every bind. Because rows are recycled, a newly inflated row
 * saves its layout's initial count text and bubble visibilities in the views' tags. A zero count
 * then restores those saved values instead of leaving what the row's previous type showed.
 */
package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTFileTypeAdapter extends ArrayAdapter<TTCFileType> {

    private Context mContext;
    private List<TTCFileType> mFileTypes;
    private TTMProject mProject;
    private LayoutInflater mInflater;

    public TTFileTypeAdapter(Context context, TTMProject project, List<TTCFileType> fileTypes) {
        super(context, 0, fileTypes);
        mContext = context;
        mProject = project;
        mFileTypes = fileTypes;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are inflated only when none is passed for reuse; every row is filled on each call.
        boolean inflated = convertView == null;
        if (inflated) {
            convertView = mInflater.inflate(R.layout.item_file_type, parent, false);
        }

        TTCFileType type = mFileTypes.get(position);

        TextView filetype_name = (TextView) convertView.findViewById(R.id.file_type_name);
        TextView filetype_count = (TextView) convertView.findViewById(R.id.file_type_count);
        TextView filetype_bubble_yellow = (TextView) convertView.findViewById(R.id.file_type_bubble_yellow);
        TextView filetype_bubble_red = (TextView) convertView.findViewById(R.id.file_type_bubble_red);

        // Only a newly inflated view still holds the layout defaults; capturing them on a recycled
        // view would store values set for an earlier row.
        if (inflated) {
            filetype_count.setTag(filetype_count.getText());
            filetype_bubble_yellow.setTag(filetype_bubble_yellow.getVisibility());
            filetype_bubble_red.setTag(filetype_bubble_red.getVisibility());
        }

        filetype_name.setText(type.getName());

        int count = TTGlobals.sTabtoolDB.countFileTypeFiles(mProject, type);
        if (count > 0) {
            filetype_count.setText(String.format(mContext.getResources().getString(R.string.count), count));
        } else {
            // A row reused from a type with 5 files, now bound to a type with none, gets back the
            // layout's original text instead of the old count.
            filetype_count.setText((CharSequence) filetype_count.getTag());
        }

        // Color 2 is the value drawn as the yellow status icon.
        count = TTGlobals.sTabtoolDB.countFileTypeColorFiles(mProject, type, 2);
        if (count > 0) {
            filetype_bubble_yellow.setText(String.valueOf(count));
            filetype_bubble_yellow.setVisibility(View.VISIBLE);
        } else {
            // Restores the visibility saved at inflation, undoing a bubble that the row's previous
            // type had made visible.
            filetype_bubble_yellow.setVisibility((Integer) filetype_bubble_yellow.getTag());
        }

        // Color 1 is the value drawn as the red status icon.
        count = TTGlobals.sTabtoolDB.countFileTypeColorFiles(mProject, type, 1);
        if (count > 0) {
            filetype_bubble_red.setText(String.valueOf(count));
            filetype_bubble_red.setVisibility(View.VISIBLE);
        } else {
            filetype_bubble_red.setVisibility((Integer) filetype_bubble_red.getTag());
        }

        return convertView;
    }
}
