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
 * One check box per referenced file of the file to copy, labelled with the relation name as seen
 * from that file and the referenced file's name. The box writes the entry's selected flag.
 */
public class TTRelationFileReferenceAdapter extends ArrayAdapter<TTMRelationFile> {

    private List<TTMRelationFile> mRelations;

    public TTRelationFileReferenceAdapter(Context context, List<TTMRelationFile> relations) {
        super(context, 0, relations);
        mRelations = relations;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TTMRelationFile relation = mRelations.get(position);

        CheckBox check = new CheckBox(getContext());
        // A super entry is a parent of the copied file, which is then the sub side of the
        // relation type and sees it under the sub name.
        String name = relation.isSuper() ? relation.getRelation().getSubName() : relation.getRelation().getSuperName();
        check.setText(name + ": " + relation.getFile().getName());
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
