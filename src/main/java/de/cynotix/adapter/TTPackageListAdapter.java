package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.project.TTMPackage;

import java.util.List;

/**
 * One row per package, showing only its name in item_package_list.
 */
public class TTPackageListAdapter extends ArrayAdapter<TTMPackage> {

    private List<TTMPackage> mPackages;

    public TTPackageListAdapter(Context context, List<TTMPackage> packages) {
        super(context, 0, packages);

        mPackages = packages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // retrieving the current package
        TTMPackage ttmp = mPackages.get(position);


        // check if the view already exists
        // if so, no need to inflate again!
        if (convertView == null) {

            // Inflate the custom row layout from your XML.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_package_list, parent, false);
        }

        // References to our views
        TextView name = (TextView) convertView.findViewById(R.id.packagename);

        // The name is set on every call, so recycled rows show the current package.
        name.setText(ttmp.getName());

        return convertView;
    }
}
