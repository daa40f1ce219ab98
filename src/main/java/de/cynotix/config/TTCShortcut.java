/*
 * Mutable holder for a shortcut entry inside a section: identity, target, type and action; display
 * attributes such as name, svg, background, border and selection; a position; a side; and two JSON
 * conditions. Only id and section are set at construction, and every other field stays null, or 0
 * for the position, until its setter is called. Nothing here reads or evaluates the conditions,
 * which are kept as given.
 */
package de.cynotix.config;

import org.json.JSONObject;

public class TTCShortcut {
	private String mId;
	private String mSection;
	private String mTarget;
	private String mType;
	private String mAction;

	private String mName;
	private String mSvg;
	private String mBackground;
	private String mBorder;
	private String mSelection;
	private int mPosition;

	/**
	 * The setters store the JSONObject reference itself, so later changes made to that object are
	 * visible through the getters.
	 */
	private JSONObject mDisplayCondition;
	private JSONObject mEditCondition;
	private String mSide;

	/**
	 * Unlike the relation type classes, this one does not implement Parcelable, so it cannot
	 * travel in a Parcel as is.
	 */
	public TTCShortcut(String id, String section) {
		super();
		this.mId = id;
		this.mSection = section;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getSection() {
		return mSection;
	}

	public void setSection(String section) {
		this.mSection = section;
	}

	public String getTarget() {
		return mTarget;
	}

	public void setTarget(String target) {
		this.mTarget = target;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		this.mAction = action;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getSvg() {
		return mSvg;
	}

	public void setSvg(String svg) {
		this.mSvg = svg;
	}

	public String getBackground() {
		return mBackground;
	}

	public void setBackground(String background) {
		this.mBackground = background;
	}

	public String getBorder() {
		return mBorder;
	}

	public void setBorder(String border) {
		this.mBorder = border;
	}

	public String getSelection() {
		return mSelection;
	}

	public void setSelection(String selection) {
		this.mSelection = selection;
	}

	/**
	 * Defaults to 0 when setPosition was never called, since the constructor does not take a
	 * position.
	 */
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public JSONObject getDisplayCondition() {
		return mDisplayCondition;
	}

	public void setDisplayCondition(JSONObject displayCondition) {
		this.mDisplayCondition = displayCondition;
	}

	public JSONObject getEditCondition() {
		return mEditCondition;
	}

	public void setEditCondition(JSONObject editCondition) {
		this.mEditCondition = editCondition;
	}

	public String getSide() {
		return mSide;
	}

	public void setSide(String side) {
		this.mSide = side;
	}
}
