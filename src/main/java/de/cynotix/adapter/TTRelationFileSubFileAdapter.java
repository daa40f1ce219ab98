package de.cynotix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import de.cynotix.project.TTMRelationFile;

import java.util.List;

/**
 * One check box per sub file of the file to copy, labelled with its name. The box writes the
 * entry's selected flag, which decides whether the sub file is copied too.
 */
public class TTRelationFileSubFileAdapter extends ArrayAdapter<TTMRelationFile> {

    private List<TTMRelationFile> mRelations;

    public TTRelationFileSubFileAdapter(Context context, List<TTMRelationFile> relations) {
        super(context, 0, relations);
        mRelations = relations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TTMRelationFile relation = mRelations.get(position);

        CheckBox check = new CheckBox(getContext());
        check.setText(relation.getFile().getName());
        check.setChecked(relation.isSelected());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                relation.setmSelected(isChecked);
            }
        });
        return check;
    }
}
