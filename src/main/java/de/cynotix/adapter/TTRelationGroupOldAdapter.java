/*
 * Fills item_folder rows for TTCRelationGroupOld items with a name, a total count and yellow and
 * red bubbles. Unlike the relation-type-group adapter, each figure comes from a single call per
 * row to the config database (mDBConfig), which takes the entity and the group itself. Every bind
 * sets or hides all four views, so a recycled row shows nothing of its former group.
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
import de.cynotix.config.TTCRelationGroupOld;
import de.cynotix.project.TTMDataEntity;

import java.util.List;

public class TTRelationGroupOldAdapter extends ArrayAdapter<TTCRelationGroupOld> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<TTCRelationGroupOld> mListRelations;
    private TTMDataEntity mEntity;


    /**
     * Rows are not built from the layout id 0 handed to super; getView inflates item_folder
     * through the inflater fetched once in this constructor.
     */
    public TTRelationGroupOldAdapter(Context context, TTMDataEntity entity, List<TTCRelationGroupOld> listRelations) {
        super(context, 0, listRelations);
        mContext = context;
        mEntity = entity;
        mListRelations = listRelations;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TTCRelationGroupOld relationGroup = mListRelations.get(position);
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_folder, parent, false);
        }
            TextView nameTextView = rowView.findViewById(R.id.folder_name);
            TextView countView = rowView.findViewById(R.id.folder_count);
            TextView yellowBubbleView = rowView.findViewById(R.id.folder_bubble_yellow);
            TextView redBubbleView = rowView.findViewById(R.id.folder_bubble_red);

            nameTextView.setText(relationGroup.getName());

            // One query per row on every bind. The group is looked up again by position and is the
            // same object as relationGroup.
            int count = TTGlobals.sTabtoolDB.mDBConfig.countRelationGroups(mEntity, mListRelations.get(position));
            // A zero count clears the text. The format string needs exactly one
            // integer argument.
            if (count > 0) {
                String c = mContext.getResources().getString(R.string.count);
                countView.setText(String.format(c, count));
            } else {
                countView.setText("");
            }
            // Colour code 2 drives the yellow bubble and code 1 the red one. Each bubble shows its
            // number only when it is positive; otherwise GONE removes it from the layout.
            int yellowCount = TTGlobals.sTabtoolDB.mDBConfig.countRelationGroupsColor(mEntity, mListRelations.get(position), 2);
            if (yellowCount > 0) {
                yellowBubbleView.setText(String.valueOf(yellowCount));
                yellowBubbleView.setVisibility(View.VISIBLE);
            } else {
                yellowBubbleView.setVisibility(View.GONE);
            }
            int redCount = TTGlobals.sTabtoolDB.mDBConfig.countRelationGroupsColor(mEntity, mListRelations.get(position), 1);
            if (redCount > 0) {
                redBubbleView.setText(String.valueOf(redCount));
                redBubbleView.setVisibility(View.VISIBLE);
            } else {
                redBubbleView.setVisibility(View.GONE);
            }

        return rowView;
    }

}
