/*
 * Holds one notification for a user within a package and project: a title, a text, a read flag
 * kept as a string, and a JSON action. A new notification starts unread, and both of its
 * timestamps are set to the moment of construction. Storage goes through the shared database
 * helper. equals and hashCode both depend only on the id, so two objects for the same id compare
 * equal and hash alike.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

import org.json.JSONObject;

public class TTMNotification {

  private String mId;
  private TTMUser mUser;
  private TTMPackage mPackage;
  private TTMProject mProject;
  private String mTitle;
  private String mText;
  private String mRead;
  private JSONObject mAction;
  private long mCreatedAt;
  private long mChangedAt;

  public TTMNotification(String inId, TTMUser inUser, TTMPackage inPackage, TTMProject inProject,
                         String inTitle, String inText, JSONObject inAction) {
    mId = inId;
    mUser = inUser;
    mPackage = inPackage;
    mProject = inProject;
    mTitle = inTitle;
    mText = inText;
    // The read flag is the string "false" rather than a boolean, so any code that checks it must
    // compare text.
    mRead = "false";
    mAction = inAction;

    mCreatedAt = TTGlobals.getTimestamp();
    mChangedAt = mCreatedAt;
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

  public String getTitle() {
    return mTitle;
  }

  public void setTitle(String inTitle) {
    mTitle = inTitle;
  }

  public String getText() {
    return mText;
  }

  public void setText(String inText) {
    mText = inText;
  }

  public String getRead() {
    return mRead;
  }

  public void setRead(String inRead) {
    mRead = inRead;
  }

  public JSONObject getAction() {
    return mAction;
  }

  public void setAction(JSONObject inAction) {
    mAction = inAction;
  }

  public long getCreatedAt() {
    return mCreatedAt;
  }

  public void setCreatedAt(long inCreatedAt) {
    mCreatedAt = inCreatedAt;
  }

  public long getChangedAt() {
    return mChangedAt;
  }

  public void setChangedAt(long inChangedAt) {
    mChangedAt = inChangedAt;
  }

  public void save() {
    TTGlobals.sTabtoolDB.updateNotification(this);
  }

  public void delete() {
    TTGlobals.sTabtoolDB.deleteNotification(this);
  }

  @Override
  public boolean equals(Object inNotification) {
    if (!(inNotification instanceof TTMNotification)) {
      return false;
    }
    String otherId = ((TTMNotification) inNotification).getId();
    // Two notifications that both have a null id are equal, and hashCode matches this by returning
    // 0 for a null id.
    return otherId == null ? getId() == null : otherId.equals(getId());
  }

  @Override
  public int hashCode() {
    return getId() == null ? 0 : getId().hashCode();
  }
}
