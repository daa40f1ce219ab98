/*
 * Represents a note asset with a structure string, tagged with the identifier "asset.note" and
 * stored through the asset table helper. update refreshes changedAt before writing.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMNote extends TTMBaseAsset {

  public final String TYPE = "asset.note";

  private String mStructure;

  public TTMNote(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity) {
    super(inUser, inPackage, inProject, inEntity);
    setIdentifier(TYPE);
  }

  /**
   * The structure is kept in this class's field instead of being passed to the base constructor.
   */
  public TTMNote(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMDataEntity inEntity, String inStructure) {
    super(inUser, inPackage, inProject, inEntity);
    mStructure = inStructure;
    setIdentifier(TYPE);
  }

  public void insert() {
    TTGlobals.sTabtoolDB.mDBAssets.insertNote(this);
  }

  public void update() {
    setChangedAt(TTGlobals.getTimestamp());
    TTGlobals.sTabtoolDB.mDBAssets.updateNote(this);
  }

  public void delete() {
    TTGlobals.sTabtoolDB.mDBAssets.deleteNote(this);
  }

  public String getStructure() {
    return mStructure;
  }

  public void setStructure(String inStructure) {
    this.mStructure = inStructure;
  }
}
