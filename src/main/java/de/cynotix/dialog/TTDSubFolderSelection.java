/*
 * Second step of the template pick, opened when the chosen folder has more than one file type. It
 * lists the file types of TTGlobals.mSelFolder, and a tap stores the type in
 * TTGlobals.mSelFileType and opens TTDFileSelection. Fragment, project, structure and type are
 * kept in static fields and handed on unchanged.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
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
import de.cynotix.adapter.TTFileTypeAdapter;
import de.cynotix.config.TTCFileType;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTDSubFolderSelection extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
  private ListView mListView;
  private TTFileTypeAdapter mAdapter;
  private Button mBack;
  private List<TTCFileType> mFileTypes;
  private static Fragment mFragment;
  private static TTMProject mProject;
  private static String mStructure;
  private static String mType;

  /**
   * Must be called before showing; onCreateView also needs TTGlobals.mSelFolder, which
   * TTDFolderSelection sets before it calls this.
   */
  public static TTDSubFolderSelection newInstance(Fragment fragment, TTMProject project, String structure, String type) {
    mFragment = fragment;
    mProject = project;
    TTDSubFolderSelection dialogsubfolderSelection = new TTDSubFolderSelection();
    mStructure = structure;
    mType = type;
    return dialogsubfolderSelection;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Not cancelable, so the back key and taps outside do nothing and the back button is the only
    // way out.
    this.setCancelable(false);
    this.setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_marker, container, false);
    mBack = (Button)view.findViewById(R.id.back);
    // The back button carries the folder's name and so also serves as the header of the list.
    mBack.setText(TTGlobals.mSelFolder.getName());
    mBack.setOnClickListener(this);

    mListView = (ListView)view.findViewById(R.id.list);
    mFileTypes = TTGlobals.mSelFolder.getFileTypes();

    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mListView.setSelector(R.drawable.item_selector);
    mListView.setOnItemClickListener(this);

    mAdapter = new TTFileTypeAdapter(getActivity(), mProject, mFileTypes);
    mListView.setAdapter(mAdapter);

    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    TTGlobals.mSelFileType = (TTCFileType)(parent.getItemAtPosition(position));
    // File selection opens on top while this dialog stays open beneath it, so back from there
    // returns here.
    FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
    TTDFileSelection file = TTDFileSelection.newInstance(mFragment, mProject, mStructure, mType);
    file.show(ft, "FILE SELECTION");
    // Clears the highlight so the tapped row isn't shown as selected on return.
    mListView.clearChoices();
    mListView.requestLayout();
  }

  @Override
  public void onClick(View view) {
    // Back closes only this step; the folder list beneath stays open.
    if (view.getId() == R.id.back) {
      dismiss();
    }
  }

}
