/*
 * Shows the user's packages in an expandable list with every group opened, and closes through one
 * done button that reports back to the host fragment. The package list comes from the database for
 * the user passed to newInstance, and both the fragment and the user are held in static fields.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTPackageSelectionAdapter;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.List;

public class TTDNewProjectSelection extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
  private ExpandableListView mListView;
  private List<TTMPackage> mPackages;
  private static Fragment mFragment;
  private static TTMUser sUser;

  /**
   * Stores the host fragment and user for onCreateView and onClick, so it must be called before
   * the dialog is shown.
   */
  public static TTDNewProjectSelection newInstance(Fragment fragment, TTMUser user) {
    mFragment = fragment;
    sUser = user;
    return new TTDNewProjectSelection();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setCancelable(false);
    this.setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_project_selection, container, false);
    ImageButton done = (ImageButton)view.findViewById(R.id.done);
    done.setOnClickListener(this);
    mListView = (ExpandableListView)view.findViewById(R.id.packages);
    mPackages = TTGlobals.sTabtoolDB.getPackages(sUser);
    TTPackageSelectionAdapter adapter = new TTPackageSelectionAdapter(getActivity(), mPackages);
    mListView.setAdapter(adapter);
    // Every group is expanded up front so that all children are visible at once.
    for (int i = 0; i < mPackages.size(); i++) {
      mListView.expandGroup(i);
    }
    // Expanding again and returning true consumes the tap, so a group can't be collapsed.
    mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        mListView.expandGroup(groupPosition);
        return true;
      }
    });
    return view;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
  }

  /**
   * Any click (only the done button is wired) casts the host fragment to OnDialogDoneListener,
   * reports this dialog's tag with false and no value, and then dismisses.
   */
  @Override
  public void onClick(View view) {
    ((OnDialogDoneListener)mFragment).onDialogDone(getTag(), false, null);
    dismiss();
  }

}
