package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * One row per project showing only its name, reusing the item_file row layout and its entity_name
 * field.
 */
public class TTInactiveProjectListAdapter extends ArrayAdapter<TTMProject> {

    private List<TTMProject> mProjects;

	public TTInactiveProjectListAdapter(Context context, List<TTMProject> point) {
		super(context, 0, point);

		mProjects = point;

	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// retrieving the current project
		TTMProject prj = mProjects.get(position);


        // check if the view already exists
        // if so, no need to inflate again!
        if (convertView == null) {

            // Inflate the custom row layout from your XML.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_file, parent, false);
        }

        // The name is set on every call, for new and recycled rows alike.
        TextView name = (TextView) convertView.findViewById(R.id.entity_name);

        name.setText(prj.getName());

        return convertView;
    }
}
