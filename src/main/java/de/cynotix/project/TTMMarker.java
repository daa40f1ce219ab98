/*
 * Represents a pin asset on an entity, with a template, a structure string and an integer x/y
 * position. Each constructor tags it with the identifier "asset.pin", and storage goes through the
 * asset table helper.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMMarker extends TTMBaseAsset {

  /**
   * This is an instance field rather than static, so each marker holds its own copy of the same
   * constant text.
   */
  public final String TYPE = "asset.pin";

  private String mTemplate;
  private String mStructure;
  private int mPositionX;
  private int mPositionY;

  public TTMMarker(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity) {
    super(inUser, inPackage, inProject, inEntity);
    setIdentifier(TYPE);
  }

  public TTMMarker(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity, String inId) {
    super(inUser, inPackage, inProject, inEntity, inId);
    setIdentifier(TYPE);
  }

  /**
   * The structure is handed to the base constructor, while getStructure reads this class's own
   * field.
   */
  public TTMMarker(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity, String inId, String inStructure) {
    super(inUser, inPackage, inProject, inEntity, inId, inStructure);
    setIdentifier(TYPE);
  }

  public String getTemplate() {
    return mTemplate;
  }

  public void setTemplate(String inTemplate) {
    mTemplate = inTemplate;
  }

  public int getPositionX() {
    return mPositionX;
  }

  public void setPositionX(int inPositionX) {
    mPositionX = inPositionX;
  }

  public int getPositionY() {
    return mPositionY;
  }

  public void setPositionY(int inPositionY) {
    mPositionY = inPositionY;
  }

  public String getStructure() {
    return mStructure;
  }

  public void setStructure(String inStructure) {
    mStructure = inStructure;
  }

  public void insert() {
    TTGlobals.sTabtoolDB.mDBAssets.insertMarker(this);
  }

  /**
   * update stamps changedAt before writing, while insert keeps the timestamps it was given.
   */
  public void update() {
    setChangedAt(TTGlobals.getTimestamp());
    TTGlobals.sTabtoolDB.mDBAssets.updateMarker(this);
  }

  public void delete() {
    TTGlobals.sTabtoolDB.mDBAssets.deleteMarker(this);
  }
}
