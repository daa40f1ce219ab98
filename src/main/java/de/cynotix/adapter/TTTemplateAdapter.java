package de.cynotix.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMPicture;

import java.util.List;

/**
 * Template pictures of the marker file or the sketch file, each row with a thumbnail and the
 * picture name. getItem returns the picture.
 */
public class TTTemplateAdapter extends ArrayAdapter<TTMPicture> {

    private List<TTMPicture> mTemplates;
    private TTMFile mFile;

    /**
     * type is "marker" or "sketch" and picks TTGlobals.mMarkerFile or mSketchFile as the owner of
     * the pictures.
     */
    public TTTemplateAdapter(Context context, List<TTMPicture> templates, String type) {
        super(context, 0, templates);
        mTemplates = templates;
        mFile = type.equals("marker") ? TTGlobals.mMarkerFile : TTGlobals.mSketchFile;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TTMPicture template = mTemplates.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_assets, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(template.getName());

        // Plans can be large, so the thumbnail is decoded at an eighth of width and height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        ((ImageView) convertView.findViewById(R.id.asset)).setImageBitmap(
                BitmapFactory.decodeFile(TTGlobals.getEntityPath(mFile) + "/" + template.getFilename(), options));
        return convertView;
    }
}
