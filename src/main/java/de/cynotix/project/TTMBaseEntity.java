package de.cynotix.project;

import de.cynotix.TTGlobals;

/**
 * Common fields of files, projects and atoms. The constructor stamps a new UUID and both
 * timestamps with the current time, so stored values have to be set afterwards with the setters.
 */
public class TTMBaseEntity {
    private String mId;
    private String mName;
    private long mCreatedAt;
    private long mChangedAt;

    public TTMBaseEntity() {
        mId = TTGlobals.getUUID();
        mCreatedAt = TTGlobals.getTimestamp();
        // The changed time equals the created time until setChangedAt is called.
        mChangedAt = mCreatedAt;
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
}
