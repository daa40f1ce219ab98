package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTRelationFileReferenceAdapter;
import de.cynotix.adapter.TTRelationFileSubFileAdapter;
import de.cynotix.config.TTCRelationType;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMRelation;
import de.cynotix.project.TTMRelationFile;

import java.util.ArrayList;
import java.util.List;

public class TTDCopyFile extends DialogFragment implements View.OnClickListener{

	/**
	 * Static, so every instance sees the fragment and file from the most recent newInstance call.
	 * The fragment must implement OnDialogDoneListener, or onClick fails its cast.
	 */
	private static Fragment mFragment = null;
	private static TTMFile mFile = null;

	// dialog elements
	EditText count;
	CheckBox check_references;
	CheckBox check_subfiles;
	CheckBox check_projects;

	// related relations and files of this dialog
	List<TTMRelationFile> supref;
	List<TTMRelationFile> subref;
	List<TTMRelationFile> sub;

	// number of files to copy
	int countval;
	private String stringRef;
	private String stringSub;
	private String stringProj;

	/*
	 * Creates a new instance of this dialog.
	 */
	public static TTDCopyFile newInstance(Fragment f, TTMFile file)
	{
		// save fragment to call it back on completion
		mFragment = f;
		mFile = file;
		TTDCopyFile dialog = new TTDCopyFile();
		// the fragment manager restores the target fragment when the dialog is recreated
		dialog.setTargetFragment(f, 0);
		return dialog;
	}

