/*
 * Shows one stored instance of a repeatable attribute group as a table of label and editor rows,
 * and lets the user delete that instance. The constructor stores its arguments in fields, inflates
 * the layout and wires the delete button to a confirmation dialog. It then builds one row per
 * attribute, after checking display and edit conditions through TTConditional and loading the
 * attribute's atom from the global database. The attribute type string picks the editor widget.
 * Anonymous listeners read the same fields later, so they must stay set for the view's lifetime;
 * addTextBlock serves the text block button of textarea rows.
 */
package de.cynotix.view;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import de.cynotix.R;
import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.config.TTCTextblock;
import de.cynotix.fragment.TTFileFragment;
import de.cynotix.project.TTMAtom;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMInstance;
import de.cynotix.project.TTMProject;
import de.cynotix.utils.TTConditional;

import java.util.List;

/**
 * The view does not re-read the model after construction; rows are built once in the constructor
 * and are not rebuilt when conditions or values change later.
 */
public class TTVAttributeGroupMulti extends LinearLayout {

	private TTCAttributeGroup mAttributeGroup;
	private Fragment mFragment;
    private TTMDataEntity mEntity;
    /**
     * Points to this view so the nested dialog listener can hide it, because inside an anonymous
     * class "this" refers to the listener.
     */
    private TTVAttributeGroupMulti mView;
    /**
     * When false, the delete button is hidden and every editor is disabled, whatever the
     * attribute's edit condition says.
     */
    private boolean isEditable;
    private TTMProject mProject;
	private Context mContext;
    /**
     * The group instance whose atoms fill the rows; the delete action removes exactly this
     * instance.
     */
    private TTMInstance mInstance;

	/**********************************************************************
	 * Construction
	 *********************************************************************/
	public TTVAttributeGroupMulti(Context context) {
		// Only mView is assigned here; the model fields stay null and no rows or buttons are
		// built.
		super(context);
        mView = this;
	}

