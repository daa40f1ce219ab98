/*
 * Lets the user choose the synchronization interval from a string array resource, with the current
 * setting checked. A tap stores the minutes in the settings map, saves them, sends a local
 * SETTINGS_BROADCAST and reports the value to the listener fragment, while abort reports without a
 * value.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.cynotix.R;
import de.cynotix.TTGlobals;

public class TTDTimeInterval extends DialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
  private String[] intervals;

  /**
   * The listener is kept as its tag, so a dialog recreated with its screen reaches the page shown
   * then.
   */
  public static TTDTimeInterval newInstance(Fragment fragment) {
    TTDTimeInterval dialog = new TTDTimeInterval();
    Bundle args = new Bundle();
    args.putString("listener", fragment.getTag());
    dialog.setArguments(args);
    return dialog;
  }

  /**
   * Looks up the listener by the tag saved in the arguments, within this dialog's fragment
   * manager.
   */
  private OnDialogDoneListener listener() {
    return (OnDialogDoneListener)getFragmentManager().findFragmentByTag(getArguments().getString("listener"));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCancelable(false);
    setStyle(DialogFragment.STYLE_NORMAL, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_synchronization_interval, container, false);
    Button abort = (Button)view.findViewById(R.id.abort);
    abort.setOnClickListener(this);
    intervals = getActivity().getResources().getStringArray(R.array.intervals);
    // The stored setting is parsed and rebuilt with the " Minuten" suffix, so "05" becomes "5
    // Minuten"; a setting that isn't numeric throws NumberFormatException.
    int position = getArrayPosition(String.valueOf(Integer.valueOf(TTGlobals.sSettings.get("Synchronization.Interval"))) + " Minuten");
    ListView listview = (ListView)view.findViewById(R.id.listview);
    listview.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, intervals));
    listview.setOnItemClickListener(this);
    // Checks the row that matches the current setting, making it the single choice shown.
    listview.setItemChecked(position, true);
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
    String interval = intervals[position];
    // Takes the text before the first space as the minutes, so an entry "15 Minuten" gives 15. An
    // entry without a space makes indexOf return -1, and substring then throws.
    int min = Integer.valueOf(interval.substring(0, interval.indexOf(" ")));
    TTGlobals.sSettings.put("Synchronization.Interval", String.valueOf(min));
    // The setting is saved to the database before the broadcast goes out to local receivers.
    TTGlobals.sTabtoolDB.mDBConfig.saveSettings(TTGlobals.sSettings);
    Intent intent = new Intent("SETTINGS_BROADCAST");
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    // Reports false with the minutes; abort reports true with null.
    listener().onDialogDone(getTag(), false, min);
    dismiss();
  }

  /**
   * The listener must implement OnDialogDoneListener or the cast throws ClassCastException.
   */
  @Override
  public void onClick(View view) {
    listener().onDialogDone(getTag(), true, null);
    dismiss();
  }

  public int getArrayPosition(String element) {
    // Returns the index of the first entry that ends with the given text, or -1 if no entry does.
    int arraypos = 0;
    for (; arraypos < intervals.length; arraypos++) {
      if (intervals[arraypos].endsWith(element)) {
        return arraypos;
      }
    }
    return -1;
  }

}