	/*
	 * Creates the view of the dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_copy_file, container, false);

		// set buttons listeners
		ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		ImageButton accept = (ImageButton) view.findViewById(R.id.accept);
		accept.setOnClickListener(this);

		// change title
		TextView label = (TextView) view.findViewById(R.id.label);
		label.setText("Kopieren: " + mFile.getConfig().getName());

		// get count for copies
		count = (EditText) view.findViewById(R.id.count);
		
		// get checkboxes to find out if something is selected or not
		check_references = (CheckBox) view.findViewById(R.id.check_references);
		// Keeps the original label so the "no entries" note appended below can be removed again on
		// uncheck.
		stringRef = check_references.getText().toString();
		check_references.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get listview
				ListView list = (ListView) getView().findViewById(R.id.references);
				if(isChecked)
				{
					// make it visible
					list.setVisibility(View.VISIBLE);

					// read data
					supref = TTGlobals.sTabtoolDB.getSuperCopyRelations(mFile.getPackage().getUser(), mFile.getPackage(), TTGlobals.mSelProject, mFile);
					// supref and subref are filled only while this box is checked, and onClick
					// reads them only in that case. Entries and their isSelected flags stay the
					// ones from the last check.
					subref = TTGlobals.sTabtoolDB.getSubCopyRelations(mFile.getPackage().getUser(), mFile.getPackage(), TTGlobals.mSelProject, mFile);
					// Copied into a new list so addAll leaves supref unchanged; onClick iterates
					// supref and subref separately.
					List<TTMRelationFile> both = new ArrayList<TTMRelationFile>(supref);
					both.addAll(subref);

					// set adapter and refresh height
					list.setAdapter(new TTRelationFileReferenceAdapter(getActivity(), both));
					TTGlobals.setListViewHeightBasedOnChildren(list);

					if(both.size() == 0) check_references.setText(stringRef + "  (Keine Einträge vorhanden)");
				}
				else
				{
					check_references.setText(stringRef);
					list.setVisibility(View.GONE);
				}
			}
		});
		
		check_subfiles = (CheckBox) view.findViewById(R.id.check_subfiles);
		stringSub = check_subfiles.getText().toString();
		check_subfiles.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// get listview
				ListView list = (ListView) getView().findViewById(R.id.subfiles);
				if(isChecked)
				{
					// make it visible
					list.setVisibility(View.VISIBLE);

					// read data
					sub = TTGlobals.sTabtoolDB.getSubCopyRelations(mFile.getPackage().getUser(), mFile.getPackage(), TTGlobals.mSelProject, mFile);
					
					// set adapter and refresh height
					list.setAdapter(new TTRelationFileSubFileAdapter(getActivity(), sub));
					TTGlobals.setListViewHeightBasedOnChildren(list);

					if(sub.size() == 0) check_subfiles.setText(stringSub + "  (Keine Einträge vorhanden)");
				}
				else
				{
					check_subfiles.setText(stringSub);
					list.setVisibility(View.GONE);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and outside taps cannot close the dialog, so it ends only through the buttons,
		// which always call the listener.
		this.setCancelable(false);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// A window feature must be requested before content is set, which DialogFragment does
		// after this method.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/*
	 * onclick listener for cancel and accept button.
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		final OnDialogDoneListener f = (OnDialogDoneListener) (getTargetFragment() != null ? getTargetFragment() : mFragment);
		if(v.getId() == R.id.cancel)
		{
			f.onDialogDone(getTag(), true, null);
			dismiss();
		}
		
		if(v.getId() == R.id.accept)
		{
			// get number of files to copy
			try {
				countval = Integer.valueOf(count.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}
			
			// copy file countval times
			for (int i = 0; i < countval; i++) {
				// copy the file itself
				TTMFile copyFile = mFile.copy();

				// Each copy gets its own relations and sub-copies. A count of 3 creates 3 files,
				// each linked separately.
				if(check_references.isChecked())
				{
					// copy relation to references above
					for (TTMRelationFile rel : supref)
					{
						if(rel.isSelected())
						{
							// get referenced file
							TTMFile relfile = rel.getFile();

							// get relation of file
							TTCRelationType relationType = rel.getRelation();
							
							// create a relation of copied file to existing referenced file
							TTMRelation relation = new TTMRelation(mFile.getPackage().getUser(), mFile.getPackage(), relationType, relfile, copyFile);
							relation.save();
						}
					}
					
					// Skipped when subfiles are copied, since those same sub relations are then
					// recreated to fresh copies instead of the originals.
					if(!check_subfiles.isChecked())
					{
						// copy relation to references below
						for (TTMRelationFile rel : subref)
						{
							if(rel.isSelected())
							{
								// get referenced file
								TTMFile relfile = rel.getFile();
	
								// get relation of file
								TTCRelationType relationType = rel.getRelation();
	
								// create a relation of copied file to existing referenced file
								TTMRelation relation = new TTMRelation(mFile.getPackage().getUser(), mFile.getPackage(), relationType, copyFile, relfile);
								relation.save();
							}
						}					
					}
				}
				
				if(check_subfiles.isChecked())
				{
					// copy selected subfiles and the relation for every subfile
					for (TTMRelationFile rel : sub)
					{
						if(rel.isSelected())
						{
							// get file
							Log.d("TABTOOL", "Copy File: " + rel.getFile().getName());
							TTMFile subfile = rel.getFile();

							// get relation of file
							TTCRelationType relationType = rel.getRelation();
	
							// copy file
							TTMFile subCopy = subfile.copy();

							// fix copied file
							if(!subCopy.isSelectable())
							{
								subCopy.setStatus(TTMFile.STATUS_GRAY);
								subCopy.update();
							}
							
							// create a relation of copied file to copied subfile
							TTMRelation relation = new TTMRelation(mFile.getPackage().getUser(), mFile.getPackage(), relationType, copyFile, subCopy);
							relation.save();
						}
					}
				}

				// set correct status for copied file
				copyFile.setStatus(copyFile.calculateLevelStatus());
				copyFile.update();
			}
			
			// notify parent we´re done
			f.onDialogDone(getTag(), false, null);
			dismiss();
		}
	}

	/**
	 * Depth-first over all sub relations of file. Each found subfile is copied and linked to file,
	 * and recursion continues into the original subfile.
	 */
	public void copySubs(TTMFile file)
	{
		List<TTMRelationFile> subrel = TTGlobals.sTabtoolDB.getSubCopyRelations(mFile.getPackage().getUser(), mFile.getPackage(), TTGlobals.mSelProject, file);
		for(TTMRelationFile oldrel : subrel)
		{
			TTMFile relfile = oldrel.getFile();
			TTCRelationType relationType = oldrel.getRelation();
			TTMFile newrel = relfile.copy();
			TTMRelation newRelation = new TTMRelation(mFile.getPackage().getUser(), mFile.getPackage(), relationType, file, newrel);
			newRelation.save();
			copySubs(relfile);
		}
	}
}
