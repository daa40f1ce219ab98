/*
 * Shows the audio recordings of one data entity for a given structure in an expanded grid, with a
 * label and an add button. The grid's adapter is built over the list returned by
 * entity.getAudios(structure). deleteAudio and addAudio change that list and notify the adapter,
 * while both update methods reload the list and install a new adapter. Clicking add opens a popup
 * to record new audio or pick an existing file. Either choice first stores a prepared TTMAudio in
 * TTGlobals.mSelAudio and then starts an activity for result from the fragment.
 */
package de.cynotix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.activity.TTAudioActivity;
import de.cynotix.adapter.TTAudioAdapter;
import de.cynotix.project.TTMAudio;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTVAudios extends LinearLayout implements View.OnClickListener
{

    TTAudioAdapter mAdapter;

    /*
     * CONSTRUCTOR
     */
    public TTVAudios(Context context)
    {
        super(context);
    }

    /*
     * PRIVATE MEMBERS
     */
    private Context mContext;
    private Fragment mFragment;
    
    private TTMDataEntity mEntity;
   
    private TTVGrid mGridView;

    private List<TTMAudio> mAudios;
    
    private String mStructure;
    private boolean isEditable;
    private TTMProject mProject;
    
    /**
     * context must be an Activity, because it is cast to one for the adapter. mode becomes the
     * label text.
     */
    public TTVAudios(Context context, Fragment fragment, TTMProject  project, TTMDataEntity entity, String mode, String structure, boolean editable)
    {
        super(context);
        
        this.mContext = context;
        this.mFragment = fragment;
        this.mProject = project;
        this.mEntity = entity;
        this.mStructure = structure;
        this.isEditable = editable;

        LayoutInflater.from(mContext).inflate(R.layout.view_file_assets, this);
        this.mGridView = (TTVGrid) findViewById(R.id.assets);

        ImageButton addButton = (ImageButton) findViewById(R.id.add);
        
        // A read-only view hides and disables the add button. The click listener is still
        // attached, so the button works once update(int, boolean) enables it.
        if(!isEditable)
        {
        	addButton.setVisibility(View.INVISIBLE);
        	addButton.setEnabled(false);
        }
        addButton.setOnClickListener(this);

        TextView label = (TextView) findViewById(R.id.label);
        label.setText(mode);

        this.mAudios = entity.getAudios(structure);
        this.mAdapter = new TTAudioAdapter((Activity) mContext, fragment, entity, mAudios,editable);

        this.mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);

    }

    /**
     * pos must be a valid index into mAudios, or List.remove throws IndexOutOfBoundsException.
     */
    public void deleteAudio(int pos)
    {
        this.mAudios.remove(pos);
        mAdapter.notifyDataSetChanged();

    }

    public void addAudio(TTMAudio audio)
    {
        this.mAudios.add(audio);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
    	// A locked entity only gets a short message, and no popup is shown.
    	if(mEntity.isLocked())
        {
            TTGlobals.showShortMessage(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_file_locked));
            return;
        }
    	
        PopupMenu popup = new PopupMenu(mFragment.getActivity(), v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // The audio is created for whichever item is chosen. Its name is the entity name
                // plus the current time formatted with DF_ASSET; it has an empty description and
                // this view's structure.
                TTMAudio audio = new TTMAudio(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity);
                audio.setName(mEntity.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
                audio.setDescription("");
                audio.setStructure(mStructure);

                TTGlobals.mSelAudio = audio;

                // Items are told apart by comparing their titles with the record and directory
                // string resources, so the titles in menu_audios must equal those strings.
                if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.record)))
                {
                    // The recording goes to record.m4a in the external storage root and is handed
                    // to TTAudioActivity with the record action. The fragment receives the result
                    // under ACTION_AUDIO_RECORD.
                    String path = Environment.getExternalStorageDirectory().getPath() + "/record.m4a";
                    Intent intent = new Intent(mFragment.getActivity(), TTAudioActivity.class);
                    intent.putExtra("PATH", path);
                    intent.putExtra("ACTION", TTAudioActivity.ACTION_RECORD);
                    intent.putExtra("ENTITY", mEntity);

                    mFragment.startActivityForResult(intent, TTGlobals.ACTION_AUDIO_RECORD);
                }

                if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.directory)))
                {
                    // Picking uses a file-picker intent action given as a string and accepts any
                    // content type. The result comes back under ACTION_AUDIO_PICK.
                    Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    intent.putExtra("CONTENT_TYPE", "*/*");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    mFragment.startActivityForResult(intent, TTGlobals.ACTION_AUDIO_PICK);
                }
                return true;
            }
        });
        popup.getMenuInflater().inflate(R.menu.menu_audios, popup.getMenu());

        popup.show();
    }
    
    /**
     * Reloads the audios and installs a new adapter using the stored isEditable. Visibility and
     * the add button are left as they are.
     */
    public void update()
    {
    	this.mAudios = mEntity.getAudios(mStructure);   	
    	this.mAdapter = new TTAudioAdapter((Activity) mContext, mFragment, mEntity, mAudios,isEditable);
    	this.mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);	
    }
    
    /**
     * Unlike update(), this uses the editable value given here; it is stored in isEditable and
     * sets the add button's state.
     */
    public void update(int visibilty, boolean editable)
    {	
    	this.setVisibility(visibilty);
    	this.isEditable = editable;
    	findViewById(R.id.add).setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
    	findViewById(R.id.add).setEnabled(editable);
    	
    	this.mAudios = mEntity.getAudios(mStructure);    	
    	this.mAdapter = new TTAudioAdapter((Activity) mContext, mFragment, mEntity, mAudios,editable);
    	this.mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);	
    }


}
