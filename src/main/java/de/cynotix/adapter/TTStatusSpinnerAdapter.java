package de.cynotix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Status spinner whose item i shows the drawable icons[i], closed and in the drop-down. The
 * position equals the status value.
 */
public class TTStatusSpinnerAdapter extends ArrayAdapter<Integer> {

    public TTStatusSpinnerAdapter(Context context, Integer[] icons) {
        super(context, 0, icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
        image.setImageResource(getItem(position));
        return image;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
