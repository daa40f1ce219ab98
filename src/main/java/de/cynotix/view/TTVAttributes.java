/*
 * Builds the attribute section for either a project or a file. Each constructor inflates the
 * view_attributes layout and adds one TTVAttributeGroup per visible attribute group of the
 * matching config, in config order. It passes the mode string through and passes true as the final
 * flag. Groups that are not visible get no view.
 */
package de.cynotix.view;

import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.cynotix.R;
import de.cynotix.config.TTCAttributeGroup;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;

import java.util.List;

public class TTVAttributes extends LinearLayout {

	private Context mContext;

	public TTVAttributes(Context context) {
		super(context);
	}

	/**
	 * Project variant: the project is passed both as the project and as the data entity of each
	 * group view.
	 */
	public TTVAttributes(Context context, Fragment fragment,
			TTMProject project, String mode) {
		super(context);

		this.mContext = context;

		LayoutInflater.from(context).inflate(R.layout.view_attributes, this);

		LinearLayout layout = (LinearLayout) findViewById(R.id.attributes);

		List<TTCAttributeGroup> attributesGroups = project.getConfig()
				.getAttributeGroups();
		for (TTCAttributeGroup group : attributesGroups) {
			if (group.isVisible()) {

				group.getAttributes();
				
				TTVAttributeGroup atttributeGroup = new TTVAttributeGroup(
						mContext, fragment, project, project, group, mode, true);
				
				layout.addView(atttributeGroup);
			}

		}

	}

	/**
	 * File variant: the file is passed as the entity, and its owning project as the project.
	 */
	public TTVAttributes(Context context, Fragment fragment, TTMFile file,
			String string) {
		super(context);

		this.mContext = context;

		LayoutInflater.from(context).inflate(R.layout.view_attributes, this);

		LinearLayout layout = (LinearLayout) findViewById(R.id.attributes);

		List<TTCAttributeGroup> attributesGroups = file.getConfig()
				.getAttributeGroups();

		for (TTCAttributeGroup group : attributesGroups) {
			if (group.isVisible()) {

				group.getAttributes();

				TTVAttributeGroup atttributeGroup = new TTVAttributeGroup(
						mContext, fragment, file.getProject(), file, group,
						string, true);
				
				layout.addView(atttributeGroup);
			}

		}
	}
}
