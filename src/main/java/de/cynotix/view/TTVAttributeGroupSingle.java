/*
 * Builds the form rows for one attribute group. For each attribute it evaluates the optional
 * display and edit conditions against the entity, reads the stored atom for that attribute, and
 * adds a row to the inflated table. Each row holds a gray name label and a type-specific input
 * control that receives the entity, the atom and usually the group. A control is disabled when the
 * whole view is not editable or the attribute's edit condition fails. Textarea rows also get a
 * button that opens a popup of configured text blocks, which addTextBlock appends to the field.
 * Column widths are derived from the screen width held in TTGlobals.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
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
import de.cynotix.project.TTMProject;
import de.cynotix.utils.TTConditional;

import java.util.List;

/**
 * LinearLayout that holds the rows of one TTCAttributeGroup; the group is kept so getName can
 * return its name.
 */
public class TTVAttributeGroupSingle extends LinearLayout 
{

    TableLayout table;
    TableLayout.LayoutParams tableParams;
    
    TTCAttributeGroup mAttributeGroup;
    
    private Context mContext;
    private TTMProject mProject;
    private boolean isEditable;

    /**
     * This constructor leaves mAttributeGroup, mContext and mProject null, so getName throws
     * NullPointerException on an instance made this way.
     */
    public TTVAttributeGroupSingle(Context context)
    {
        super(context);
    }
    
