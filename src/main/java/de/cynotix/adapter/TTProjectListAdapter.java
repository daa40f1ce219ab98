package de.cynotix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * One row per active project with its name and a progress bar while it syncs. Projects not yet on
 * the server are greyed out and disabled, which the project list reads as "locked".
 */
public class TTProjectListAdapter extends ArrayAdapter<TTMProject> {

    private List<TTMProject> mProjects;
    @SuppressWarnings("unused")
    private ProgressBar mProgress;

    public TTProjectListAdapter(Context context, List<TTMProject> projects, ProgressBar progress) {
        // The list is used directly, so clear and addAll on the adapter change the caller's list.
        super(context, 0, projects);
        mProjects = projects;
        mProgress = progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTMProject project = mProjects.get(position);

        // A new row on every call, so the disabled look of one project never carries over.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_project, parent, false);
        TextView name = (TextView) convertView.findViewById(R.id.project);
        name.setText(project.getName());

        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
        if (project.isSyncing()) {
            progress.setVisibility(View.VISIBLE);
        }

        // projects not yet on the server cannot be opened
        if (project.getSyncServer() == 0) {
            convertView.setEnabled(false);
            convertView.setBackgroundColor(Color.LTGRAY);
            name.setTextColor(Color.GRAY);
        }
        return convertView;
    }
}
