/*
 * Turns shortcuts into grid tiles, each with a rounded, coloured, bordered background, an icon and
 * a name. The constructor renders every shortcut's SVG into a bitmap once, so each bind only looks
 * up the bitmap at the same position. getView builds a fresh background drawable from the
 * shortcut's colours on each bind and reuses a ViewHolder for the text and image views.
 */
package de.cynotix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.scand.svg.SVGHelper;

import de.cynotix.R;
import de.cynotix.config.TTCShortcut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TTShortcutTilesAdapter extends ArrayAdapter<TTCShortcut> {
    private Context mContext;
    private List<TTCShortcut> mShortcuts = new ArrayList<TTCShortcut>();
    /**
     * Parallel to mShortcuts: entry i is the rendered icon of shortcut i, or null when rendering
     * failed. The two lists line up only while the shortcut list keeps the size and order it had
     * at construction.
     */
    private List<Bitmap> bitmaps;
    private int layoutResourceId;
    LinearLayout layout;

    public TTShortcutTilesAdapter(Context context, int layoutResourceId, List<TTCShortcut> shortcuts) {
        super(context, layoutResourceId, shortcuts);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.mShortcuts = shortcuts;
        this.bitmaps = new ArrayList<>(shortcuts.size());

        for (TTCShortcut shortcut : shortcuts) {
            Bitmap b = null;
            try {
                // Rendered with base bounds of 400 by 400. On IOException, null is still added so
                // later indexes stay aligned.
                b = SVGHelper.noContext().open(shortcut.getSvg()).setBaseBounds(400, 400).getBitmap();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.bitmaps.add(b);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse.
        // The border is 5 px wide and the corner radius is 15 px.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(mShortcuts.get(position).getBackground()));
        shape.setStroke(5, Color.parseColor(mShortcuts.get(position).getBorder()));
        shape.setCornerRadius(15);

        if (row == null) {
            // The context must be an Activity, since it is cast to one to reach the inflater.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            layout = row.findViewById(R.id.tile);
            layout.setBackground(shape);

            holder = new ViewHolder();
            holder.imageTitle = row.findViewById(R.id.text);
            holder.image = (ImageView) row.findViewById(R.id.image);
            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
            // A recycled row gets the new background too; otherwise it would keep the previous
            // shortcut's colours.
            row.findViewById(R.id.tile).setBackground(shape);
        }

        TTCShortcut shortcut = mShortcuts.get(position);

        // A null bitmap from a failed render leaves the image empty.
        holder.image.setImageBitmap(bitmaps.get(position));
        holder.imageTitle.setText(shortcut.getName());

        row.setTag(holder);

        return row;

    }

    static class ViewHolder {
        TextView imageTitle;
        ImageView image;
    }
}
