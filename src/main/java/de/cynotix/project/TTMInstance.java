/*
 * Ties an attribute group to an entity under its own id, together with the user, package and
 * project context. Atoms point to an instance through this id, and save and delete go through the
 * shared database helper.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttributeGroup;

public class TTMInstance {

  private String mId;

  private TTMUser mUser;
  private TTMPackage mPackage;
  private TTMProject mProject;
  private TTMDataEntity mEntity;
  private TTCAttributeGroup mAttributeGroup;

  /**
   * Gets a fresh UUID and takes the user and package from the project, so the project must already
   * have a package. TTMFile.copy later replaces this id.
   */
  public TTMInstance(TTMProject inProject, TTMDataEntity inEntity, TTCAttributeGroup inGroup) {
    mId = TTGlobals.getUUID();
    mEntity = inEntity;
    mUser = inProject.getPackage().getUser();
    mPackage = inProject.getPackage();
    mProject = inProject;
    mAttributeGroup = inGroup;
  }

  public String getId() {
    return mId;
  }

  public void setId(String inId) {
    mId = inId;
  }

  public TTMUser getUser() {
    return mUser;
  }

  public void setUser(TTMUser inUser) {
    mUser = inUser;
  }

  public TTMPackage getPackage() {
    return mPackage;
  }

  public void setPackage(TTMPackage inPackage) {
    mPackage = inPackage;
  }

  public TTMProject getProject() {
    return mProject;
  }

  public void setProject(TTMProject inProject) {
    mProject = inProject;
  }

  public TTMDataEntity getEntity() {
    return mEntity;
  }

  public void setEntity(TTMDataEntity inEntity) {
    mEntity = inEntity;
  }

  public TTCAttributeGroup getAttributeGroup() {
    return mAttributeGroup;
  }

  public void setAttributeGroup(TTCAttributeGroup inAttributeGroup) {
    mAttributeGroup = inAttributeGroup;
  }

  public void save() {
    TTGlobals.sTabtoolDB.saveInstance(this);
  }

  public void delete() {
    TTGlobals.sTabtoolDB.deleteInstance(this);
  }
}
