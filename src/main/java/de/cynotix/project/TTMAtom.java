/*
 * Holds one string value plus an instance string, linked to a project, a data entity and a
 * TTCAttribute configuration, and persisted through the global database.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;

public class TTMAtom extends TTMBaseEntity {
    private String mValue;
    private String mInstance;
    private TTMProject mProject;
    private TTMDataEntity mEntity;
    private TTCAttribute mConfig;

    public TTMAtom() {
        super();
    }

    /**
     * Only project and entity are set here; value, instance and config stay null until their
     * setters run.
     */
    public TTMAtom(TTMProject cProject, TTMDataEntity cDataEntity) {
        super();
        mProject = cProject;
        mEntity = cDataEntity;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getInstance() {
        return mInstance;
    }

    public void setInstance(String instance) {
        mInstance = instance;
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

    public TTCAttribute getConfig() {
        return mConfig;
    }

    public void setConfig(TTCAttribute config) {
        mConfig = config;
    }

    /**
     * save, insert and delete all hand this object to TTGlobals.sTabtoolDB, which must already be
     * initialized when any of them is called.
     */
    public void save() {
        TTGlobals.sTabtoolDB.saveAtom(this);
    }

    public void insert() {
        TTGlobals.sTabtoolDB.insertAtom(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.deleteAtom(this);
    }
}
