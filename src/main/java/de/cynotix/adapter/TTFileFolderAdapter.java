/*
 * Lists the file folders of one project and file type, each row showing the folder name and a file
 * count. Counts come from database queries on every bind: the folder's id and the ids of the
 * folders the database returns under it are joined into a quoted key list for getFolderFilesCount.
 * The first row, when the constructor flag is set, is counted with getAllFolderFiles instead. Each
 * row carries the tag "FILEFOLDER".
 */
package de.cynotix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMFileFolder;
import de.cynotix.project.TTMProject;

import java.util.ArrayList;
import java.util.List;

public class TTFileFolderAdapter extends ArrayAdapter<TTMFileFolder> {

    private Context mContext;
    private List<TTMFileFolder> mFolders;
    @SuppressWarnings("unused")
    private TTCFileType mType;
    private TTMProject mProject;

    private LayoutInflater mInflater;
    /**
     * When true, the row at position 0 is counted with getAllFolderFiles instead of by key list.
     */
    private boolean mBool;

    public TTFileFolderAdapter(Context context, TTMProject project, List<TTMFileFolder> folders, TTCFileType type, boolean bool) {
        super(context, 0, folders);
        mContext = context;
        mProject = project;
        mFolders = folders;
        mType = type;
        mBool = bool;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are inflated only when none is passed for reuse; every row is filled on each call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_folder, parent, false);
        }
            int count;
            TTMFileFolder folder = mFolders.get(position);

            TextView folder_name = (TextView) convertView.findViewById(R.id.folder_name);
            TextView folder_count = (TextView) convertView.findViewById(R.id.folder_count);

            folder_name.setText(folder.getName());

            /**
             * count sub_folder files
             */
            List<TTMFileFolder> list = TTGlobals.sTabtoolDB.getFileFolders(mProject, mType, folder.getId());
            // The folder itself goes first so its own files are counted along with its
            // subfolders'; this changes the list returned by getFileFolders.
            list.add(0, folder);
            List<String> rows = new ArrayList<>();
            for (TTMFileFolder subfolder : list) {
                String key = "'" + subfolder.getId() + "'";
                rows.add(key);
            }
            // Ids are single-quoted and comma-joined: folder 4 with subfolders 9 and 12 gives
            // "'4', '9', '12'".
            String concatenatedKeys = TextUtils.join(", ", rows);

            /**
             *  at position 0 with mBool set, count all files of the folder
             */
            if (position == 0 && mBool) {
                count = TTGlobals.sTabtoolDB.getAllFolderFiles(mProject, mType, folder.getId()).size();
            } else {
                // The size of the returned list is the count.
                count = TTGlobals.sTabtoolDB.getFolderFilesCount(mProject, mType,
                        concatenatedKeys).size();
            }

            // A zero count shows the layout's empty count text.
            if (count > 0) {
                // R.string.count is a format string that receives the count.
                folder_count.setText(String.format(mContext.getResources().getString(R.string.count), count));
            } else {
                folder_count.setText("");
            }
        convertView.setTag("FILEFOLDER");
        return convertView;
    }
}
