package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAdditionalAction;

import java.util.List;

/**
 * One row per additional action of the selected package, in list order. The "notifications" row
 * shows the number of unread notifications of TTGlobals.sSelPackage as a badge.
 */
public class TTActionListAdapter extends ArrayAdapter<TTCAdditionalAction> {

    private List<TTCAdditionalAction> mActions;

    public TTActionListAdapter(Context context, List<TTCAdditionalAction> actions) {
        super(context, 0, actions);
        mActions = actions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTCAdditionalAction action = mActions.get(position);

        // A new row on every call, so a badge never carries over to another action.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_action, parent, false);
        TextView name = (TextView) convertView.findViewById(R.id.itemname);
        name.setText(action.getName());

        if (action.getType().equals("notifications") && TTGlobals.sSelPackage != null) {
            int count = TTGlobals.sTabtoolDB.countUnreadNotifications(TTGlobals.sSelPackage);
            if (count > 0) {
                TextView active = (TextView) convertView.findViewById(R.id.active);
                active.setVisibility(View.VISIBLE);
                active.setText(String.valueOf(count));
            }
        }
        return convertView;
    }
}
