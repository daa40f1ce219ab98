/*
 * Binds each relation group to an item_folder row that shows the group's name, a total count and
 * yellow and red bubbles. For each row, getView walks the group's relation type groups and sums
 * three database counts per type group. All of them are scoped to the entity's package, that
 * package's user and the selected project in TTGlobals.mSelProject. Rows are recycled, so every
 * bind sets or hides all four views and nothing carries over from the group shown before.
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
import de.cynotix.config.TTCRelationGroup;
import de.cynotix.config.TTCRelationTypeGroup;
import de.cynotix.project.TTMDataEntity;

import java.util.List;

public class TTRelationGroupAdapter extends ArrayAdapter<TTCRelationGroup> {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The same list handed to the super constructor; getView reads rows from it by position.
     */
    private List<TTCRelationGroup> mListRelations;
    private TTMDataEntity mEntity;


    /**
     * getView inflates item_folder itself, so rows are not built from the layout id 0 passed to
     * super. The inflater is fetched once here and reused for every row.
     */
    public TTRelationGroupAdapter(Context context, TTMDataEntity entity, List<TTCRelationGroup> listRelations) {
        super(context, 0, listRelations);
        mContext = context;
        mEntity = entity;
        mListRelations = listRelations;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        TTCRelationGroup relationGroup = mListRelations.get(position);
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.item_folder, parent, false);
        }
            TextView nameTextView = rowView.findViewById(R.id.folder_name);
            TextView countView = rowView.findViewById(R.id.folder_count);
            TextView yellowBubbleView = rowView.findViewById(R.id.folder_bubble_yellow);
            TextView redBubbleView = rowView.findViewById(R.id.folder_bubble_red);

            nameTextView.setText(relationGroup.getName());

            int count = 0;
            int yellowCount = 0;
            int redCount = 0;
            TTCRelationGroup rg = mListRelations.get(position);
            // Sums over every relation type group. For a group with two type groups counting 3 and
            // 4, count is 7, and yellow counts of 0 and 2 give a yellow bubble of 2. An empty type
            // group list leaves all three sums at 0. The queries run on every bind, including
            // rebinds while scrolling.
            for (int i = 0; i< rg.getRelationTypeGroups().size(); i++) {
                TTCRelationTypeGroup rtg = rg.getRelationTypeGroups().get(i);
                count += TTGlobals.sTabtoolDB.countSuperFiles(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, rtg.getRelationType(), rtg.getSide());
                // Colour code 2 feeds the yellow bubble and code 1 the red one, as in the other
                // relation adapters.
                yellowCount += TTGlobals.sTabtoolDB.countSuperFilesColor(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, rtg.getRelationType(), rtg.getSide(), 2);
                redCount += TTGlobals.sTabtoolDB.countSuperFilesColor(mEntity.getPackage().getUser(), mEntity.getPackage(), TTGlobals.mSelProject, mEntity, rtg.getRelationType(), rtg.getSide(), 1);
            }
            // The empty text on zero matters because a recycled row may still show the previous
            // group's count. R.string.count is formatted with the single int sum.
            if (count > 0) {
                String c = mContext.getResources().getString(R.string.count);
                countView.setText(String.format(c, count));
            } else {
                countView.setText("");
            }
            // GONE rather than INVISIBLE lets an empty bubble take no space. The old number stays
            // in the hidden view but is overwritten before the bubble is shown again.
            if (yellowCount > 0) {
                yellowBubbleView.setText(String.valueOf(yellowCount));
                yellowBubbleView.setVisibility(View.VISIBLE);
            } else {
                yellowBubbleView.setVisibility(View.GONE);
            }
            if (redCount > 0) {
                redBubbleView.setText(String.valueOf(redCount));
                redBubbleView.setVisibility(View.VISIBLE);
            } else {
                redBubbleView.setVisibility(View.GONE);
            }

        return rowView;
    }

}
