/*
 * Shows one folder of a project: the header label is the folder's name, and the body is a
 * TTVFileTypes view built from the "Project" and "Folder" arguments. update() forwards to that
 * view, so it must not be called before onCreateView has created it. The back button returns to
 * the previous pane through TTProjectActivity.
 */
package de.cynotix.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMProject;
import de.cynotix.view.TTVFileTypes;

public class TTFileGroupFragment extends Fragment implements View.OnClickListener {

    private TTMProject          	mProject;   
    private TTCFolder           	mFolder;   
    
    TTVFileTypes					mFileTypes;
    
    @Override
    public View onCreateView(LayoutInflater inflater, 
                                                ViewGroup container, 
                                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_group, container, false);
   
        // The "Folder" argument is required: mFolder is dereferenced just below, so if it is
        // missing that line throws.
        Bundle args = getArguments();
        if (args != null) {
            mProject   = args.getParcelable("Project");
            mFolder    = args.getParcelable("Folder");
        }       
              
        ImageButton back = (ImageButton)view.findViewById(R.id.previous);
        back.setOnClickListener(this);     
        
        // get Fragment label and set  
        TextView mLabel = (TextView)view.findViewById(R.id.label);
        mLabel.setText(mFolder.getName());
        
        LinearLayout fileTypes = (LinearLayout)view.findViewById(R.id.file_types);
        // Cleared first so the container holds only the single TTVFileTypes view added here.
        fileTypes.removeAllViews();
        mFileTypes = new TTVFileTypes(getActivity(), this, mProject, mFolder);
        fileTypes.addView(mFileTypes);
          
        return view;
    }  

    @Override
    public void onResume(){   
        super.onResume();           
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {            
            case R.id.previous: {
                // just go back             
                TTProjectActivity.previousFragment(this, getResources().getConfiguration(), TTGlobals.isLeftPage(getActivity(), v));
                break;
            }            
        }
    }

    public void update() {  
        mFileTypes.update();
    }   
}