    /**
     * Builds every row at once. The fragment must be attached to an activity, because its
     * resources decide the tablet orientation check. The entity supplies both the condition config
     * and the atoms.
     */
    public TTVAttributeGroupSingle(Context context, Fragment fragment, TTMProject project, TTMDataEntity entity, TTCAttributeGroup group, boolean isEditable)
    {
        super(context);
        
        this.mContext = context;
        this.mProject = project;
        this.mAttributeGroup = group;
        
        LayoutInflater.from(context).inflate(R.layout.view_attribute_group_single, this);  
        
        TableLayout table = (TableLayout)findViewById(R.id.single_group);
       
        mAttributeGroup.getAttributes();
        for (TTCAttribute attribute: mAttributeGroup.getAttributes())
        {
        	 // A fresh evaluator is made for each attribute. A null display condition means shown
        	 // and a null edit condition means editable, so only attributes whose condition
        	 // evaluates false are hidden or locked.
        	 TTConditional mCondition = new TTConditional(mProject, entity, entity.getConfig()); 
        	 boolean displayAttribute = true;
        	 
        	 if(attribute.getDisplayCondition() != null) displayAttribute = mCondition.evaluateCondition(attribute.getDisplayCondition());
        	 boolean editAttribute = true;
        	 if(attribute.getEditCondition() != null) editAttribute = mCondition.evaluateCondition(attribute.getEditCondition());

        	 
        	 
        	// A hidden attribute adds nothing, not even a label row.
        	if (displayAttribute) {
        	
            // get atom for this attribute
            TTMAtom atom = TTGlobals.sTabtoolDB.getAtom(project, entity, attribute.getId());
            LinearLayout table_row = new LinearLayout(mContext);            
            table_row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView attribute_text = new TextView(mContext);
            LinearLayout.LayoutParams params;

            // The label takes 2 to 10 lines and cuts longer names with an ellipsis at the end.
            attribute_text.setMinLines(2);
            attribute_text.setMaxLines(10);
            attribute_text.setGravity(Gravity.CENTER_VERTICAL);
            attribute_text.setEllipsize(TextUtils.TruncateAt.END);
            
            int width;
            // A tablet in any orientation other than portrait uses half the screen as the
            // reference width; otherwise the full width is used. Example: a 1920-pixel tablet in
            // landscape gives 960, and a 1080-pixel phone gives 1080.
            if(TTGlobals.isTablet && fragment.getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            {
            	width = TTGlobals.sDisplayMetrics.widthPixels / 2;
            }
            else
            {
            	width = TTGlobals.sDisplayMetrics.widthPixels;
            }
            
            // The label takes between a fifth and a half of the reference width; for 1080 that is
            // 216 to 540 pixels.
            attribute_text.setMinWidth(width/5);
            attribute_text.setMaxWidth(width/2);
            attribute_text.setText(attribute.getName());
            attribute_text.setGravity(Gravity.CENTER_VERTICAL);
            attribute_text.setTextAppearance(context, android.R.style.TextAppearance_Small);
            attribute_text.setTextColor(this.mContext.getResources().getColor(R.color.tt_gray));
            
            // The label must be added before its params are read, because addView gives it
            // LinearLayout params that are then cast and adjusted.
            table_row.addView(attribute_text);
            params = (LinearLayout.LayoutParams) attribute_text.getLayoutParams();
            params.leftMargin = 20;
            params.rightMargin = 10;
            params.topMargin = 0;
            params.bottomMargin = 15;

            // The type checks below are separate ifs, but each compares against distinct strings,
            // so a row gets at most one control. An unknown type leaves the row with only its
            // label.
            if (attribute.getType().equals("text") || attribute.getType().equals("email") || attribute.getType().equals("phone") || attribute.getType().equals("number"))
            {
                // Controls get the reference width and weight 1, so they take up the row space
                // left after the label.
                TTVEditText value_text = new TTVEditText(mContext, fragment, entity, atom, mAttributeGroup);               
                value_text.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));                                              
                // The control is disabled when the whole view is read-only or when this
                // attribute's edit condition evaluated false.
                if (!isEditable ||  !editAttribute )
                {
                    value_text.setEnabled(false);
                }
                table_row.addView(value_text);
                params = (LinearLayout.LayoutParams) value_text.getLayoutParams();
            }
            
            if (attribute.getType().equals("textarea"))
            {
            	// A textarea row is switched to vertical, so the label sits above a full-width
            	// inner row that holds the text field and the text-block button.
            	table_row.setOrientation(VERTICAL);
            	LinearLayout layout = new LinearLayout(mContext);
            	layout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Declared final so the click listener below can pass this field to addTextBlock.
                final TTVEditText value_text = new TTVEditText(mContext, fragment, entity, atom, mAttributeGroup);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                textParams.weight = 1;
                value_text.setLayoutParams(textParams);
                
                ImageButton img = new ImageButton(mContext);
                img.setImageResource(R.drawable.ic_description_black_36dp);
                img.setBackgroundColor(Color.TRANSPARENT);
                img.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        addTextBlock(v, value_text);
                    }
                });
               
                
                // The button is disabled together with the field, so a read-only text area cannot
                // receive text blocks either.
                if (!isEditable ||  !editAttribute )
            	{
            		value_text.setEnabled(false);
            		img.setEnabled(false);
            	}
                layout.addView(value_text);
                layout.addView(img);
                table_row.addView(layout);
                
                
                params = (LinearLayout.LayoutParams)value_text.getLayoutParams();

               
            }

             
            if (attribute.getType().equals("autonumber"))
            {
                // Autonumber values are always shown read-only, whatever isEditable or the edit
                // condition says.
                TTVEditText value_text = new TTVEditText(mContext, fragment, entity, atom, mAttributeGroup);
                value_text.setEnabled(false);
               
                value_text.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                table_row.addView(value_text);
                 params = (LinearLayout.LayoutParams) value_text.getLayoutParams();
        
            }

            
            if (attribute.getType().equals("time") || attribute.getType().equals("duration"))
            {

                TTVTimePicker value_time = new TTVTimePicker(mContext, fragment, entity, atom, mAttributeGroup);
                
                value_time.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                if (!isEditable ||   !editAttribute)
                {
                    value_time.setEnabled(false);
                }
                table_row.addView(value_time);
                params = (LinearLayout.LayoutParams) value_time.getLayoutParams();

            }

            if (attribute.getType().equals("date") || attribute.getType().equals("deadline"))
            {
                // Unlike the other pickers, the date picker is not given the attribute group.
                TTVDatePicker value_date = new TTVDatePicker(mContext, fragment, entity, atom);
                value_date.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                if (!isEditable ||  !editAttribute)
                {
                    value_date.setEnabled(false);
                }
                table_row.addView(value_date);
                params = (LinearLayout.LayoutParams) value_date.getLayoutParams();

            }

            if (attribute.getType().equals("datetime"))
            {
                TTVDateTimePicker value_datetime = new TTVDateTimePicker(mContext, fragment, entity,
                        atom, mAttributeGroup);
                value_datetime.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                if (!isEditable ||  !editAttribute)
                {
                	value_datetime.setEnabled(false);
                }
                table_row.addView(value_datetime);
                params = (LinearLayout.LayoutParams) value_datetime.getLayoutParams(); 

            }

            if (attribute.getType().equals("dropdown"))
            {
            	// When the global isNewStructure flag is set, the key-based spinner is used;
            	// otherwise the plain spinner is used.
            	if (TTGlobals.isNewStructure){
            	
            		final TTVSpinnerKey value_dropdown = new TTVSpinnerKey(mContext, fragment, entity, atom);            		
            		
            		
            		// For this one fixed attribute id, the spinner and its atom are also stored in
            		// static fields of TTFileFragment, replacing whatever an earlier row put
            		// there.
            		if (attribute.getId().equals("cf918486-c8e8-4794-a51f-cbbc45ad4b90"))
            		{
            			TTFileFragment.Area = value_dropdown;
            			TTFileFragment.AreaAtom = atom;
            		}
            		
            		value_dropdown.setLayoutParams(new LinearLayout.LayoutParams(
                        width,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                     if (!isEditable ||  !editAttribute)
                    	{
                    		value_dropdown.setEnabled(false);
                    	}                     
                    table_row.addView(value_dropdown);
                    params = (LinearLayout.LayoutParams) value_dropdown.getLayoutParams(); 
            	}
            	else
            	{
            		TTVSpinner value_dropdown = new TTVSpinner(mContext, fragment, entity, atom);
            		value_dropdown.setLayoutParams(new LinearLayout.LayoutParams(
                        width,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                     if (!isEditable ||  !editAttribute)
                    	{
                    		value_dropdown.setEnabled(false);
                    	}
                     
                    table_row.addView(value_dropdown);
                    params = (LinearLayout.LayoutParams) value_dropdown.getLayoutParams(); 
            	}
            }

            if (attribute.getType().equals("boolean"))
            {
               TTVSwitch mSwitch = new TTVSwitch(mContext, fragment, entity, atom);

                mSwitch.setLayoutParams(new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f)); 
                mSwitch.setGravity(Gravity.RIGHT);
                if (!isEditable ||  !editAttribute)
                {
                	mSwitch.setEnabled(false);
                }   
                // A switch needs less room, so the label may grow to 65% of the reference width,
                // which is 702 pixels for 1080.
                attribute_text.setMaxWidth((int) (width*0.65));
                table_row.addView(mSwitch);               
                params = (LinearLayout.LayoutParams) mSwitch.getLayoutParams();

            }

            if (attribute.getType().equals("geolocation"))
            {
                TTVGpsPosition value_gps = new TTVGpsPosition(mContext, fragment, atom);
                value_gps.setLayoutParams(new LinearLayout.LayoutParams(width,
                        ViewGroup.LayoutParams.WRAP_CONTENT,1.0f));
                if (!isEditable ||  !editAttribute)
                {
                	value_gps.setEnabled(false);
                }
                table_row.addView(value_gps);
                params = (LinearLayout.LayoutParams) value_gps.getLayoutParams();
            }

            // A status attribute adds no control. It only marks the entity as selectable, and the
            // row keeps just its label.
            if (attribute.getType().equals("status"))
            {                                
                entity.setSelectable(true);                
            }

            // params is never null here, because the label's params were read above. It now points
            // at the control's params, or at the label's when no control was added; in that case
            // the label's left margin becomes 10 instead of 20.
            if (params != null)
            {
                params.topMargin = 0;
                params.leftMargin = 10;
                params.rightMargin = 10;
                params.bottomMargin = 15;
            }
            
            if (attribute.getType().equals("dropdown"))
            {
            	 params.topMargin = params.topMargin;
            }
            

            // The row is added even when it holds only the label.
            table.addView(table_row);
        	}

        }
    }

    /**
     * Shows the text blocks configured for the project's package in a popup anchored at the button
     * v. Picking one appends that block's content to text.
     */
    private void addTextBlock(View v, EditText text)
    {
        List<TTCTextblock> textblocks = TTGlobals.sTabtoolDB.mDBConfig.getTextblocks(mProject.getPackage());

        PopupMenu popup = new PopupMenu(mContext, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                for (TTCTextblock textblock : textblocks)
                {
                    // Items are matched by title, so when two titles are the same, the first text
                    // block in the list wins.
                    if (textblock.getTitle().equals(item.getTitle()))
                    {
                        // An empty field gets the content as it is; otherwise a blank line
                        // separates the content from the existing text.
                        if (text.getText().length() == 0)
                        {
                            text.append(textblock.getContent());
                        }
                        else
                        {
                            text.append("\n\n" + textblock.getContent());
                        }
                        break;
                    }

                }
                // Returns true for every item, which marks the click as handled even when no title
                // matched.
                return true;
            }
        });

        // Menu items are added in list order; an empty list shows an empty popup.
        for (TTCTextblock textblock : textblocks)
        {
            popup.getMenu().add(textblock.getTitle());
        }

        popup.show();
    }
    

	/**
	 * Returns the name of the group these rows were built from.
	 */
	public String getName()
    {
        return this.mAttributeGroup.getName();
    }
    

}
