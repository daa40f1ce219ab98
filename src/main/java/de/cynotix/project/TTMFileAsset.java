/*
 * Describes a file asset on an entity and adds four things to the base asset: a type that serves
 * as the file extension, a parent reference, a structure string and a transfer status. getFilename
 * joins the id and the type, so id "a1" with type "jpg" gives "a1.jpg".
 */
package de.cynotix.project;

public class TTMFileAsset extends TTMBaseAsset {

  /**
   * Values for mStatus. A new asset starts at ASSET_OK.
   */
  public static final int ASSET_OK = 0;
  public static final int ASSET_DOWN = 1;
  public static final int ASSET_UP = 2;

  private String mType;
  private String mParent;
  private String mStructure;
  private int mStatus = ASSET_OK;

  public TTMFileAsset(TTMUser inUser, TTMPackage inPackage, TTMProject inProject) {
    super(inUser, inPackage, inProject);
  }

  public TTMFileAsset(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity) {
    super(inUser, inPackage, inProject, inEntity);
  }

  public TTMFileAsset(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity, String inId) {
    super(inUser, inPackage, inProject, inEntity, inId);
  }

  public TTMFileAsset(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity, String inId, String inStructure) {
    super(inUser, inPackage, inProject, inEntity, inId, inStructure);
  }

  public String getType() {
    return mType;
  }

  public void setType(String inType) {
    mType = inType;
  }

  public String getParent() {
    return mParent;
  }

  public void setParent(String inParent) {
    mParent = inParent;
  }

  public int getStatus() {
    return mStatus;
  }

  public void setStatus(int inStatus) {
    mStatus = inStatus;
  }

  /**
   * If no type has been set, string concatenation makes the name end in ".null".
   */
  public String getFilename() {
    return getId() + "." + getType();
  }

  public String getStructure() {
    return mStructure;
  }

  public void setStructure(String inStructure) {
    mStructure = inStructure;
  }
}
