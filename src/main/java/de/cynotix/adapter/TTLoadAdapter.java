package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.project.TTMFileAsset;

import java.util.List;

/**
 * One row per asset in item_asset, showing only the asset name.
 */
public class TTLoadAdapter extends ArrayAdapter<TTMFileAsset> {
    private List<TTMFileAsset> mAssets;
    private LayoutInflater mInflater;

    public TTLoadAdapter(Context context, List<TTMFileAsset> assets) {
        super(context, 0, assets);
        mAssets = assets;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // check if the view already exists
        // if so, no need to inflate it again!
        if (convertView == null) {
            // Inflate the custom row layout from your XML.
            // attachToRoot is false because the list adds the row itself; AdapterView rejects
            // addView.
            convertView = mInflater.inflate(R.layout.item_asset, parent, false);
        }
            TTMFileAsset entity = mAssets.get(position);

            TextView name = (TextView) convertView.findViewById(R.id.asset_name);

            name.setText(entity.getName());
        return convertView;
    }
}
