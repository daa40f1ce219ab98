/*
 * Shows an entity's documents for one structure in an expanded grid with a label and an add
 * button, and opens the system content picker to add new ones. The list loaded from the entity
 * goes to a TTDocumentAdapter. deleteDocument and addDocument change that list and notify the
 * adapter, while both update methods build a fresh adapter. A tap on the add button prepares an
 * unsaved TTMDocument in TTGlobals.mSelDocument, and the pick result goes to the hosting fragment.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTDocumentAdapter;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMDocument;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTVDocuments extends LinearLayout implements android.view.View.OnClickListener {

	private List<TTMDocument> mDocuments;
	private TTMProject mProject;
	private TTMDataEntity mEntity;
	private TTVGrid mGridView;
	private ImageButton mNewDocument;
	private Fragment mFragment;
	TTDocumentAdapter mAdapter;
	private String mStructure;
	private boolean isEditable;

	public TTVDocuments(Context context) {
		super(context);
	}

	public TTVDocuments(final Context context, final Fragment fragment, final TTMProject project, final TTMDataEntity entity, final String label, final String structure, final boolean editable) {
		super(context);
		this.mProject = project;
		this.mEntity = entity;
		this.mFragment = fragment;
		this.mStructure = structure;
		this.isEditable = editable;

		LayoutInflater.from(context).inflate(R.layout.view_file_assets, this);

		mGridView = (TTVGrid) findViewById(R.id.assets);
		mNewDocument = (ImageButton) findViewById(R.id.add);
		// When not editable, the add button is hidden and disabled, but its click listener is
		// still set below.
		if(!editable) {
			mNewDocument.setVisibility(INVISIBLE);
			mNewDocument.setEnabled(false);
		}

		mNewDocument.setOnClickListener(this);

		((TextView) findViewById(R.id.label)).setText(label);

		mDocuments = entity.getDocuments(mStructure);
		mAdapter = new TTDocumentAdapter(fragment.getActivity(), fragment, entity, mDocuments, editable);
		mGridView.setAdapter(mAdapter);
		mGridView.setExpanded(true);
	}

	/**
	 * pos indexes the list the adapter was given; an out-of-range pos throws from remove.
	 */
	public void deleteDocument(final int pos) {
		mDocuments.remove(pos);
		mAdapter.notifyDataSetChanged();
	}

	public void addDocument(final TTMDocument document) {
		mDocuments.add(document);
		mAdapter.notifyDataSetChanged();
	}

	public void update() {
		// Reloads the list from the entity, so local additions and removals give way to what
		// getDocuments returns.
		mDocuments = mEntity.getDocuments(mStructure);
		mAdapter = new TTDocumentAdapter(mFragment.getActivity(), mFragment, mEntity, mDocuments, isEditable);
		mGridView.setAdapter(mAdapter);
		mGridView.setExpanded(true);
		mAdapter.notifyDataSetChanged();
	}

	public void update(final int visibility, final boolean editable) {
		setVisibility(visibility);
		// Stored, so a later update() keeps it; it also sets the add button's state.
		isEditable = editable;
		mNewDocument.setVisibility(editable ? VISIBLE : INVISIBLE);
		mNewDocument.setEnabled(editable);
		// Rebuilds the adapter over the current list without reloading it from the entity.
		mAdapter = new TTDocumentAdapter(mFragment.getActivity(), mFragment, mEntity, mDocuments, editable);
		mGridView.setAdapter(mAdapter);
		mGridView.setExpanded(true);
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View view) {
		// A locked entity gets only a short message; no document is created.
		if (mEntity.isLocked()) {
			TTGlobals.showShortMessage(mFragment.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_file_locked));
		} else {
			final TTMDocument document = new TTMDocument(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity);
			// The default name is the current time formatted with DF_ASSET; the structure ties the
			// document to this view's group.
			final String name = TTGlobals.DF_ASSET.format(System.currentTimeMillis());
			document.setName(name);
			document.setDescription("");
			document.setStructure(mStructure);
			// Kept in a global and not saved here; the pick result arrives later in the fragment
			// with request code ACTION_DOCUMENT_PICK_MULT.
			TTGlobals.mSelDocument = document;

			Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			// Any MIME type and multiple selection are allowed; starting from the fragment routes
			// the result to that fragment.
			getContentIntent.setType("*/*");
			getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			mFragment.startActivityForResult(Intent.createChooser(getContentIntent, getResources().getString(R.string.document_selection)), TTGlobals.ACTION_DOCUMENT_PICK_MULT);
		}
	}

}
