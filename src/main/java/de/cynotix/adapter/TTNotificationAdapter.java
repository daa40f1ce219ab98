/*
 * Binds notification rows: the project name, title, text, creation time and a read indicator. The
 * first inflation of a row builds a ViewHolder with its five views and stores it in the row's tag.
 * Later calls on a recycled row read the holder back, so findViewById runs once per row view.
 */
package de.cynotix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMNotification;

import java.util.List;

public class TTNotificationAdapter extends ArrayAdapter<TTMNotification> {

	private List<TTMNotification> mNotifications;
    /**
     * Obtained once in the constructor and reused for every new row.
     */
    private LayoutInflater mInflater;

	public TTNotificationAdapter(Context context, List<TTMNotification> notifications) {
		super(context, 0, notifications);

        mNotifications = notifications;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // check if the view already exists
        // if so, no need to inflate and findViewById again!
        if (convertView == null) {
            holder = new ViewHolder();

            // Inflate the custom row layout from your XML.
            convertView = mInflater.inflate(R.layout.item_notification, parent, false);

            holder.project = (TextView) convertView.findViewById(R.id.item_project);
            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.text = (TextView) convertView.findViewById(R.id.item_text);
            holder.timestamp = (TextView) convertView.findViewById(R.id.item_timestamp);
            holder.read = (ImageView) convertView.findViewById(R.id.item_read);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TTMNotification notify = mNotifications.get(position);

        // A null entry skips all binding, so the row is returned as it came.
        if (notify != null) {
            // A notification without a project shows an empty project field.
            if (notify.getProject() != null)
                holder.project.setText(notify.getProject().getName());
            else
                holder.project.setText("");
            holder.title.setText(notify.getTitle());
            holder.text.setText(notify.getText());
            // creation time is stored in seconds
            holder.timestamp.setText(TTGlobals.DF_DATE_TIME.format(notify.getCreatedAt() * 1000L));
            // Only the exact string "true" shows the indicator; INVISIBLE keeps the icon's space
            // in the row.
            holder.read.setVisibility(notify.getRead().equals("true") ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Filled once per inflated row and kept in the row's tag.
     */
    static class ViewHolder {
        TextView project;
        TextView title;
        TextView text;
        TextView timestamp;
        ImageView read;
    }
}
