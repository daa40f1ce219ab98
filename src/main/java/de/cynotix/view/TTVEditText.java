/*
 * Binds one attribute value (an atom) of a data entity to an editable field, choosing keyboard
 * type and line count from the atom's configured type. Each text change is written straight back
 * into the atom and saved, and may start a sync service. While the field has focus, a repeating
 * timer stored in the static TTGlobals.mTimer recomputes the entity's name from its pattern every
 * three seconds, saves it, and refreshes the owning fragment's header and a neighbouring list
 * fragment found in TTGlobals.sMainScreenFragments. Losing focus cancels that timer.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.fragment.TTAppointmentsFragment;
import de.cynotix.fragment.TTDeadlinesFragment;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.fragment.TTFileListFragment;
import de.cynotix.fragment.TTPackageFragment;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.fragment.TTReferenceListFragment;
import de.cynotix.fragment.TTReferenceListFragmentOld;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;
import de.cynotix.sync.service.TTSyncTriggerService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TTVEditText extends AppCompatEditText implements TTVControlsInterface {

	private Context mContext;
	private Fragment mFragment;
	private TTMDataEntity mEntity;
	private TTMAtom mAtom;
	private TTCAttributeGroup mGroup;
	/**
	 * Configured attribute type string; it picks the input type in the constructor and the
	 * autonumber handling in setValue, so it must be set before setValue first runs.
	 */
	private String mType;

	/**
	 * Each of these holds the fragment found at the list slot for one list kind; a failed cast
	 * leaves the previous value in place, which starts as null.
	 */
	private TTDeadlinesFragment deadlines = null;
	private TTAppointmentsFragment appointments = null;
	private TTReferenceListFragment reflist = null;
	private TTReferenceListFragmentOld reflistOld = null;
	private TTFileListFragment filelist = null;
	private TTPackageFragment packages = null;

	/**
	 * Lets the anonymous listeners below refer to this view without qualifying the outer class.
	 */
	private TTVEditText mEditText = this;
	/**
	 * True when this atom's attribute id equals the "text" entry in the group's JSON metadata.
	 */
	boolean isText = false;

	/**
	 * Leaves every binding field unset; only the five-argument constructor wires an atom, its type
	 * and the listeners.
	 */
	public TTVEditText(Context context) {
		super(context);
	}

	public TTVEditText(final Context context, final Fragment fragment, final TTMDataEntity entity, TTMAtom atom, TTCAttributeGroup group) {
		super(context);

		// param
		mContext = context;
		mFragment = fragment;
		mEntity = entity;
		mAtom = atom;
		mGroup = group;

		// read type
		mType = atom.getConfig().getType();

		// set alignment and number of lines
		setMinLines(1);
		// Single-line entry is the default for every type; only "textarea" overrides it, and
		// unlisted types such as "autonumber" keep the widget's default input type.
		setMaxLines(1);
		setSingleLine(true);
		if (mType.equals("text")) {
			setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (mType.equals("textarea")) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			setMinLines(6);
			setMaxLines(10);
			setSingleLine(false);
			setGravity(Gravity.START | Gravity.TOP);
		} else if (mType.equals("number")) {
			setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (mType.equals("phone")) {
			setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (mType.equals("email")) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		// set Background
		setBackground(context.getResources().getDrawable(android.R.drawable.editbox_background_normal));

		// set look and feel
		if (TTGlobals.isTablet) {
			setTextAppearance(context, android.R.style.TextAppearance_Large);
			// Padding values are in pixels and differ between tablet and phone layouts.
			setPadding(10, 7, 10, 7);
		} else {
			setTextAppearance(context, android.R.style.TextAppearance_Medium);
			setPadding(20, 30, 20, 30);
		}

		// set value
		if (atom != null) {
			// The initial value is set before the TextWatcher is added further down, so loading
			// the field does not write the atom back or trigger a sync.
			setValue(atom.getValue());
		}


		// Spezialfall: Attribut ist das in den Gruppen-Metadaten unter "text" angegebene
		String id = atom.getConfig().getId();
		String metadata = group.getMetadata();
		// A JSONException, for metadata that is not JSON or has no "text" key, leaves isText
		// false.
		try {
			JSONObject obj = new JSONObject(metadata);
			String text = obj.getString("text");
			if (text.equals(id)) {
				isText = true;
			}
		} catch (JSONException e) {
			// nothing to do here
		}

		// Timer to automatically call update
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {

					// Cancelling the shared timer stops the periodic name refresh started when
					// this or another field gained focus.
					if (TTGlobals.mTimer != null) {
						TTGlobals.mTimer.cancel();
						TTGlobals.mTimer.purge();
						mEditText.clearFocus();
					}

				} else if (mEntity != null) {
					// The timer starts only if the attribute id occurs anywhere in the entity's
					// name pattern (a substring match) or the group is a deadline or appointment
					// group.
					String pattern = mEntity.getConfig().getPattern();
					TTCAttribute attr = mAtom.getConfig();
					if (attr != null && (pattern.contains(attr.getId())
							|| mGroup.getType().equals("deadline")
							|| mGroup.getType().equals("appointment"))) {

						// the name pattern or the deadline/appointment lists may depend on this attribute
						TTGlobals.mTimer = new Timer();
						// The first run comes after 3000 ms and then every 3000 ms on the Timer's
						// own thread, which is why all view work below goes through post or
						// runOnUiThread.
						TTGlobals.mTimer.scheduleAtFixedRate(new TimerTask() {
							@Override
							public void run() {

								if (mEntity instanceof TTMFile) {

									final TTMFile file = (TTMFile) mEntity;

									// Update Entity
									file.setName(file.evalPattern());
									// Files persist through update(), whereas the project branch
									// below uses save().
									file.update();

									// Update header
									if (mFragment instanceof TTFileFragment) {
										final TTVEntityHeader header = ((TTFileFragment) mFragment).getHeader();

										// The header is changed on its UI thread; changeHeader
										// reselects the status, which the header's spinner
										// listener ignores when it equals the entity's current
										// status.
										header.post(new Runnable() {
											@Override
											public void run() {
												header.changeHeader(file.getStatus(), file.getName(), file.isLocked());
											}
										});

									}

									// refresh parent lists
									if (mFragment != null) {

										try {
											// The fragment tag is parsed as an integer and the
											// list sits two slots below it, e.g. tag "4" gives
											// index 2; a non-numeric tag, a missing slot or a
											// different fragment type throws and is ignored.
											filelist = (TTFileListFragment) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (filelist != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													filelist.update();
												}
											});
										}


										try {
											deadlines = (TTDeadlinesFragment) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (deadlines != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													deadlines.update();
												}
											});
										}


										try {
											appointments = (TTAppointmentsFragment) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (appointments != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													appointments.update();
												}
											});
										}


										try {
											reflist = (TTReferenceListFragment) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (reflist != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													reflist.update();
												}
											});
										}

										try {
											reflistOld = (TTReferenceListFragmentOld) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (reflistOld != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													reflistOld.update();
												}
											});
										}
									}
								}

								if (mEntity instanceof TTMProject) {

									// Projects are renamed from their pattern the same way as
									// files, but refresh a package fragment instead of the file,
									// deadline, appointment and reference lists.
									final TTMProject project = (TTMProject) mEntity;

									// Update Entity
									project.setName(project.evalPattern());
									project.save();

									// Update header
									if (mFragment instanceof TTProjectFragment) {
										final TTVEntityHeader header = ((TTProjectFragment) mFragment).getHeader();

										header.post(new Runnable() {
											@Override
											public void run() {
												header.changeHeader(project.getStatus(), project.getName(), project.isLocked());
											}
										});

									}

									// refresh package list
									if (mFragment != null) {

										try {
											packages = (TTPackageFragment) TTGlobals.sMainScreenFragments.get(Integer.parseInt(mFragment.getTag()) - 2);
										} catch (Exception e) {
											// ignore
										}
										if (packages != null && mFragment != null && mFragment.getActivity() != null) {
											mFragment.getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													packages.update();
												}
											});
										}
									}
								}


							}
						}, 3000, 3000);
					}
				}
			}
		});

		// add listener to update value internally
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// update atom
				mAtom.setValue(mEditText.getValue());
				mAtom.setChangedAt(TTGlobals.getTimestamp());
				mAtom.save();

				// The sync flag is compared as the string "true", so any other value means no
				// sync.
				if (mAtom.getConfig().getTriggerSync().equals("true")) {

					// The sync service is started from a separate thread using the fragment's
					// activity and the entity's package, while the message below is shown at once
					// without waiting for it.
					new Thread() {
						public void run() {

							// trigger sync here
							Intent intent = new Intent(mFragment.getActivity(), TTSyncTriggerService.class);
							intent.putExtra("User", TTGlobals.sSelUser);
							intent.putExtra("Package", mEntity.getPackage());
							intent.putExtra("Project", TTGlobals.mSelProject);
							mFragment.getActivity().startService(intent);

						}
					}.start();

					TTGlobals.showShortMessage(mContext, "Trigger Sync ausgeführt");

				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public String getValue() {
		return getText().toString();
	}

	@Override
	public void setValue(String p_value) {

		// Spezielle Behandlung von Autonummerierung, wenn leer nicht leere Zeichenkette bringen
		if (p_value.equals("") && mType.equals("autonumber")) {
			p_value = mFragment.getActivity().getResources().getString(R.string.autonumber_value);
		}

		setText(p_value);
	}

	public String getUUID() {
		// Identifies the field by its atom's id rather than by the attribute configuration.
		return mAtom.getId();
	}

	public String getName() {
		return mAtom.getConfig().getName();
	}
}