	/**********************************************************************
	 * Construction
	 *********************************************************************/
	public TTVAttributeGroupMulti(final Context context, final Fragment fragment,
                             TTMProject project, TTMDataEntity entity, TTCAttributeGroup attributeGroup, TTMInstance instance, boolean editable) {
		super(context);

        mView = this;

        mContext = context;
        mProject = project;
		mFragment = fragment;
        mEntity = entity;
		mAttributeGroup = attributeGroup;
        mInstance = instance;
        isEditable = editable;

        // Inflate the layout for this view
		LayoutInflater.from(context).inflate(R.layout.view_attribute_group_multi, this);
        // The rows below go into this table, and the delete button comes from the same inflated
        // layout, so both ids must exist in it.
        TableLayout table = (TableLayout) findViewById(R.id.multi_group);
        ImageButton button = (ImageButton) findViewById(R.id.delete);

        // INVISIBLE rather than GONE keeps the button's space, so the layout looks the same
        // whether or not the view is editable.
        if (isEditable == false)
            button.setVisibility(View.INVISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog uses the fragment's activity, so the fragment must still be attached
                // when the button is tapped. setCancelable(false) means the dialog closes only
                // through Yes or No.
                final AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
                builder.setMessage(mFragment.getActivity().getResources().getString(R.string.msg_delete_attribute_group))
                        .setCancelable(false)
                        .setPositiveButton(mFragment.getActivity().getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Delete the attribute group
                                mInstance.delete();

                                // Hide the view
                                mView.setVisibility(View.GONE);

                                // Check if the pattern needs to be updated
                                String pattern = mEntity.getConfig().getPattern();

                                // The check is a plain substring test: the flag is set when any
                                // attribute id of this group occurs anywhere in the entity's
                                // pattern. The loop keeps going after a hit.
                                boolean hit = false;

                                for (TTCAttribute attribute : mAttributeGroup.getAttributes()) {
                                    if (pattern.contains(attribute.getId()))
                                        hit = true;
                                }

                                // Only file entities are refreshed, and only when the pattern
                                // mentions one of the deleted group's attributes; other entity
                                // types are left as they are.
                                if (hit && mEntity instanceof TTMFile) {
                                    TTMFile file = (TTMFile) mEntity;
                                    file.update();
                                }
                            }
                        })
                        .setNegativeButton(mFragment.getActivity().getResources().getString(R.string.msg_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // No closes the dialog and leaves both the model and the view
                                // unchanged.
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        // Loop through the attributes
        for (TTCAttribute attribute : mAttributeGroup.getAttributes()) {

            // Both flags start true, so an attribute without a condition is always shown and, if
            // the view is editable, editable.
            boolean displayCondition = true;
            boolean editCondition = true;

            // A fresh evaluator is built for each attribute from the project, the entity and the
            // entity's config.
            TTConditional conditional = new TTConditional(mProject, mEntity, entity.getConfig());

            if (attribute.getDisplayCondition() != null)
                displayCondition = conditional.evaluateCondition(attribute.getDisplayCondition());

            if (attribute.getEditCondition() != null)
                editCondition = conditional.evaluateCondition(attribute.getEditCondition());

            // Hidden attributes get no row, and their atom is never loaded.
            if (!displayCondition)
                continue;


            // The atom holds this attribute's stored value within this particular group instance,
            // and each editor below is bound to it.
            TTMAtom atom = TTGlobals.sTabtoolDB.getAtom(mProject, mEntity, mInstance, attribute);
            LinearLayout layout = new LinearLayout(mContext);

            LayoutParams lp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            layout.setLayoutParams(lp);

            TextView label = new TextView(mContext);
            label.setText(attribute.getName());
            label.setTextAppearance(context, android.R.style.TextAppearance_Small);
            label.setTextColor(mContext.getResources().getColor(R.color.tt_gray));
            label.setMinLines(2);
            label.setMaxLines(10);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setEllipsize(TextUtils.TruncateAt.END);
            int width;

            // The width is half the screen on a tablet that is not in portrait, otherwise the full
            // screen width. For example, a 1600 px wide landscape tablet gives 800, so the label
            // is 160 to 400 px wide; a 1080 px phone gives 216 to 540 px.
            if (TTGlobals.isTablet && (mFragment.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT))
                width = TTGlobals.sDisplayMetrics.widthPixels / 2;
            else
                width = TTGlobals.sDisplayMetrics.widthPixels;

            label.setMinWidth(width / 5);
            label.setMaxWidth(width / 2);

            label.setText(attribute.getName());
            label.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(label);
            // At first p refers to the label's params. Each matching type branch below points p at
            // its editor's params instead. If no branch matches (for example "status" or an
            // unknown type), the margin block after the branches overwrites the label's margins
            // here.
            LayoutParams p = (LayoutParams) label.getLayoutParams();
            p.leftMargin = 20;
            p.rightMargin = 10;
            p.topMargin = 0;
            p.bottomMargin = 15;

            // The four single-line text types share one editor with the computed width and weight
            // 1, so it takes up the space left beside the label.
            if (attribute.getType().equals("text") || attribute.getType().equals("email") || attribute.getType().equals("phone") || attribute.getType().equals("number")) {
                final TTVEditText edit = new TTVEditText(mContext, mFragment, mEntity, atom, mAttributeGroup);
                edit.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (!isEditable ||  !editCondition)
                    edit.setEnabled(false);
                layout.addView(edit);
                p = (LayoutParams) edit.getLayoutParams();
            }

            if (attribute.getType().equals("textarea")) {

                // A vertical row puts the label above a horizontal strip that holds the editor and
                // its text block button.
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout textarealayout = new LinearLayout(mContext);

                LayoutParams layoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                textarealayout.setLayoutParams(layoutParams);

                final TTVEditText edit = new TTVEditText(mContext, mFragment, mEntity, atom, mAttributeGroup);
                LayoutParams p2 = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // Weight 1 lets the editor fill the strip except for the room the button needs.
                p2.weight = 1;
                edit.setLayoutParams(p2);

                // Add a button to add text blocks
                ImageButton textblock = new ImageButton(mContext);
                textblock.setImageResource(R.drawable.ic_description_black_36dp);
                textblock.setBackgroundColor(Color.TRANSPARENT);
                textblock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The editor is passed in so the chosen block is appended to this row's
                        // text and not to some other field.
                        addTextBlock(v, edit);
                    }
                });

                // The text block button is disabled together with the editor.
                if (!isEditable ||  !editCondition) {
                    edit.setEnabled(false);
                    textblock.setEnabled(false);
                }

                textarealayout.addView(edit);
                textarealayout.addView(textblock);
                layout.addView(textarealayout);
                p = (LayoutParams) edit.getLayoutParams();
            }

            if (attribute.getType().equals("autonumber")) {
                final TTVEditText edit = new TTVEditText(mContext, mFragment, mEntity, atom, mAttributeGroup);
                // Autonumber values are always shown read-only, even when the view is editable.
                edit.setEnabled(false);
                edit.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                layout.addView(edit);
                p = (LayoutParams) edit.getLayoutParams();
            }


            if (attribute.getType().equals("time") || attribute.getType().equals("duration")) {
                TTVTimePicker picker = new TTVTimePicker(mContext, mFragment, mEntity, atom, mAttributeGroup);
                picker.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (!isEditable ||  !editCondition)
                    picker.setEnabled(false);
                layout.addView(picker);
                p = (LayoutParams) picker.getLayoutParams();
            }

            if (attribute.getType().equals("date") || attribute.getType().equals("deadline")) {
                TTVDatePicker picker = new TTVDatePicker(mContext, mFragment, mEntity, atom);
                picker.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (!isEditable ||  !editCondition)
                    picker.setEnabled(false);
                layout.addView(picker);
                p = (LayoutParams) picker.getLayoutParams();
            }

