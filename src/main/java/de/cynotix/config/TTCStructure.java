/*
 * Describes one structure entry in a section by id, name and position, with optional description,
 * text, uri, style and JSON conditions. It also carries the user and package it belongs to. Its
 * relation groups and shortcuts are fetched from the global config database on each call, passing
 * this structure together with its user and package. setUser and setPackage therefore need to run
 * before getRelationGroups or getShortcuts for those lookups to receive them.
 */
package de.cynotix.config;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.List;

import org.json.JSONObject;

public class TTCStructure {
	/**
	 * Both start null because the constructor does not set them. Besides their getters, they are
	 * used only as arguments to the config database queries.
	 */
	private TTMUser mUser;
	private TTMPackage mPackage;

	private String mId;
	private String mSection;

	private String mName;
	private String mDescription;
	private String mText;
	private String mUri;
	private int mPosition;
	private JSONObject mDisplayCondition;
	private JSONObject mEditCondition;
	private String mStyle;
	List<TTCRelationGroup> mRelationGroups;

	/**
	 * Takes only the identifying and ordering values; description, text, uri, style and the
	 * conditions stay null until set.
	 */
	public TTCStructure(String id, String section, String name, int position) {
		this.mId = id;
		this.mSection = section;
		this.mName = name;
		this.mPosition = position;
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

	public void setName(String name) {
		this.mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public String getText() {
		return mText;
	}

	public void setUri(String uri) {
		this.mUri = uri;
	}

	public String getUri() {
		return mUri;
	}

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

	public String getStyle() {
		return mStyle;
	}

	public void setStyle(String style) {
		this.mStyle = style;
	}

	/**
	 * Queries TTGlobals.sTabtoolDB.mDBConfig on every call instead of returning mRelationGroups,
	 * so repeated calls repeat the lookup with whatever user and package are set at that moment.
	 */
	public List<TTCRelationGroup> getRelationGroups() {
		return TTGlobals.sTabtoolDB.mDBConfig.getRelationGroups(this.mUser,
			this.mPackage, this);
	}

	/**
	 * Follows the same lookup pattern as getRelationGroups, keyed by user, package and this
	 * structure.
	 */
	public List<TTCShortcut> getShortcuts() {
		return TTGlobals.sTabtoolDB.mDBConfig.getShortcuts(this.mUser,
			this.mPackage, this);
	}

	public TTMUser getUser() {
		return mUser;
	}

	public void setUser(TTMUser user) {
		this.mUser = user;
	}

	public TTMPackage getPackage() {
		return mPackage;
	}

	public void setPackage(TTMPackage pack) {
		this.mPackage = pack;
	}
}
