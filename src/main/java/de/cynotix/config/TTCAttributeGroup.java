/*
 * Describes one attribute group of a user's package: id, name, a description with its type, the
 * multi, picture and note flags, a type and metadata text. Reading the attributes does not return
 * what setAttributes stored. Instead, getAttributes asks the global config database, keyed by this
 * group, on every call and overwrites the stored list. isVisible builds on that lookup.
 */
package de.cynotix.config;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.List;

public class TTCAttributeGroup {
    private String mId;
    private String mName;
    private String mDescription;
    private String mDescriptionType;
    private boolean mMulti;
    private boolean mPicture;
    private boolean mNote;
    private String mType;
    private String mMetadata;
    private TTMUser mUser;
    private TTMPackage mPackage;
    /**
     * Only a cache of the latest lookup; a list stored by setAttributes is replaced on the next
     * getAttributes call.
     */
    private List<TTCAttribute> mAttributes;

    public TTCAttributeGroup(TTMUser user, TTMPackage pack, String id, String name) {
        mId = id;
        mName = name;
        setUser(user);
        setPackage(pack);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescriptionType() {
        return mDescriptionType;
    }

    public void setDescriptionType(String type) {
        mDescriptionType = type;
    }

    public boolean isMulti() {
        return mMulti;
    }

    public void setMulti(boolean value) {
        mMulti = value;
    }

    public boolean isPicture() {
        return mPicture;
    }

    public void setPicture(boolean value) {
        mPicture = value;
    }

    public boolean isNote() {
        return mNote;
    }

    public void setNote(boolean value) {
        mNote = value;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getMetadata() {
        return mMetadata;
    }

    public void setMetadata(String value) {
        mMetadata = value;
    }

    public TTMUser getUser() {
        return mUser;
    }

    public void setUser(TTMUser user) {
        mUser = user;
    }

    public TTMPackage getPackage() {
        return mPackage;
    }

    public void setPackage(TTMPackage pack) {
        mPackage = pack;
    }

    public List<TTCAttribute> getAttributes() {
        mAttributes = TTGlobals.sTabtoolDB.mDBConfig.getAttributes(this);
        return mAttributes;
    }


    public void setAttributes(List<TTCAttribute> attributes) {
        mAttributes = attributes;
    }

    // A group whose only attribute is a status attribute is not shown
    public boolean isVisible() {
        boolean result;
        boolean status = false;
        for (TTCAttribute attr : getAttributes()) {
            // Each attribute's type must be non-null, since equals is called on it; the loop stops
            // at the first status attribute.
            if (attr.getType().equals("status")) {
                status = true;
                break;
            }
        }
        // False only when a status attribute exists and there is exactly one attribute: [status]
        // is hidden, while [status, text] and an empty list are shown. This second getAttributes
        // call runs a fresh lookup.
        result = !status || getAttributes().size() != 1;
        return(result);
    }


}
