/*
 * Common state of every asset: id, name, description, creation and change times, a type
 * identifier, and links to user, package, project and optionally a data entity. The first two
 * constructors generate a new id with TTGlobals.getUUID, and the last two take the given id. Only
 * the last constructor sets a name, and every constructor sets both timestamps to now.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMBaseAsset {
    private String mId;
    private String mName;
    private String mDescription;
    private long mCreatedAt;
    private long mChangedAt;
    /**
     * Holds the asset type string; subclasses such as TTMAudio set it in their constructors, and
     * it stays null otherwise.
     */
    private String mIdentifier;
    private TTMUser mUser;
    private TTMPackage mPackage;
    private TTMProject mProject;
    private TTMDataEntity mEntity;

    public TTMBaseAsset(TTMUser cUser, TTMPackage cPackage, TTMProject cProject) {
        mId = TTGlobals.getUUID();
        // Both times come from a single TTGlobals.getTimestamp call, so a new asset starts with
        // its change time equal to its creation time.
        mCreatedAt = TTGlobals.getTimestamp();
        mChangedAt = mCreatedAt;
        mUser = cUser;
        mPackage = cPackage;
        mProject = cProject;
        // Without an entity argument the asset is tied only to the project, and mEntity stays
        // null.
        mEntity = null;
    }

    public TTMBaseAsset(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity) {
        mId = TTGlobals.getUUID();
        mCreatedAt = TTGlobals.getTimestamp();
        mChangedAt = mCreatedAt;
        mUser = cUser;
        mPackage = cPackage;
        mProject = cProject;
        mEntity = cEntity;
    }

    public TTMBaseAsset(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity, String sId) {
        // Even with a supplied id, both timestamps are set to now; an asset rebuilt from stored
        // data needs setCreatedAt and setChangedAt to get its real times back.
        mId = sId;
        mCreatedAt = TTGlobals.getTimestamp();
        mChangedAt = mCreatedAt;
        mUser = cUser;
        mPackage = cPackage;
        mProject = cProject;
        mEntity = cEntity;
    }

    public TTMBaseAsset(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity, String sId, String sName) {
        mId = sId;
        mName = sName;
        mCreatedAt = TTGlobals.getTimestamp();
        mChangedAt = mCreatedAt;
        mUser = cUser;
        mPackage = cPackage;
        mProject = cProject;
        mEntity = cEntity;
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

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        mCreatedAt = createdAt;
    }

    public long getChangedAt() {
        return mChangedAt;
    }

    public void setChangedAt(long changedAt) {
        mChangedAt = changedAt;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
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

    public void setPackage(TTMPackage ttmPackage) {
        mPackage = ttmPackage;
    }

    public TTMProject getProject() {
        return mProject;
    }

    public void setProject(TTMProject project) {
        mProject = project;
    }

    public TTMDataEntity getEntity() {
        return mEntity;
    }

    public void setEntity(TTMDataEntity entity) {
        mEntity = entity;
    }
}
