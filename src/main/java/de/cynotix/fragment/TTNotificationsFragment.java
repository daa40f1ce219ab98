/*
 * Shows a package's notifications in a single-choice list and opens the file or project a
 * notification points to as a new panel on the horizontally scrolling main screen. onCreateView
 * reads the user, package and optional notification id from the arguments and loads the list from
 * the database. onResume opens the notification named by that id once, then clears the id. A tap
 * follows the notification's JSON action: it shows a progress dialog, posts handleFiles or
 * handleProjects to the main-thread handler, marks an unread notification read and refreshes the
 * package list kept at slot 0 of TTGlobals.sMainScreenFragments. The fragment's tag must parse as
 * an integer panel index.
 */
package de.cynotix.fragment;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.TTMainActivity;
import de.cynotix.activity.TTProjectActivity;
import de.cynotix.adapter.TTNotificationAdapter;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMNotification;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMProject;
import de.cynotix.project.TTMUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTNotificationsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private RadioGroup radioGroup;
	private EditText search;
	/**
	 * Bound to the activity's main looper in onCreateView, so runOnUiThread may only be called
	 * after the view has been created.
	 */
	Handler handler;

	/**
	 * Posting instead of running directly means the work queued from a click runs after the click
	 * callback has returned, so the progress dialog shown there is already up.
	 */
	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	private TTMUser mUser;
	private TTMPackage mPackage;
	private TTMNotification mNotification;
	/**
	 * Set from the arguments and cleared at the end of the first onResume that sees it, so the
	 * linked notification is opened once and not on every resume.
	 */
	private String mNotificationId;

	private ListView mListView;
	private List<TTMNotification> mNotifications;
	private TTNotificationAdapter mAdapter;
	private ImageButton mBack;
    /**
     * Remembers the long-pressed row for the confirm listener, which runs later, after the dialog
     * is answered.
     */
    private int mPosition;
    /**
     * Lets the anonymous listeners reach this fragment's activity and resources.
     */
    private Fragment mFragment = this;
    /**
     * The most recent panel this fragment opened; deleting the checked notification passes it to
     * previousFragment to step back from it.
     */
    private android.app.Fragment frag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
		// Created here rather than in onCreate because it needs the attached activity's looper.
		handler = new Handler(this.getActivity().getMainLooper());
		Bundle args = this.getArguments();
		if (args != null) {
			this.mUser = args.getParcelable("User");
			this.mPackage = args.getParcelable("Package");
			this.mNotificationId = args.getString("Notification");
		}

		this.mBack = (ImageButton) rootView.findViewById(R.id.previous);
		this.mBack.setOnClickListener(this);

		// Any exception while loading, including a missing package argument, sends the user back
		// to TTMainActivity with the task cleared to its top; the inflated view is still returned.
		try {
			this.mNotifications = TTGlobals.sTabtoolDB.getNotifications(this.mPackage.getUser(), this.mPackage);
			this.mAdapter = new TTNotificationAdapter(this.getActivity(), this.mNotifications);

			this.mListView = (ListView) rootView.findViewById(R.id.notifications);
			this.mListView.setAdapter(this.mAdapter);
			// Single choice keeps one row highlighted, the one whose file or project is shown.
			this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			this.mListView.setSelector(R.drawable.item_selector);
			this.mListView.setOnItemClickListener(this);
			this.mListView.setOnItemLongClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(this.getActivity(), TTMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			this.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.mNotificationId != null) {
			this.mNotification = TTGlobals.sTabtoolDB.getNotification(this.mUser, this.mNotificationId);
			// Matching uses TTMNotification equality; if several entries are equal, lastIndexOf
			// checks the last one.
			if (this.mNotifications.contains(this.mNotification)) {
				int position = this.mNotifications.lastIndexOf(this.mNotification);
				this.mListView.setItemChecked(position, true);
				JSONObject meta;
				int index = Integer.parseInt(this.getTag());
				try {
					meta = this.mNotification.getAction();
					if (meta.getString("type").equals("show_file")) {
						String id = meta.getString("file_id");

						TTMFile file = TTGlobals.sTabtoolDB.getFile(this.mNotification.getProject(), id);
						// The same id is tried as a file and as a project; a found file takes
						// precedence.
						TTMProject project = TTGlobals.sTabtoolDB.getProject(this.mPackage.getUser(), this.mPackage, id);

						TTGlobals.mSelProject = this.mNotification.getProject();

						if (file != null) {
							Bundle data = new Bundle();
							data.putParcelable("File", file);

							// Unlike a tap, this path does not remove hidden fragments, and it
							// scrolls by three panel widths: with a width of 400 the scroll moves
							// 1200 pixels right.
							int width = TTGlobals.createFragmentContainer(this.getActivity());

							FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
							Fragment frag = new TTFileFragment();
							TTGlobals.sMainScreenFragments.add(frag);
							// The current sFragmentIndex serves as both the container view id and
							// the tag, then is incremented: with index 5 the panel goes into
							// container 5 tagged "5", and the next panel gets 6.
							int index2 = TTGlobals.sFragmentIndex;
							frag.setArguments(data);
							this.frag = frag;
							transaction.replace(index2, frag, String.valueOf(TTGlobals.sFragmentIndex));
							TTGlobals.sFragmentIndex++;
							transaction.commit();

							ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width * 3);
							anim.setDuration(TTGlobals.SCROLL_DURATION);
							anim.start();

						} else if (project != null) {
							Bundle data = new Bundle();
							data.putParcelable("User", this.mUser);
							data.putParcelable("Package", this.mPackage);
							data.putParcelable("Project", project);

							int width = TTGlobals.createFragmentContainer(this.getActivity());

							FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
							Fragment frag = new TTProjectFragment();
							TTGlobals.sMainScreenFragments.add(frag);
							int index2 = TTGlobals.sFragmentIndex;
							frag.setArguments(data);
							this.frag = frag;
							transaction.replace(index2, frag, String.valueOf(TTGlobals.sFragmentIndex));
							TTGlobals.sFragmentIndex++;
							transaction.commit();

							int scrollX = TTGlobals.sScreenScroll.getScrollX();

							ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX", TTGlobals.sScreenScroll.getScrollX() + width * 3);
							anim.setDuration(TTGlobals.SCROLL_DURATION);
							anim.start();

						} else {
							TTGlobals.showShortMessage(this.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_no_file));
						}
					} else {
						TTGlobals.showShortMessage(this.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_no_action));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Cleared even when the notification is not in the list, so a later resume does not
			// retry it.
			this.mNotificationId = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        JSONObject meta;
        // The panel index comes from this fragment's tag; left says whether this fragment sits on
        // the left page, which decides whether the next panel is replaced in place or appended.
        final int index = Integer.parseInt(this.getTag());
        final boolean left = TTGlobals.isLeftPage(this.getActivity(), view);

        final TTMNotification n = (TTMNotification) parent.getItemAtPosition(position);
		try {
            meta = n.getAction();

            if (meta.getString("type").equals("show_file")) {
				String id2 = meta.getString("file_id");

				final TTMFile file = TTGlobals.sTabtoolDB.getFile(n.getProject(), id2);
				// As in onResume, the id is tried as a file and as a project, and a file wins.
				final TTMProject project = TTGlobals.sTabtoolDB.getProject(this.mPackage.getUser(), this.mPackage, id2);
				TTGlobals.mSelProject = n.getProject();

				if (file != null)
					TTGlobals.sProgressDialog = ProgressDialog.show(this.getActivity(), this.getActivity().getResources().getString(R.string.load_file), file.getName());

				else if (project != null)
					TTGlobals.sProgressDialog = ProgressDialog.show(this.getActivity(), this.getActivity().getResources().getString(R.string.load_project), project.getName());

				// only a dialog created above is shown
				if (file != null || project != null) {
					// Not cancelable by the user; the posted runnables dismiss it themselves if
					// handling throws.
					TTGlobals.sProgressDialog.setCancelable(false);
					TTGlobals.sProgressDialog.show();
				}
				if (file != null) {
					final Bundle data = new Bundle();
					data.putParcelable("File", file);
					// Runs on the main looper after this callback returns.
					this.runOnUiThread(new Runnable() {
						public void run() {
							try {
								handleFiles(data, position, index, left);
							} catch (Exception e) {
								e.printStackTrace();
								if (TTGlobals.sProgressDialog != null) {
									TTGlobals.sProgressDialog.dismiss();
								}
							}
						}
					});
				} else {
					if (project != null) {
						final Bundle data = new Bundle();
						data.putParcelable("User", mUser);
						data.putParcelable("Package", mPackage);
						data.putParcelable("Project", project);
						this.runOnUiThread(new Runnable() {
							public void run() {
								try {
									handleProjects(data, position, index, left);
								} catch (Exception e) {
									e.printStackTrace();
									if (TTGlobals.sProgressDialog != null) {
										TTGlobals.sProgressDialog.dismiss();
									}
								}
							}
						});
					} else
						TTGlobals.showShortMessage(getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_no_file));
				}
			} else
				TTGlobals.showShortMessage(this.getActivity(), mFragment.getActivity().getResources().getString(R.string.msg_no_action));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The read flag is kept as the string "false" or "true"; only the first tap on an unread
		// notification saves and refreshes.
		if (n.getRead().equals("false")) {
			n.setRead("true");
			n.setChangedAt(TTGlobals.getTimestamp());
			n.save();
			// Slot 0 of the main-screen list is expected to hold the package list, whose unread
			// counts are updated here.
			TTPackageListFragment frag = ((TTPackageListFragment)TTGlobals.sMainScreenFragments.get(0));
			if(frag != null) {
				frag.update();
			}

			// Setting a new adapter clears the list's checked state, so the checked position is
			// saved first and restored afterwards.
			int pos = this.mListView.getCheckedItemPosition();
			this.mNotifications = TTGlobals.sTabtoolDB.getNotifications(this.mPackage.getUser(), this.mPackage);
			this.mAdapter = new TTNotificationAdapter(this.getActivity(), this.mNotifications);
			this.mListView.setAdapter(this.mAdapter);
			this.mListView.setItemChecked(pos, true);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.previous) {
			// Steps back to the previous panel, passing whether this fragment is on the left page.
			TTProjectActivity.previousFragment(this, this.getResources().getConfiguration(), TTGlobals.isLeftPage(this.getActivity(), view));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Stored in a field because the positive-button listener reads it only after the dialog is
        // answered.
        mPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder( this.getActivity() );
        builder.setMessage( mFragment.getResources().getString( R.string.msg_delete_notification ) ).setCancelable( false ).
                setPositiveButton( "Ja", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // If the deleted row is the one currently shown, the panel it opened is
                        // closed first via previousFragment; then the notification is deleted and
                        // the package list is refreshed.
                        TTMNotification notification = mNotifications.get( mPosition );
                        if(mPosition == mListView.getCheckedItemPosition()) {
                            Configuration config = getResources().getConfiguration();
                            TTProjectActivity.previousFragment(frag, config, false );
                        }
                        deleteNotification( notification );
                        TTPackageListFragment frag = ((TTPackageListFragment)TTGlobals.sMainScreenFragments.get(0));
                        if(frag != null) {
                            frag.update();
                        }
                    }
                } ).
                setNegativeButton( "Nein", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.cancel();
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}

    /**
     * Removes the notification by equality from the in-memory list, deletes its stored record, and
     * rebuilds the adapter, which drops the checked highlight.
     */
    public void deleteNotification(TTMNotification notification ) {
		this.mNotifications.remove( notification );
		notification.delete();

		this.mAdapter = new TTNotificationAdapter( this.getActivity(), this.mNotifications );
		this.mListView.setAdapter( this.mAdapter );
	}

	/**
	 * On the left page the panel to the right is replaced in place: with tag "2" the file fragment
	 * goes into container 3 tagged "3" and is stored at list slot 2, then hidden fragments are
	 * removed with argument 2. Otherwise hidden fragments are removed with argument 1, a new
	 * container is appended, and the view scrolls one panel width right.
	 */
	private void handleFiles(Bundle data, int position, int index, boolean left) {
		if (left) {
			FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
			Fragment frag = new TTFileFragment();
			frag.setArguments(data);
			this.frag = frag;
			transaction.replace(index + 1, frag, String.valueOf(index + 1));
			// commitAllowingStateLoss lets the commit go through even if the activity has already
			// saved its state.
			transaction.commitAllowingStateLoss();
			TTGlobals.sMainScreenFragments.set(index, frag);
			TTGlobals.removeHiddenFragments(this, 2);

			return;
		}

		TTGlobals.removeHiddenFragments(this, 1);

		int width = TTGlobals.createFragmentContainer(this.getActivity());

		FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
		Fragment frag = new TTFileFragment();
		TTGlobals.sMainScreenFragments.add(frag);
		int index2 = TTGlobals.sFragmentIndex;
		frag.setArguments(data);
		this.frag = frag;
		transaction.replace(index2, frag, String.valueOf(TTGlobals.sFragmentIndex));
		TTGlobals.sFragmentIndex++;
		transaction.commitAllowingStateLoss();

		ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
				TTGlobals.sScreenScroll.getScrollX() + width);
		anim.setDuration(TTGlobals.SCROLL_DURATION);
		anim.start();
	}

	/**
	 * Same placement rules as handleFiles, with a TTProjectFragment built from the user, package
	 * and project arguments.
	 */
	private void handleProjects(Bundle data, int position, int index, boolean left) {
		if (left) {
			FragmentTransaction transaction = this.getActivity().getFragmentManager().beginTransaction();
			Fragment frag = new TTProjectFragment();
			frag.setArguments(data);
			this.frag = frag;
			transaction.replace(index + 1, frag, String.valueOf(index + 1));
			transaction.commitAllowingStateLoss();
			TTGlobals.sMainScreenFragments.set(index, frag);
			TTGlobals.removeHiddenFragments(this, 2);

			return;
		}

		TTGlobals.removeHiddenFragments(this, 1);

		int width = TTGlobals.createFragmentContainer(this.getActivity());

		FragmentManager fragMan = this.getActivity().getFragmentManager();
		FragmentTransaction transaction = fragMan.beginTransaction();
		Fragment frag = new TTProjectFragment();
		TTGlobals.sMainScreenFragments.add(frag);
		int index2 = TTGlobals.sFragmentIndex;
		frag.setArguments(data);
		this.frag = frag;
		transaction.replace(index2, frag, String.valueOf(TTGlobals.sFragmentIndex));
		TTGlobals.sFragmentIndex++;
		transaction.commitAllowingStateLoss();

		// Runs the committed transaction now, so the new project panel is attached before the
		// scroll animation starts.
		fragMan.executePendingTransactions();

		int scrollX = TTGlobals.sScreenScroll.getScrollX();

		ObjectAnimator anim = ObjectAnimator.ofInt(TTGlobals.sScreenScroll, "scrollX",
				TTGlobals.sScreenScroll.getScrollX() + width);
		anim.setDuration(TTGlobals.SCROLL_DURATION);
		anim.start();
	}
}    // end class TTNotificationsFragment
