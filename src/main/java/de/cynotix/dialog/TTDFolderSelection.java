/*
 * Shows the first step of a template pick: a list of the folders configured for the current
 * project's package, plus shortcut buttons that depend on the type string. Tapping a folder with
 * several file types opens TTDSubFolderSelection, and tapping one with a single file type opens
 * TTDFileSelection directly; both get the same fragment, project, structure and type. The choice
 * is passed along through TTGlobals fields (mSelFolder, mSelFileType, mTemplateFileType). The
 * arguments sit in static fields, so each newInstance call replaces them for every instance.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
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
import de.cynotix.activity.TTMarkerActivity;
import de.cynotix.activity.TTSketchActivity;
import de.cynotix.adapter.TTFolderAdapter;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCFolder;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTDFolderSelection extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
  private Button mLastTemplate;
  private Button mNoTemplate;
  private ListView mListView;
  private TTFolderAdapter mAdapter;
  private Button mBack;
  private List<TTCFolder> mFolders;
  private static Fragment mFragment;
  private static TTMProject mProject;
  private static TTMDataEntity mEntity;
  private static String mStructure;
  private static String mType;

  /**
   * Must run before the dialog is shown, because onCreateView reads mType and mProject and the
   * click handlers use mFragment, mEntity and mStructure.
   */
  public static TTDFolderSelection newInstance(Fragment fragment, TTMProject project, TTMDataEntity entity, String structure, String type) {
    mFragment = fragment;
    mProject = project;
    mEntity = entity;
    TTDFolderSelection dialogFolderSelection = new TTDFolderSelection();
    mStructure = structure;
    mType = type;
    return dialogFolderSelection;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Not cancelable, so the back key and taps outside leave it open and only its buttons close
    // it.
    this.setCancelable(false);
    this.setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_marker, container, false);
    mBack = (Button)view.findViewById(R.id.back);
    mBack.setOnClickListener(this);

    // The last-template shortcut appears only for "marker", and only once TTDTemplateSelection has
    // set TTGlobals.mLastMarkerTemplate.
    if ((mType.equals("marker")) && (TTGlobals.mLastMarkerTemplate != null)) {
      mLastTemplate = (Button)view.findViewById(R.id.last_template);
      mLastTemplate.setOnClickListener(this);
      mLastTemplate.setVisibility(View.VISIBLE);
    }
    // For "sketch", a button lets the user skip templates and draw straight on the selected
    // picture.
    if (mType.equals("sketch")) {
      mNoTemplate = (Button)view.findViewById(R.id.no_template);
      mNoTemplate.setOnClickListener(this);
      mNoTemplate.setVisibility(View.VISIBLE);
    }

    mListView = (ListView)view.findViewById(R.id.list);
    mFolders = TTGlobals.sTabtoolDB.mDBConfig.getFolders(mProject.getPackage());
 
    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mListView.setSelector(R.drawable.item_selector);
    mListView.setOnItemClickListener(this);

    mAdapter = new TTFolderAdapter(getActivity(), mProject, mFolders);
    mListView.setAdapter(mAdapter);
    // Saves the file type in effect when the chain opens; TTDTemplateSelection copies it back into
    // mSelFileType after a template is picked, which undoes the change made while browsing.
    TTGlobals.mTemplateFileType = TTGlobals.mSelFileType;

    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature has to run before content is set, and DialogFragment sets the content only
    // after onCreateDialog returns.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Choices are cleared both before and after the navigation, so no row stays highlighted when
    // the user comes back to this list.
    mListView.clearChoices();
    mListView.requestLayout();
    TTGlobals.mSelFolder = (TTCFolder)(parent.getItemAtPosition(position));
    int count = TTGlobals.mSelFolder.getFileTypes().size();
    // Branches on the number of file types: 3 opens the subfolder list, 1 becomes the selected
    // file type and goes straight to file selection, and 0 does nothing.
    if (count > 1) {
      // The next dialog is shown through the host fragment's activity and this one stays open
      // beneath it, so back returns here.
      FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
      TTDSubFolderSelection subfolder = TTDSubFolderSelection.newInstance(mFragment, mProject, mStructure, mType);
      subfolder.show(ft, "SUBFOLDER SELECTION");
    } else if (count > 0) {
      TTGlobals.mSelFileType = TTGlobals.mSelFolder.getFileTypes().get(0);
      FragmentTransaction ft = mFragment.getActivity().getFragmentManager().beginTransaction();
      TTDFileSelection file = TTDFileSelection.newInstance(mFragment, mProject, mStructure, mType);
      file.show(ft, "FILE SELECTION");
    }
    mListView.clearChoices();
    mListView.requestLayout();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.back) {
      dismiss();
    }
    // Reuses the remembered marker template and starts the marker editor with the structure
    // string; NO_HISTORY keeps that activity off the back stack.
    if ((view.getId() == R.id.last_template) && (mType.equals("marker"))) {
      TTGlobals.mMarkerTemplate = TTGlobals.mLastMarkerTemplate;
      dismiss();
      Intent intent = new Intent(mFragment.getActivity(), TTMarkerActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      Bundle bundle = new Bundle();
      bundle.putString("Structure", mStructure);
      intent.putExtras(bundle);
      mFragment.getActivity().startActivity(intent);
    }
    // Opens the sketch editor on the selected picture's file in the entity folder. mPath is
    // emptied here, where TTDTemplateSelection would set it to the template file, and the result
    // returns to the host fragment under ACTION_SKETCH_CAPTURE.
    if (view.getId() == R.id.no_template) {
      dismiss();
      Intent intent = new Intent(mFragment.getActivity(), TTSketchActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("path", TTGlobals.getEntityPath(mEntity) + "/" + TTGlobals.mSelPicture.getFilename());
      bundle.putString("Structure", mStructure);
      intent.putExtras(bundle);
      TTGlobals.mPath = "";
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      mFragment.startActivityForResult(intent, TTGlobals.ACTION_SKETCH_CAPTURE, bundle);
    }
  }

}
