package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.project.TTMFile;

import java.util.List;

/**
 * Checkable file rows for the reference dialog. The list's choice mode picks the row: a check box
 * for multiple choice, a radio button otherwise. The list keeps the checked positions.
 */
public class TTReferenceAdapter extends ArrayAdapter<TTMFile> {

    private List<TTMFile> mFiles;

    public TTReferenceAdapter(Context context, List<TTMFile> files) {
        super(context, 0, files);
        mFiles = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            int layout = ((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE
                    ? android.R.layout.simple_list_item_multiple_choice
                    : android.R.layout.simple_list_item_single_choice;
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ((TextView) convertView).setText(mFiles.get(position).getName());
        return convertView;
    }
}
