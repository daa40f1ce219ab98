/*
 * Builds one list row per configured folder, showing the folder name, how many project files have
 * a type belonging to that folder, and yellow and red badges counting files in STATUS_YELLOW and
 * STATUS_RED. For each row, getView asks the global database config for the folder's file-type
 * list in the project's package, fetches the matching files and tallies their statuses. When a row
 * is first inflated, the layout's default count text and badge visibilities are saved in those
 * views' tags. A recycled row whose count is zero is reset from those tags.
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
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTFolderAdapter extends ArrayAdapter<TTCFolder> {

    private Context mContext;
    private TTMProject mProject;
    /**
     * The same list handed to the ArrayAdapter super constructor, so indexing it by position
     * matches the count the list asks for.
     */
    private List<TTCFolder> mFolders;
    private LayoutInflater mInflater;

	public TTFolderAdapter(Context context, TTMProject project, List<TTCFolder> folders) {
		super(context, 0, folders);

        mContext = context;
        mProject = project;
		mFolders = folders;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // check if the view already exists
        // if so, no need to inflate it again!
        if (convertView == null) {

            // Inflate the custom row layout from your XML.
            // Passing parent with attachToRoot false applies the list's layout params without
            // adding the row; the list adds it itself, and AdapterView rejects addView.
            convertView = mInflater.inflate(R.layout.item_folder, parent, false);
            // Keep the layout's own count text and badge visibility for rows that show no counts.
            TextView layoutCount = (TextView) convertView.findViewById(R.id.folder_count);
            layoutCount.setTag(layoutCount.getText());
            View layoutYellow = convertView.findViewById(R.id.folder_bubble_yellow);
            layoutYellow.setTag(layoutYellow.getVisibility());
            View layoutRed = convertView.findViewById(R.id.folder_bubble_red);
            layoutRed.setTag(layoutRed.getVisibility());
        }
            // Runs for new and recycled rows alike, so every field below is rewritten each time; a
            // recycled row would otherwise still show the previous folder's name and counts.
            TTCFolder folder = mFolders.get(position);

            TextView name = (TextView) convertView.findViewById(R.id.folder_name);
            TextView count = (TextView) convertView.findViewById(R.id.folder_count);
            TextView bubble_yellow = (TextView) convertView.findViewById(R.id.folder_bubble_yellow);
            TextView bubble_red = (TextView) convertView.findViewById(R.id.folder_bubble_red);
            name.setText(folder.getName());
            // The file-type list comes back as one String, which getFiles takes as its filter;
            // both database lookups run on each getView call for the row.
            String types = TTGlobals.sTabtoolDB.mDBConfig.getFileTypesListNew(mProject.getPackage(), folder);

            List<TTMFile> files = TTGlobals.sTabtoolDB.getFiles(mProject, types);

            // After the loop numFiles equals files.size(); the two status counters are
            // independent, and files with any other status count only toward numFiles.
            int numFiles, numMissingFiles, numFilesMissingDownload;
            numFiles = numMissingFiles = numFilesMissingDownload = 0;
            for (int i = 0; i < files.size(); i++) {
                TTMFile file = files.get(i);
                numFiles++;
                // status 2: not yet downloaded, status 1: file missing
                if (file.getStatus() == TTMFile.STATUS_YELLOW)
                    numFilesMissingDownload++;
                if (file.getStatus() == TTMFile.STATUS_RED)
                    numMissingFiles++;
            }
            // With files present the R.string.count format receives numFiles, e.g. 12 files
            // formats 12 into it; otherwise the text saved in the tag at inflation comes back.
            if (numFiles > 0)
                count.setText(String.format(mContext.getResources().getString(R.string.count), numFiles));
            else
                count.setText((CharSequence) count.getTag());

            if (numFilesMissingDownload > 0) {
        	    bubble_yellow.setText(String.valueOf(numFilesMissingDownload));
                bubble_yellow.setVisibility(View.VISIBLE);
            } else {
                // The tag holds the boxed int from getVisibility at inflation, so a zero count
                // restores the layout's own default rather than forcing a fixed visibility.
                bubble_yellow.setVisibility((Integer) bubble_yellow.getTag());
            }
            if (numMissingFiles > 0) {
                bubble_red.setText(String.valueOf(numMissingFiles));
                bubble_red.setVisibility(View.VISIBLE);
            } else {
                bubble_red.setVisibility((Integer) bubble_red.getTag());
            }
        return convertView;
    }
}
