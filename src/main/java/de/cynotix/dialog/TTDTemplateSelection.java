/*
 * Last step of the template pick: lists the pictures of the marker or sketch file held in
 * TTGlobals. A tap records the picture as both the current and the last template, closes every
 * dialog of the chain by tag, and starts the marker or sketch editor. The type string decides
 * which TTGlobals fields are read and written. Fragment, structure and type sit in static fields
 * set by newInstance.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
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
import de.cynotix.adapter.TTTemplateAdapter;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMPicture;

import java.util.List;

public class TTDTemplateSelection extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
  private ListView mListView;
  private TTTemplateAdapter mAdapter;
  private Button mBack;
  private List<TTMPicture> mTemplates;
  private static Fragment mFragment;
  private static String mStructure;
  private static String mType;

  public static TTDTemplateSelection newInstance(Fragment fragment, String structure, String type) {
    mFragment = fragment;
    TTDTemplateSelection templateSelection = new TTDTemplateSelection();
    mStructure = structure;
    mType = type;
    return templateSelection;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setCancelable(false);
    this.setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_marker, container, false);
    mBack = (Button)view.findViewById(R.id.back);
    // The back button doubles as the title and carries the name of the file whose pictures are
    // listed.
    if (mType.equals("marker")) {
      mBack.setText(TTGlobals.mMarkerFile.getName());
      mTemplates = TTGlobals.mMarkerFile.getPictures();
    }
    if (mType.equals("sketch")) {
      mBack.setText(TTGlobals.mSketchFile.getName());
      mTemplates = TTGlobals.mSketchFile.getPictures();
    }
    mBack.setOnClickListener(this);

    mListView = (ListView)view.findViewById(R.id.list);
 
    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    mListView.setSelector(R.drawable.item_selector);
    mListView.setOnItemClickListener(this);

    mAdapter = new TTTemplateAdapter(getActivity(), mTemplates, mType);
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
    if (mType.equals("marker")) {
      // Remembering the pick as the last template lets TTDFolderSelection offer its last-template
      // shortcut next time.
      TTGlobals.mMarkerTemplate = (TTMPicture)(parent.getItemAtPosition(position));
      TTGlobals.mLastMarkerTemplate = TTGlobals.mMarkerTemplate;
    }
    if (mType.equals("sketch")) {
      TTGlobals.mSketchTemplate = (TTMPicture)(parent.getItemAtPosition(position));
      TTGlobals.mLastSketchTemplate = TTGlobals.mSketchTemplate;
    }
    // Restores the file type that TTDFolderSelection saved when the chain opened, which undoes the
    // change made while browsing folders.
    TTGlobals.mSelFileType = TTGlobals.mTemplateFileType;
    dismiss();
    // Closes the earlier dialogs by the tags they were shown with, so the editor opens over the
    // host screen; a tag that isn't found is skipped.
    FragmentManager fm = mFragment.getActivity().getFragmentManager();
    Fragment file = fm.findFragmentByTag("FILE SELECTION");
    if (file != null) {
      ((TTDFileSelection)file).dismiss();
    }
    Fragment subfolder = fm.findFragmentByTag("SUBFOLDER SELECTION");
    if (subfolder != null) {
      ((TTDSubFolderSelection)subfolder).dismiss();
    }
    Fragment folder = fm.findFragmentByTag("FOLDER SELECTION");
    if (folder != null) {
      ((TTDFolderSelection)folder).dismiss();
    }
    // Marker: starts the editor from the activity with the structure string; NO_HISTORY keeps it
    // off the back stack.
    if (mType.equals("marker")) {
      Intent intent = new Intent(mFragment.getActivity(), TTMarkerActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      Bundle bundle = new Bundle();
      bundle.putString("Structure", mStructure);
      intent.putExtras(bundle);
      mFragment.getActivity().startActivity(intent);
    }
    if (mType.equals("sketch")) {
      Intent intent = new Intent(mFragment.getActivity(), TTSketchActivity.class);
      Bundle bundle = new Bundle();
      // The drawing target is the selected picture inside either the project folder or the file
      // folder, depending on which fragment hosts the chain; with any other host no path is put.
      if (mFragment instanceof TTProjectFragment) {
        bundle.putString("path", TTGlobals.getEntityPath(TTGlobals.mSelProject) + "/" + TTGlobals.mSelPicture.getFilename());
      }
      if (mFragment instanceof TTFileFragment) {
        bundle.putString("path", TTGlobals.getEntityPath(TTGlobals.mSelFile) + "/" + TTGlobals.mSelPicture.getFilename());
      }
      bundle.putString("Structure", mStructure);
      intent.putExtras(bundle);
      // mPath passes the template picture's file path through TTGlobals rather than the intent.
      TTGlobals.mPath = TTGlobals.getEntityPath(TTGlobals.mSketchFile) + "/" + TTGlobals.mSketchTemplate.getFilename();
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      // Started from the fragment so that the result returns to it under ACTION_SKETCH_CAPTURE.
      mFragment.startActivityForResult(intent, TTGlobals.ACTION_SKETCH_CAPTURE, bundle);
    }
    mListView.clearChoices();
    mListView.requestLayout();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.back) {
      dismiss();
    }
  }

}
