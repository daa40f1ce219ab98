/*
 * Binds each relation type group to an item_folder row with its name, a count and yellow and red
 * bubbles. Each row runs three database queries for the group's single relation type and side,
 * scoped to the entity's package, that package's user and the selected project
 * TTGlobals.mSelProject. These figures equal one loop step of the relation-group adapter, which
 * sums the same queries over several type groups. All views are set or hidden on each bind because
 * rows are recycled.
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
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;

import java.util.ArrayList;
import java.util.List;

public class TTRelationTypeAdapter extends ArrayAdapter<TTCRelationTypeGroup> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<TTCRelationTypeGroup> mRelationTypeGroups;
    TTMDataEntity mEntity;
    List<ArrayList<TTMFile>> mFiles;

    /**
     * The inflater is obtained once and reused. Rows are not built from the layout id 0 given to
     * super; getView inflates item_folder itself.
     */
    public TTRelationTypeAdapter(Context context, TTMDataEntity entity, List<TTCRelationTypeGroup> relationTypeGroups) {
        super(context, 0, relationTypeGroups);
        mContext = context;
        mEntity = entity;
        mRelationTypeGroups = relationTypeGroups;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TTCRelationTypeGroup relationTypeGroup = mRelationTypeGroups.get(position);
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_folder, parent, false);
        }

            TextView nameTextView = rowView.findViewById(R.id.folder_name);
            TextView countView = rowView.findViewById(R.id.folder_count);
            TextView yellowBubbleView = rowView.findViewById(R.id.folder_bubble_yellow);
            TextView redBubbleView = rowView.findViewById(R.id.folder_bubble_red);

            nameTextView.setText(relationTypeGroup.getName());

            // Relation type and side together pick what is counted for this entity. For example, a
            // count of 5 is shown through R.string.count formatted with 5, while 0 clears the text
            // left by a recycled row.
            int count = TTGlobals.sTabtoolDB.countSuperFiles(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, mRelationTypeGroups.get(position).getRelationType(), mRelationTypeGroups.get(position).getSide());
            if (count > 0) {
                String c = mContext.getResources().getString(R.string.count);
                countView.setText(String.format(c, count));
            } else {
                countView.setText("");
            }
            // Same query as the red count below, except for its last argument: colour code 2 here,
            // 1 for red. Each bubble appears only for a positive count.
            int yellowCount = TTGlobals.sTabtoolDB.countSuperFilesColor(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, mRelationTypeGroups.get(position).getRelationType(), mRelationTypeGroups.get(position).getSide(), 2);
            if (yellowCount > 0) {
                yellowBubbleView.setText(String.valueOf(yellowCount));
                yellowBubbleView.setVisibility(View.VISIBLE);
            } else {
                yellowBubbleView.setVisibility(View.GONE);
            }
            int redCount = TTGlobals.sTabtoolDB.countSuperFilesColor(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, mRelationTypeGroups.get(position).getRelationType(), mRelationTypeGroups.get(position).getSide(), 1);
            if (redCount > 0) {
                redBubbleView.setText(String.valueOf(redCount));
                redBubbleView.setVisibility(View.VISIBLE);
            } else {
                // GONE takes the empty bubble out of the layout, so it leaves no gap in the row.
                redBubbleView.setVisibility(View.GONE);
            }

        return rowView;
    }

}
