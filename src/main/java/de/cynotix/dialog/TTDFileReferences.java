/*
 * Shows a list of files that the user can filter by status and by name, then returns the checked
 * files to a listener. newInstance stores the caller, the file list and the selection mode in
 * static fields, which onCreateView and onClick read later. So newInstance must run before the
 * dialog is shown, and a newer call replaces the values for every instance. The radio group and
 * the search field both feed doSearch, which rebuilds mResults and the adapter. onClick maps
 * checked positions back through mResults and passes them to OnDialogDoneListener.onDialogDone.
 */
package de.cynotix.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.adapter.TTReferenceAdapter;
import de.cynotix.project.TTMFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TTDFileReferences extends DialogFragment implements View.OnClickListener{

	/**
	 * Receives the callback; if null, onClick falls back to the hosting activity, which then must
	 * implement OnDialogDoneListener.
	 */
	private static Fragment mFragment = null;
	/**
	 * True gives multiple-choice rows, false gives single-choice rows.
	 */
	private static boolean isMultiple = false;

	/**
	 * Full unfiltered list; every doSearch filter starts from it.
	 */
	private static List<TTMFile> mFiles;
	private TTReferenceAdapter mAdapter;

	/**
	 * The list currently shown, so a list position indexes into it when the result is collected.
	 */
	private List<TTMFile> mResults;

	private ListView mListView;
	private RadioGroup radioGroup;
	private EditText search;
	/*
	 * Creates a new instance of this dialog.
	 */
	public static TTDFileReferences newInstance(Fragment f, List<TTMFile> files, boolean multiple)
	{
		// save fragment to call it back on completion
		mFragment = f;
		mFiles = files;
		isMultiple = multiple;

		return new TTDFileReferences();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog can only be closed through its own buttons, which always report back to the
		// listener.
		this.setCancelable(false);
		setStyle(DialogFragment.STYLE_NORMAL, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_references, container, false);

		// get buttons
		ImageButton accept = (ImageButton) view.findViewById(R.id.accept);
		ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);
		accept.setOnClickListener(this);
		cancel.setOnClickListener(this);

		// get radio buttons
		radioGroup = (RadioGroup) view.findViewById(R.id.status);

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int selectedId) {
				// Passes the current search text, so the status filter and the name filter are
				// always applied together.
				doSearch(selectedId, search.getText().toString());
			}
		});

		// get search
		search = (EditText) view.findViewById(R.id.search);

		// activate search listener
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Without a file list there is nothing to filter, so typing is ignored.
				if(mFiles != null)
				{
					// This is -1 when no radio button is checked; doSearch then hits its default
					// branch and leaves the list unchanged.
					int checked = radioGroup.getCheckedRadioButtonId();
					doSearch(checked, s.toString());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

		// create adapter
		mListView = (ListView) view.findViewById(R.id.reflist);
		// Before any filtering, the shown list is the full list, so accepting right away maps
		// positions straight onto mFiles.
		mResults = mFiles;
		mAdapter = new TTReferenceAdapter(getActivity(), mFiles);
		mListView.setAdapter(mAdapter);
		// A choice mode other than none is required, because getCheckedItemPositions in onClick
		// returns null without one.
		if(isMultiple)
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Rows do not take focus, so a tap toggles the row's checked state.
		mListView.setItemsCanFocus(false);
		mListView.setSelector(R.drawable.item_selector);
		// The list height is set from its rows, so it must be recomputed whenever the adapter
		// changes.
		TTGlobals.setListViewHeightBasedOnChildren(mListView);

		return view;
	}
	
	
	@Override
	public void onResume() {
		// Stretches the dialog window to full height before the base class resumes.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(params);
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.crossreferences);
		// The left-icon feature must be requested before setContentView, and the icon drawable can
		// only be set after that.
		dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		dialog.setContentView(R.layout.dialog_references);
		dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_link_black_36dp);
		return dialog;
	}

	/*
	 * onclick listener for cancel and accept button.
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		final OnDialogDoneListener f = mFragment != null ? (OnDialogDoneListener) mFragment : (OnDialogDoneListener) getActivity();
		
		if(v.getId() == R.id.accept)
		{
			// Holds only the positions that were touched, and get returns false for any other
			// position. For example, with three shown rows and only row 1 checked, results holds
			// just mResults.get(1).
			SparseBooleanArray checked = mListView.getCheckedItemPositions();
			List<TTMFile> results = new ArrayList<TTMFile>();
			for(int i = 0; i < mListView.getCount(); i++)
			{
				if(checked.get(i)) results.add(mResults.get(i));
			}
			// The result is a List of TTMFile in display order, passed as the message object.
			f.onDialogDone(getTag(), false, results);
			dismiss();
		}
		else if(v.getId() == R.id.cancel)
		{
			// A cancel reports true with no result.
			f.onDialogDone(getTag(), true, null);
			dismiss();
		}
	}

	/*
	 * Method to handle the actual search. Gets invoked by the radio groups listener and the search field
	 * listener.
	 */
	private void doSearch(int type, String name)
	{
		switch (type)
		{
			// With no search text, the shown list is the same list object as mFiles. Otherwise a
			// new list is built from the matches.
			case R.id.all:
				// show all elements
				
				mResults = mFiles;
				
				// and in case search is active show only matching ones
				if(name.equals(""))
				{
					mResults = mFiles;
				}
				else
				{
					mResults = new ArrayList<TTMFile>();
					for (TTMFile f : mFiles)
					{
						// The match is case-insensitive and uses the default locale for both
						// sides. For example, searching "Ab" keeps a file named "Cable", because
						// "ab" is contained in "cable".
						if(f.getName().toLowerCase(Locale.getDefault()).contains(name.toString().toLowerCase(Locale.getDefault())))
							mResults.add(f);
					}
				}

				// A new adapter is built for every filter change, and the height is then
				// recomputed to fit the new row count.
				mAdapter = new TTReferenceAdapter(getActivity(), mResults);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				TTGlobals.setListViewHeightBasedOnChildren(mListView);
	
				break;
			// Open means STATUS_RED, and the same name match is then added on top of the status
			// test.
			case R.id.open:
				// show only open elements (status 1)
				mResults = new ArrayList<TTMFile>();
				
				// and in case search is active show only matching ones
				if(name.equals(""))
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_RED)
							mResults.add(f);
					}
				}
				else
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_RED && f.getName().toLowerCase(Locale.getDefault()).contains(name.toString().toLowerCase(Locale.getDefault())))
							mResults.add(f);
					}
				}

				mAdapter = new TTReferenceAdapter(getActivity(), mResults);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				TTGlobals.setListViewHeightBasedOnChildren(mListView);
				break;
			// Ongoing means STATUS_YELLOW.
			case R.id.ongoing:
				// show only ongoing elements (status 2)
				mResults = new ArrayList<TTMFile>();
				
				// and in case search is active show only matching ones
				if(name.equals(""))
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_YELLOW)
							mResults.add(f);
					}
				}
				else
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_YELLOW && f.getName().toLowerCase(Locale.getDefault()).contains(name.toString().toLowerCase(Locale.getDefault())))
							mResults.add(f);
					}
				}

				mAdapter = new TTReferenceAdapter(getActivity(), mResults);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				TTGlobals.setListViewHeightBasedOnChildren(mListView);

				break;
			// Done means STATUS_GREEN.
			case R.id.done:
				// show only done elements (status 3)
				mResults = new ArrayList<TTMFile>();
				
				// and in case search is active show only matching ones
				if(name.equals(""))
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_GREEN)
							mResults.add(f);
					}
				}
				else
				{
					for (TTMFile f : mFiles)
					{
						if(f.getStatus() == TTMFile.STATUS_GREEN && f.getName().toLowerCase(Locale.getDefault()).contains(name.toString().toLowerCase(Locale.getDefault())))
							mResults.add(f);
					}
				}

				mAdapter = new TTReferenceAdapter(getActivity(), mResults);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				TTGlobals.setListViewHeightBasedOnChildren(mListView);

				break;
	
			// Any unknown id, including -1 for no checked button, leaves the list and mResults
			// untouched.
			default:
				break;
		}
	}
}
