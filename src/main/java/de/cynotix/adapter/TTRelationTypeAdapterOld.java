/*
 * Binds TTCRelationGroupOld items to item_folder rows that show a name, a total count and yellow
 * and red bubbles. All three figures for a row come from the config database (mDBConfig) through
 * countRelationTypes and countRelationTypesColor, given the entity and the row's item. Because the
 * list recycles rows, each bind rewrites the count text and shows or hides both bubbles.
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
import de.cynotix.project.TTMFile;

import java.util.ArrayList;
import java.util.List;

public class TTRelationTypeAdapterOld extends ArrayAdapter<TTCRelationGroupOld> {

    private LayoutInflater mInflater;
    List<ArrayList<TTMFile>> mFiles;
    TTMDataEntity mEntity;
    private List<TTCRelationGroupOld> mRelationTypes;
    private Context mContext;


    /**
     * Stores the list that getView reads by position. The inflater is fetched once here, and the
     * layout id 0 passed to super is not what getView inflates.
     */
    public TTRelationTypeAdapterOld(Context context, TTMDataEntity entity, List<TTCRelationGroupOld> relationTypes) {
        super(context, 0, relationTypes);
        mContext = context;
        mEntity = entity;
        mRelationTypes = relationTypes;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TTCRelationGroupOld relationGroup = mRelationTypes.get(position);
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_folder, parent, false);
        }

            TextView nameTextView = rowView.findViewById(R.id.folder_name);
            TextView countView = rowView.findViewById(R.id.folder_count);
            TextView yellowBubbleView = rowView.findViewById(R.id.folder_bubble_yellow);
            TextView redBubbleView = rowView.findViewById(R.id.folder_bubble_red);

            nameTextView.setText(relationGroup.getName());

            // Counts by relation type for the item. The group adapters call countRelationGroups
            // with the same two arguments instead.
            int count = TTGlobals.sTabtoolDB.mDBConfig.countRelationTypes(mEntity, mRelationTypes.get(position));
            // The count format string must take one integer. A zero count clears the text.
            if (count > 0) {
                String c = mContext.getResources().getString(R.string.count);
                countView.setText(String.format(c, count));
            } else {
                countView.setText("");
            }
            // Colour code 2 gives the yellow figure; code 1, below, gives the red one.
            int yellowCount = TTGlobals.sTabtoolDB.mDBConfig.countRelationTypesColor(mEntity, mRelationTypes.get(position), 2);
            // A bubble shows only for a positive count.
            if (yellowCount > 0) {
                yellowBubbleView.setText(String.valueOf(yellowCount));
                yellowBubbleView.setVisibility(View.VISIBLE);
            } else {
                yellowBubbleView.setVisibility(View.GONE);
            }
            int redCount = TTGlobals.sTabtoolDB.mDBConfig.countRelationTypesColor(mEntity, mRelationTypes.get(position), 1);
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
