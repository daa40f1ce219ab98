package de.cynotix.view;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMNote;
import de.cynotix.project.TTMProject;

import java.util.List;

/**
 * Grid of an entity's text notes for one structure, newest first. A tap opens the note's name and
 * text in a popup (editable unless locked or read-only), a long press offers deletion, and the add
 * button creates a new note and opens it.
 */
public class TTVNotes extends LinearLayout implements View.OnClickListener {

    private TTMProject               mProject;
    private TTMDataEntity            mEntity;
    private List<TTMNote>            mNotes;
    private String                   mStructure;
    private boolean isEditable;
    private TTVGrid                  mGridView;
    private TTNoteAdapter            mAdapter;

    public TTVNotes(Context context, Fragment fragment, TTMProject project, TTMDataEntity entity, String label, String structure,
            boolean editable) {
        super(context);

        mProject = project;
        mEntity = entity;
        mStructure = structure;

        LayoutInflater.from(context).inflate(R.layout.view_file_assets, this);

        ((TextView) findViewById(R.id.label)).setText(label);

        ImageButton button = (ImageButton) findViewById(R.id.add);
        // INVISIBLE keeps the button's space; disabled, it delivers no clicks.
        if (!editable) {
            button.setVisibility(INVISIBLE);
            button.setEnabled(false);
        }
        button.setOnClickListener(this);

        mGridView = (TTVGrid) findViewById(R.id.assets);
        mGridView.setExpanded(true);
        update(getVisibility(), editable);
    }

    /**
     * Reloads the notes of this structure (and those without one) from the database.
     */
    public void update(int visibility, boolean editable) {
        setVisibility(visibility);
        isEditable = editable;
        findViewById(R.id.add).setVisibility(editable ? VISIBLE : INVISIBLE);
        findViewById(R.id.add).setEnabled(editable);
        mNotes = TTGlobals.sTabtoolDB.mDBAssets.getNotes(mEntity, mStructure);
        mAdapter = new TTNoteAdapter();
        mGridView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View view) {
        if (mEntity.isLocked()) {
            TTGlobals.showShortMessage(getContext(), getResources().getString(R.string.msg_file_locked));
            return;
        }

        TTMNote note = new TTMNote(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity, mStructure);
        note.setName(TTGlobals.DF_ASSET.format(System.currentTimeMillis()));
        note.setDescription("");
        note.insert();
        // Newest first, as the database returns them.
        mNotes.add(0, note);
        mAdapter.notifyDataSetChanged();
        showNote(note, view);
    }

    /**
     * Shows name and text of the note below anchor. Changes are stored when the popup closes.
     */
    private void showNote(final TTMNote note, View anchor) {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.popup_picture_title_description, null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; focusable lets the fields take the keyboard.
        final PopupWindow popUp = new PopupWindow(layout, -1, -2, true);

        final EditText name = (EditText) layout.findViewById(R.id.name);
        final EditText description = (EditText) layout.findViewById(R.id.description);
        name.setText(note.getName());
        description.setText(note.getDescription());
        final boolean editable = isEditable && !mEntity.isLocked();
        name.setEnabled(editable);
        description.setEnabled(editable);

        layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUp.dismiss();
            }
        });
        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (editable) {
                    note.setName(name.getText().toString());
                    note.setDescription(description.getText().toString());
                    // update() stamps changedAt before writing.
                    note.update();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        popUp.showAsDropDown(anchor);
    }

    /**
     * One gridview_assets cell per note: the note icon and its name. The position travels in the
     * image's tag, set again on every bind.
     */
    private class TTNoteAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public int getCount() {
            return mNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return mNotes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gridview_assets, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(mNotes.get(position).getName());
            ImageView image = (ImageView) convertView.findViewById(R.id.asset);
            image.setImageResource(R.drawable.ic_description_black_36dp);
            image.setTag(Integer.valueOf(position));
            image.setOnClickListener(this);
            image.setOnLongClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            showNote(mNotes.get((Integer) v.getTag()), v);
        }

        @Override
        public boolean onLongClick(View v) {
            if (mEntity.isLocked()) {
                TTGlobals.showShortMessage(getContext(), getResources().getString(R.string.msg_file_locked));
            } else if (isEditable) {
                final int position = (Integer) v.getTag();
                // Not cancelable, so the dialog closes only through yes or no.
                new AlertDialog.Builder(getContext())
                        .setMessage("Notiz \"" + mNotes.get(position).getName() + "\" löschen?")
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mNotes.get(position).delete();
                                mNotes.remove(position);
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.msg_no), null)
                        .show();
            }
            // Consumes the long press, so no click follows it.
            return true;
        }
    }
}
