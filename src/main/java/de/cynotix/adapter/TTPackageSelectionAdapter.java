package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * Expandable list of the packages with their new projects (state CREATED) as checkable children.
 * Every shown project leaves state CREATED at once: it starts DISABLED (declined, it then shows in
 * the inactive list), and ticking it makes it SELECTED. The dialog's done button then starts the
 * user sync, which loads the selected projects.
 */
public class TTPackageSelectionAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<TTMPackage> mPackages;

    public TTPackageSelectionAdapter(Context context, List<TTMPackage> packages) {
        mContext = context;
        mPackages = packages;

        // getNewProjects caches its list on the package, so the rows stay after the state change.
        for (TTMPackage pack : mPackages) {
            for (TTMProject project : pack.getNewProjects()) {
                project.setState(TTMProject.DISABLED);
                project.save();
            }
        }
    }

    @Override
    public int getGroupCount() {
        return mPackages.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mPackages.get(groupPosition).getNewProjects().size();
    }

    @Override
    public TTMPackage getGroup(int groupPosition) {
        return mPackages.get(groupPosition);
    }

    @Override
    public TTMProject getChild(int groupPosition, int childPosition) {
        return mPackages.get(groupPosition).getNewProjects().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Packages without new projects get an empty view in place of a header.
        if (getChildrenCount(groupPosition) == 0) {
            return new FrameLayout(mContext);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_package_list, parent, false);
        TextView name = (TextView) view.findViewById(R.id.packagename);
        name.setText(getGroup(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final TTMProject project = getChild(groupPosition, childPosition);

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_project_settings, parent, false);
        TextView name = (TextView) view.findViewById(R.id.project);
        name.setText(project.getName());

        CheckBox check = (CheckBox) view.findViewById(R.id.check);
        // The state is applied before the listener is attached, so binding a row saves nothing.
        check.setChecked(project.getState() == TTMProject.SELECTED);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                project.setState(isChecked ? TTMProject.SELECTED : TTMProject.DISABLED);
                project.save();
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
