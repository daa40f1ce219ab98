/*
 * Shows a labelled grid of an entity's pictures for one structure key and lets the user add new
 * ones from a popup menu. The constructor inflates the layout, reads the picture list from the
 * entity and binds it to the grid through TTPictureGridAdapter. addPicture, deletePicture and both
 * update methods change or re-read that list and then bind a fresh adapter, while updatePicture
 * only refreshes the current one. Adding a picture first stores a prepared TTMPicture in
 * TTGlobals.mSelPicture, then starts a camera, gallery or sketch flow; the camera and gallery
 * results come back to mFragment under TTGlobals request codes.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTPictureGridAdapter;
import de.cynotix.dialog.TTDFolderSelection;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMPicture;
import de.cynotix.project.TTMProject;

import java.io.File;
import java.util.List;

public class TTVPictures extends LinearLayout implements View.OnClickListener
{
    private Fragment mFragment;
    private TTMProject mProject;
    private TTMDataEntity mEntity;
    private List<TTMPicture> mPictures;
    private String mStructure;
    private boolean isEditable;
    private TTVGrid mGridView;
    TTPictureGridAdapter mAdapter;
    private Button mNewPicture;


    /**
     * Leaves every field null and inflates nothing; the other methods rely on the state set by the
     * seven-argument constructor.
     */
    public TTVPictures(Context context)
    {
        super(context);
    }

    public TTVPictures(Context context, Fragment fragment, TTMProject project, TTMDataEntity entity, String label, String structure, boolean editable)
    {
        super(context);
        mFragment = fragment;
        mProject = project;
        mEntity = entity;
        mStructure = structure;
        isEditable = editable;
        LayoutInflater.from(context).inflate(R.layout.view_file_assets, this);
        TextView textView = findViewById(R.id.label);
        textView.setText(label);
        ImageButton addPictureButton = findViewById(R.id.add);

        // In read-only mode the button is hidden but keeps its layout space (INVISIBLE, not GONE)
        // and is disabled, so the click listener set below does not fire from taps.
        if (!isEditable)
        {
            addPictureButton.setVisibility(View.INVISIBLE);
            addPictureButton.setEnabled(false);
        }

        addPictureButton.setOnClickListener(this);

        mGridView = findViewById(R.id.assets);
        // The grid and the add and delete methods share this one list object, so changes to
        // mPictures are what the next adapter shows.
        mPictures = entity.getPictures(mStructure);
        mAdapter = new TTPictureGridAdapter(fragment, entity, mPictures, mStructure, isEditable);
        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * position indexes mPictures, and one outside 0..size-1 makes List.remove throw
     * IndexOutOfBoundsException; a new adapter is bound rather than notifying the old one.
     */
    public void deletePicture(int position)
    {
        mPictures.remove(position);
        mAdapter = new TTPictureGridAdapter(mFragment, mEntity, mPictures, mStructure, isEditable);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Appends at the end, so the new picture appears as the last grid cell.
     */
    public void addPicture(TTMPicture picture)
    {
        mPictures.add(picture);
        mAdapter = new TTPictureGridAdapter(mFragment, mEntity, mPictures, mStructure, isEditable);
        mGridView.setAdapter(mAdapter);
    }

    public String getStructure(){return mStructure;}

    /**
     * Only covers edits to pictures already in the list; unlike update(), it does not re-read the
     * entity.
     */
    public void updatePicture(){ mAdapter.notifyDataSetChanged(); }

    @Override
    public void onClick(View view)
    {
        // A locked entity only gets a short message, so no menu is shown and no draft picture is
        // created.
        if (mEntity.isLocked())
        {
            TTGlobals.showShortMessage(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_file_locked));
        }
        else
        {
            final PopupMenu popup = new PopupMenu(mFragment.getActivity(), view);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // The draft is built before the choice is checked, so all three options start
                    // from the same name, empty description, type jpg and structure. For example,
                    // an entity named Wall gives "Wall " followed by the DF_ASSET-formatted
                    // current time.
                    TTMPicture picture = new TTMPicture(mProject, mEntity);
                    picture.setName(mEntity.getName() + " " + TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
                    picture.setDescription("");
                    picture.setType("jpg");
                    picture.setStructure(mStructure);
                    // Held globally because the camera and gallery results arrive later in
                    // mFragment's activity-result callback, not in this listener.
                    TTGlobals.mSelPicture = picture;

                    // Items are matched by their localized title text, so the titles in
                    // menu_pictures must come from these same string resources.
                    if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.camera)))
                    {
                        callCamera();
                    }
                    else if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.gallery)))
                    {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        // Lets the picker return several images, which is why the request code is
                        // ACTION_IMAGE_PICK_MULT.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        mFragment.startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.picture_selection)), TTGlobals.ACTION_IMAGE_PICK_MULT);
                    }
                    else if (item.getTitle().equals(mFragment.getActivity().getResources().getString(R.string.sketch)))
                    {
                        FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
                        // The sketch option opens a dialog with the "sketch" mode string instead
                        // of starting an activity.
                        TTDFolderSelection sketch = TTDFolderSelection.newInstance(mFragment, mProject, mEntity, mStructure, "sketch");
                        sketch.show(ft, "FOLDER SELECTION");
                    }

                    return true;
                }
            });
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_pictures, popup.getMenu());
            popup.show();
        }
    }

    public void callCamera()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Every capture targets the same file at the external storage root, so each capture
        // overwrites the previous image.
        String file = Environment.getExternalStorageDirectory().getPath() + "/image.jpg";
        File imageFile = new File(file);
        Uri outputFileUri = Uri.fromFile(imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        mFragment.startActivityForResult(intent, TTGlobals.ACTION_IMAGE_CAPTURE);
    }

    public void update()
    {
        // Re-reads the list from the entity, so pictures changed through mEntity elsewhere appear,
        // and the old list object is dropped.
        mPictures = mEntity.getPictures(mStructure);
        mAdapter = new TTPictureGridAdapter(mFragment, mEntity, mPictures, mStructure, isEditable);
        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * editable is stored in the isEditable field and sets the add button's state, so addPicture
     * and deletePicture rebuild with that value.
     */
    public void update(int visibility, boolean editable)
    {
        setVisibility(visibility);
        isEditable = editable;
        ImageButton addPictureButton = findViewById(R.id.add);
        addPictureButton.setVisibility(isEditable ? View.VISIBLE : View.INVISIBLE);
        addPictureButton.setEnabled(isEditable);
        mPictures = mEntity.getPictures(mStructure);
        mAdapter = new TTPictureGridAdapter(mFragment, mEntity, mPictures, mStructure, isEditable);
        mGridView.setExpanded(true);
        mGridView.setAdapter(mAdapter);
    }
}
