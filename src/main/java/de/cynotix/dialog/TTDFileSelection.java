/*
 * Lists the project's files of the globally selected file type in a single-choice list. Tapping a
 * file stores it in a global slot chosen by the type string and opens a template selection dialog
 * on top, passing along the same fragment, structure and type. The back button only dismisses the
 * dialog and reports nothing. The fragment, project, structure and type are static fields set by
 * newInstance, so newInstance must run before the dialog is shown.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTFileAdapter;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;

import java.util.List;

/*
 * Dialog to select files of a project.
 */
public class TTDFileSelection extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * The caller fragment; onItemClick uses its activity's fragment manager, so it must still be
	 * attached when an item is tapped.
	 */
	private static Fragment mFragment = null;
	private static TTMProject mProject = null;
	/**
	 * Not used here; it is only handed on to TTDTemplateSelection.
	 */
	private static String mStructure;
	/**
	 * Expected to be "marker" or "sketch". Any other value stores no file, but the template
	 * selection still opens.
	 */
	private static String mType;

	private ListView mListView;
	private List<TTMFile> mFiles;
	private TTFileAdapter mAdapter;

	private Button mBack;
	
	/*
	 * Creates a new instance of this dialog.
	 */
	public static TTDFileSelection newInstance(Fragment f, TTMProject project, String structure, String type)
	{
		// save fragment, project, structure and type for later use
		mProject = project;
		mFragment = f;
		TTDFileSelection selection = new TTDFileSelection();
		mStructure = structure;
		mType = type;
		return selection;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setCancelable(false);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_marker, container, false);
		
		mBack = (Button) view.findViewById(R.id.back);
		// The back button is labelled with the selected file type's name.
		mBack.setText(TTGlobals.mSelFileType.getName());
		mBack.setOnClickListener(this);

		mListView = (ListView) view.findViewById(R.id.list);
		// The rows are the files of mProject that have the globally selected file type.
		mFiles = TTGlobals.sTabtoolDB.getFiles(mProject, TTGlobals.mSelFileType);

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setSelector(R.drawable.item_selector);
		mListView.setOnItemClickListener(this);

		mAdapter = new TTFileAdapter(getActivity(), this, mFiles, true);
		mListView.setAdapter(mAdapter);

		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mType.equals("marker"))
			TTGlobals.mMarkerFile = (TTMFile) parent.getItemAtPosition(position);

		if(mType.equals("sketch"))
			TTGlobals.mSketchFile = (TTMFile) parent.getItemAtPosition(position);

		FragmentManager fm = mFragment.getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		TTDTemplateSelection in = TTDTemplateSelection.newInstance(mFragment, mStructure, mType);
		in.show(ft, "TEMPLATE SELECTION");

		// Clears the highlighted row, so the list shows no stale choice if the user returns from
		// the template dialog. This dialog stays open underneath the template dialog.
		mListView.clearChoices();
		mListView.requestLayout();
	}

	/*
	 * onclick listener for back button.
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back)
		{
			// Closes without calling any listener.
			dismiss();
		}
	}
}
