/*
 * A relation links a super entity to a sub entity under a relation type within one user's package.
 * The constructor derives the id from the type, super and sub ids, and sets both timestamps to the
 * same moment. save only ever inserts. The setters for super and sub accept a TTMFile, while the
 * getters return the broader TTMDataEntity.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCRelationType;

public class TTMRelation {
    private String mId;
    private TTMPackage mPackage;
    private TTMUser mUser;
    private TTCRelationType mConfig;
    private TTMDataEntity mSuper;
    private TTMDataEntity mSub;
    private long mCreatedAt;
    private long mChangedAt;

    public TTMRelation(TTMUser user, TTMPackage pack, TTCRelationType relType, TTMDataEntity sup, TTMDataEntity sub) {
        // Relations-ID aus den Identifikationen der Entitäten zusammensetzen
        this.mId = relType.getId() + "/" + sup.getId() + "/" + sub.getId();

        // Benutzer festlegen
        this.mUser = user;

        // Paket festlegen
        this.mPackage = pack;

        // Beziehungsart festlegen
        this.mConfig = relType;

        // Oberentität festlegen
        this.mSuper = sup;

        // Unterentität festlegen
        this.mSub = sub;

        // Erstellungsstempel festlegen
        this.mCreatedAt = TTGlobals.getTimestamp();

        // Änderungsstempel festlegen
        this.mChangedAt = this.mCreatedAt;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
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

    public TTCRelationType getConfig() {
        return mConfig;
    }

    public void setConfig(TTCRelationType config) {
        this.mConfig = config;
    }

    public TTMDataEntity getSub() {
        return mSub;
    }

    public void setSub(TTMFile sub) {
        this.mSub = sub;
    }

    public TTMDataEntity getSuper() {
        return mSuper;
    }

    public void setSuper(TTMFile sup) {
        this.mSuper = sup;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long timestamp) {
        this.mCreatedAt = timestamp;
    }

    public long getChangedAt() {
        return mChangedAt;
    }

    public void setChangedAt(long timestamp) {
        this.mChangedAt = timestamp;
    }

    //
    // Speichert die Relationsdaten in der Datenbank
    //
    public void save() {
        // Relation in der Datenbank speichern
        TTGlobals.sTabtoolDB.insertRelation(this);
    }
}