            if (attribute.getType().equals("datetime")) {
                TTVDateTimePicker picker = new TTVDateTimePicker(mContext, mFragment, mEntity, atom, mAttributeGroup);
                picker.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (!isEditable ||  !editCondition)
                    picker.setEnabled(false);
                layout.addView(picker);
                p = (LayoutParams) picker.getLayoutParams();
            }

            if (attribute.getType().equals("dropdown")) {
                // The global structure flag picks the keyed spinner or the plain spinner; both are
                // bound to the same atom.
                if (TTGlobals.isNewStructure) {
                    TTVSpinnerKey spinner = new TTVSpinnerKey(mContext, mFragment, mEntity, atom);

                    // For this one fixed attribute id, the spinner and its atom are published in
                    // static fields of TTFileFragment. If several such rows are built, the last
                    // one built is the one left there.
                    if(attribute.getId().equals("cf918486-c8e8-4794-a51f-cbbc45ad4b90")) {
                        TTFileFragment.Area = spinner;
                        TTFileFragment.AreaAtom = atom;
                    }
                    spinner.setLayoutParams(new LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    if (!isEditable ||  !editCondition)
                        spinner.setEnabled(false);
                    layout.addView(spinner);
                    p = (LayoutParams) spinner.getLayoutParams();
                } else {
                    TTVSpinner spinner = new TTVSpinner(mContext, mFragment, mEntity, atom);
                    spinner.setLayoutParams(new LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    if (!isEditable ||  !editCondition)
                        spinner.setEnabled(false);
                    layout.addView(spinner);
                    p = (LayoutParams) spinner.getLayoutParams();
                }
            }

            if (attribute.getType().equals("boolean")) {
                TTVSwitch ttvs = new TTVSwitch(mContext, mFragment, mEntity, atom);
                ttvs.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                ttvs.setGravity(Gravity.RIGHT);
                if (!isEditable || !editCondition)
                    ttvs.setEnabled(false);
                // Boolean rows narrow the label to 65% of the width, for example 702 px out of
                // 1080, to leave room for the switch, which is aligned to the right.
                label.setMaxWidth((int) (width * 0.65));
                layout.addView(ttvs);
                p = (LayoutParams) ttvs.getLayoutParams();
            }

            if (attribute.getType().equals("geolocation")) {

                TTVGpsPosition position = new TTVGpsPosition(mContext, mFragment, atom);
                position.setLayoutParams(new LayoutParams(
                        width,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                if (!isEditable ||  !editCondition)
                    position.setEnabled(false);
                layout.addView(position);
                p = (LayoutParams) position.getLayoutParams();
            }

            // A status attribute adds no editor; it only marks the entity as selectable, so the
            // row holds just the label.
            if (attribute.getType().equals("status")) {
                mEntity.setSelectable(true);
            }

            // These margins go to whichever view p last referred to: the editor if a branch
            // matched, otherwise the label.
            p.topMargin = 0;
            p.leftMargin = 10;
            p.rightMargin = 10;
            p.bottomMargin = 15;

            if (attribute.getType().equals("dropdown"))
                p.topMargin =  p.topMargin;

            // Rows are added in the order the group lists its attributes, skipping the hidden
            // ones.
            table.addView(layout);
        }
	}

    /**
     * Shows a popup of the text blocks configured for the project's package and appends the chosen
     * block's content to the given editor.
     */
    private void addTextBlock(View v, final EditText editText ) {

        // The list is loaded again each time the button is tapped, and the click listener below
        // also uses it to map a menu title back to its content.
        final List<TTCTextblock> textblocks = TTGlobals.sTabtoolDB.mDBConfig.getTextblocks(mProject.getPackage());

        PopupMenu popup = new PopupMenu(mContext, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                for (TTCTextblock key : textblocks) {

                    // Blocks are matched by title. If two blocks share a title, both appear in the
                    // menu, but either choice inserts the first of them in list order.
                    if (key.getTitle().equals(item.getTitle())) {

                        // A blank line separates the new block from any existing text. Empty ""
                        // plus block "x" gives "x", while "abc" gives "abc\n\nx". Appending always
                        // adds at the end, not at the cursor.
                        if (editText.getText().length() == 0)
                            editText.append(key.getContent());
                        else
                            editText.append("\n\n" + key.getContent());

                        break;
                    }
                }

                // The click counts as handled even when no title matched.
                return true;
            }
        });

        // Menu items follow the list order from the configuration.
        for (TTCTextblock field : textblocks) {
            popup.getMenu().add(field.getTitle());
        }

        popup.show();
    }

    /**********************************************************************
     * Get methods
     *********************************************************************/
    public String getName() {
        // Returns the group's configured name, which is the same for every instance of the group.
        return mAttributeGroup.getName();
    }
}
