/*
 * Builds the on-screen block for one configured attribute group of a data entity. The constructor
 * inflates a layout, uses the group's configuration to show or hide the label, description and
 * buttons, then fills the mValues container. Multi groups get one TTVAttributeGroupMulti row per
 * stored instance loaded from TTGlobals.sTabtoolDB. The add button saves a new instance and one
 * atom per attribute, then appends a row. Other groups are either handed to
 * TTVAttributeGroupSingle or rendered inline as a single editor chosen by attribute type, enabled
 * only when both isEditable and the attribute's edit condition allow it.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.database.TTDatabase;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.utils.TTConditional;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TTVAttributeGroup extends LinearLayout {

	TableLayout.LayoutParams tableParams;
	TableLayout table;

	private TTMProject mProject;
	private TTMDataEntity mEntity;
	private TTCAttributeGroup mAttributeGroup;
	/**
	 * Stored only so getStructure can return it; the constructor itself never reads it.
	 */
	private String mStructure;
	private Fragment mFragment;
	private Context mContext;

	private TextView mLabel;
	private EditText mDescription;
	/**
	 * Container that receives every row or editor this view adds, both while being built and later
	 * from the add button.
	 */
	private LinearLayout mValues;
	private boolean isEditable;

	/**
	 * Leaves every field null and inflates nothing, so the view has no children and getStructure
	 * returns null.
	 */
	public TTVAttributeGroup(Context mContext) {
		super(mContext);
	}

	public TTVAttributeGroup(final Context mContext, final Fragment mFragment, TTMProject mProject, TTMDataEntity mEntity, final TTCAttributeGroup attributeGroup, String mStructure, boolean isEditable) {
		super(mContext);
		this.mContext = mContext;
		this.mFragment = mFragment;
		this.mProject = mProject;
		this.mEntity = mEntity;
		this.mAttributeGroup = attributeGroup;
		this.mStructure = mStructure;
		this.isEditable = isEditable;

		// Inflating into this view must happen before the findViewById calls below, which look up
		// the inflated children.
		LayoutInflater.from(mContext).inflate(R.layout.view_attribute_group, this);

		this.mLabel = findViewById(R.id.label);

		// The label is hidden only for a non-multi group with an empty name. A multi group keeps
		// its label even when the name is empty, so it gets empty text instead.
		if (attributeGroup.getName().equals("") && !attributeGroup.isMulti()) {
			this.mLabel.setVisibility(GONE);
		} else {
			this.mLabel.setText(attributeGroup.getName());
		}

		this.mDescription = findViewById(R.id.description);
		this.mValues = findViewById(R.id.attributes);

		final ImageButton mPicture = findViewById(R.id.picture);
		mPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		final ImageButton mNote = findViewById(R.id.note);
		mNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		final ImageButton mAdd = findViewById(R.id.add);
		mAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instance is saved before the loop so that each atom below points to it
				// through setInstance(instance.getId()).
				final TTMInstance instance = new TTMInstance(mProject, mEntity, attributeGroup);
				instance.save();

				for (TTCAttribute attribute : mAttributeGroup.getAttributes()) {
					final TTMAtom atom = new TTMAtom(mProject, mEntity);
					atom.setInstance(instance.getId());
					atom.setConfig(attribute);

					// For date and datetime, the default is run through defaultDateTime, and a
					// result rendered as "0" is replaced by the current timestamp. For example, a
					// result of 0 becomes String.valueOf(getTimestamp()). The time and deadline
					// types keep a "0" result with no such fallback.
					if (attribute.getType().equals("date")) {
						atom.setValue((String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue()))));
						if (atom.getValue().equals("0")) {
							atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						}
					} else if (attribute.getType().equals("datetime")) {
						atom.setValue((String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue()))));
						if (atom.getValue().equals("0")) {
							atom.setValue(String.valueOf(TTGlobals.getTimestamp()));
						}
					} else if (attribute.getType().equals("time")) {
						atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
					} else if (attribute.getType().equals("deadline")) {
						atom.setValue(String.valueOf(TTGlobals.defaultDateTime(attribute.getDefaultValue())));
					} else if (attribute.getType().equals("duration")) {
						// Duration defaults go through defaultTime instead of defaultDateTime. Any
						// type not listed copies the raw default string unchanged.
						atom.setValue(String.valueOf(TTGlobals.defaultTime(attribute.getDefaultValue())));
					} else {
						atom.setValue(attribute.getDefaultValue());
					}

					// The change time is set before save, so the stored atom already carries its
					// creation time.
					atom.setChangedAt(TTGlobals.getTimestamp());
					atom.save();
				}
				// The new row is appended after the existing rows. It is not placed into the
				// deadline ordering used when the view was first built.
				final TTVAttributeGroupMulti newRow = new TTVAttributeGroupMulti(mContext, mFragment, mProject, mEntity, attributeGroup, instance, isEditable);
				mValues.addView(newRow);
			}
		});

		final ImageButton mInfo = findViewById(R.id.info);
		mInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// These checks only ever set VISIBLE, so a button's hidden state comes from the inflated
		// layout.
		if (attributeGroup.isMulti() && this.isEditable) {
			mAdd.setVisibility(VISIBLE);
		}

		if (attributeGroup.isPicture()) {
			mPicture.setVisibility(VISIBLE);
		}
		if (attributeGroup.isNote()) {
			mNote.setVisibility(VISIBLE);
		}
		// A description type of "button" shows the info button, "description" shows the text
		// inline, and any other value shows neither.
		if (attributeGroup.getDescriptionType().equals("button")) {
			mInfo.setVisibility(VISIBLE);
		}
		if (attributeGroup.getDescriptionType().equals("description")) {
			this.mDescription.setVisibility(VISIBLE);
			this.mDescription.setText(attributeGroup.getDescription());
		}

		if (attributeGroup.isMulti()) {
			// With exactly one attribute, rows follow the order in which getInstances returns
			// them, even for deadline groups.
			if (attributeGroup.getAttributes().size() == 1) { // Single Attribute

				List<TTMInstance> instances = TTGlobals.sTabtoolDB.getInstances(mProject, mEntity, attributeGroup);
				for (TTMInstance instance : instances) {
					final TTVAttributeGroupMulti group = new TTVAttributeGroupMulti(mContext, mFragment, mProject, mEntity, attributeGroup, instance, isEditable);
					mValues.addView(group);
				}

			} else { // Multi Attribute

				if (attributeGroup.getType().equals("deadline")) {

					// Only groups with several attributes and type "deadline" are ordered by their
					// deadline values.
					List<TTDatabase.Deadline> deadlines = TTGlobals.sTabtoolDB.getDeadlinesGroup(mEntity.getId(), attributeGroup.getId());

					// Sort deadlines
					Collections.sort(deadlines, new Comparator<TTDatabase.Deadline>() {
						@Override
						public int compare(TTDatabase.Deadline o1, TTDatabase.Deadline o2) {
							// Uses explicit comparisons rather than subtraction, so large deadline
							// values cannot overflow the result. For example, deadlines 300, 100
							// and 200 end up as 100, 200, 300. Collections.sort is stable, so
							// equal deadlines keep the order they were returned in.
							if (o1.getDeadline() > o2.getDeadline()) {
								return 1;
							} else if (o1.getDeadline() < o2.getDeadline()) {
								return -1;
							} else {
								return 0;
							}
						}
					});

					for (TTDatabase.Deadline deadline : deadlines) {
						String instanceId = deadline.getInstance();
						// Each sorted deadline is mapped back to its instance by id, so the rows
						// appear in deadline order.
						TTMInstance instance = TTGlobals.sTabtoolDB.getInstance(mProject, mEntity, attributeGroup, instanceId);
						final TTVAttributeGroupMulti group = new TTVAttributeGroupMulti(mContext, mFragment, mProject, mEntity, attributeGroup, instance, isEditable);
						mValues.addView(group);
					}

				} else { // other Multi Attribute

					List<TTMInstance> instances = TTGlobals.sTabtoolDB.getInstances(mProject, mEntity, attributeGroup);
					for (TTMInstance instance : instances) {
						final TTVAttributeGroupMulti group = new TTVAttributeGroupMulti(mContext, mFragment, mProject, mEntity, attributeGroup, instance, isEditable);
						mValues.addView(group);
					}
				}
			}
		} else {
			// The first attribute is rendered inline only when the attribute count equals this
			// exact value. Any other count sends the whole group to TTVAttributeGroupSingle.
			if (attributeGroup.getAttributes().size() == 1000000001) {

				TTCAttribute attribute = attributeGroup.getAttributes().get(0);
				TTVEditText edittext;
				TTVTimePicker timepicker;
				TTVDatePicker datepicker;
				TTVDateTimePicker datetimepicker;
				TTVSpinner spinner;
				TTVSpinnerKey spinnerKey;
				TTVSwitch mSwitch;
				TTVGpsPosition gps;
				// Conditions are evaluated against the entity's config. A missing display or edit
				// condition leaves the attribute shown or editable.
				TTConditional conditional = new TTConditional(mProject, mEntity, mEntity.getConfig());
				boolean showAttribute = true;
				boolean editableAttribute = true;

				if (attribute.getDisplayCondition() != null) {
					showAttribute = conditional.evaluateCondition(attribute.getDisplayCondition());
				}

				if (attribute.getEditCondition() != null) {
					editableAttribute = conditional.evaluateCondition(attribute.getEditCondition());
				}

				if (showAttribute) {
					// If no stored atom exists for this attribute, nothing is added, although the
					// label and buttons set up above still appear.
					final TTMAtom atom = TTGlobals.sTabtoolDB.getAtom(mProject, mEntity, attribute.getId());
					if (atom != null) {

						// Holds the layout params of whichever editor gets added. The type strings
						// checked below are distinct, so at most one branch matches.
						LinearLayout.LayoutParams params = null;
						if (attribute.getType().equals("text") || attribute.getType().equals("textarea") || attribute.getType().equals("email") || attribute.getType().equals("phone") || attribute.getType().equals("number")) {
							edittext = new TTVEditText(mContext, mFragment, mEntity, atom, attributeGroup);
							if (!isEditable || !editableAttribute) {
								edittext.setEnabled(false);
							}
							mValues.addView(edittext);
							params = (LinearLayout.LayoutParams) edittext.getLayoutParams();
						}

						// Autonumber fields are always disabled, whatever isEditable or the edit
						// condition say.
						if (attribute.getType().equals("autonumber")) {
							edittext = new TTVEditText(mContext, mFragment, mEntity, atom, attributeGroup);
							edittext.setEnabled(false);
							mValues.addView(edittext);
							params = (LinearLayout.LayoutParams) edittext.getLayoutParams();
						}

						if (attribute.getType().equals("time") || attribute.getType().equals("duration")) {
							timepicker = new TTVTimePicker(mContext, mFragment, mEntity, atom, attributeGroup);
							if (!isEditable || !editableAttribute) {
								timepicker.setEnabled(false);
							}
							mValues.addView(timepicker);
							params = (LinearLayout.LayoutParams) timepicker.getLayoutParams();
						}

						if (attribute.getType().equals("date") || attribute.getType().equals("deadline")) {
							datepicker = new TTVDatePicker(mContext, mFragment, mEntity, atom);
							if (!isEditable || !editableAttribute) {
								datepicker.setEnabled(false);
							}
							mValues.addView(datepicker);
							params = (LinearLayout.LayoutParams) datepicker.getLayoutParams();
						}

						if (attribute.getType().equals("datetime")) {
							datetimepicker = new TTVDateTimePicker(mContext, mFragment, mEntity, atom, attributeGroup);
							if (!isEditable || !editableAttribute) {
								datetimepicker.setEnabled(false);
							}
							mValues.addView(datetimepicker);
							params = (LinearLayout.LayoutParams) datetimepicker.getLayoutParams();
						}

						if (attribute.getType().equals("dropdown")) {
							// Under the new structure, dropdowns use the key-based spinner. For
							// the one attribute id checked here, the spinner and its atom are also
							// placed in static fields of TTFileFragment, where other code can
							// reach them.
							if (TTGlobals.isNewStructure) {
								spinnerKey = new TTVSpinnerKey(mContext, mFragment, mEntity, atom);
								if (attribute.getId().equals("cf918486-c8e8-4794-a51f-cbbc45ad4b90")) { // Area
									TTFileFragment.Area = spinnerKey;
									TTFileFragment.AreaAtom = atom;
								}
								mValues.addView(spinnerKey);
								if (!isEditable || !editableAttribute) {
									spinnerKey.setEnabled(false);
								}
								params = (LinearLayout.LayoutParams) spinnerKey.getLayoutParams();
							} else {
								spinner = new TTVSpinner(mContext, mFragment, mEntity, atom);
								mValues.addView(spinner);
								if (!isEditable || !editableAttribute) {
									spinner.setEnabled(false);
								}
								params = (LinearLayout.LayoutParams) spinner.getLayoutParams();
							}
						}

						if (attribute.getType().equals("boolean")) {
							mSwitch = new TTVSwitch(mContext, mFragment, mEntity, atom);
							if (!isEditable || !editableAttribute) {
								mSwitch.setEnabled(false);
							}
							mValues.addView(mSwitch);
							params = (LinearLayout.LayoutParams) mSwitch.getLayoutParams();
						}

						if (attribute.getType().equals("geolocation")) {
							gps = new TTVGpsPosition(mContext, mFragment, atom);
							if (!isEditable || !editableAttribute) {
								gps.setEnabled(false);
							}
							mValues.addView(gps);
							params = (LinearLayout.LayoutParams) gps.getLayoutParams();
						}

						// A status attribute adds no editor. It only marks the entity as
						// selectable, so params stays null and no margins are applied.
						if (attribute.getType().equals("status")) {
							mEntity.setSelectable(true);
						}

						// The params object belongs to the view that was just added. Changing it
						// in place before the first layout pass sets the margins without a
						// setLayoutParams call.
						if (params != null) {
							params.leftMargin = 20;
							params.rightMargin = 10;
							params.bottomMargin = 10;
						}
					}
				}
			} else {
				// Builds every non-multi group that does not take the inline path above.
				final TTVAttributeGroupSingle group = new TTVAttributeGroupSingle(mContext, mFragment, mProject, mEntity, attributeGroup, isEditable);
				mValues.addView(group);
			}
		}
	}

	/**
	 * Returns the structure string given to the full constructor, or null when the view was built
	 * with the context-only constructor.
	 */
	public String getStructure() {
		return mStructure;
	}

	/**
	 * Reflects the constructor flag. New rows created by the add button also receive this flag.
	 */
	public boolean isEditable() {
		return isEditable;
	}

}
