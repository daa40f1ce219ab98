/*
 * Represents a project file that stores itself through the shared database helper in TTGlobals and
 * can be passed between Android components as a Parcelable. Its relations to other files are read
 * from the database again on each getter call, and they drive the status roll-up: calculateStatus
 * walks down through sub relations recursively, while updateStatusValue walks up through super
 * relations and recomputes each non-selectable parent from its direct children. evalPattern builds
 * a display name by filling the bracketed tokens of the file type's pattern with atom values or
 * related file names. copy duplicates the file with its instances and atoms under fresh ids.
 */
package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCFileType;
import de.cynotix.config.TTCRelationType;
import de.cynotix.utils.TTConditional;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTMFile extends TTMDataEntity implements Parcelable, Comparable<TTMFile> {

  /**
   * Status codes ranked in the roll-up: red outranks yellow, yellow outranks green, and gray
   * children are skipped.
   */
  public static final int STATUS_GRAY = 0;
  public static final int STATUS_RED = 1;
  public static final int STATUS_YELLOW = 2;
  public static final int STATUS_GREEN = 3;

  public static final Parcelable.Creator<TTMFile> CREATOR = new Parcelable.Creator<TTMFile>() {
    public TTMFile createFromParcel(Parcel inParcel) {
      return new TTMFile(inParcel);
    }

    public TTMFile[] newArray(int inSize) {
      return new TTMFile[inSize];
    }
  };
  /**
   * Set together with the superclass config by setConfig, so the file-type pattern is reachable
   * here without a cast.
   */
  private TTCFileType mConfig;
  private TTMProject mProject;
  private long mDeadline;
  private String mDeadlineRemark;
  private long mAppointment;
  private String mAppointmentRemark;
  /**
   * These only cache the last query, because both getters overwrite them with a fresh database
   * read on every call.
   */
  private List<TTMFile> mSuperRelations;
  private List<TTMFile> mSubRelations;

  public TTMFile(TTMUser inUser, TTMPackage inPackage, TTMProject inProject) {
    super(inPackage);
    setProject(inProject);
  }

  /**
   * Copies id, name, status, selectable flag, timestamps and config from the source file, but not
   * its deadline, appointment or remarks.
   */
  public TTMFile(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMFile inFile) {
    super(inPackage);
    setProject(inProject);
    setId(inFile.getId());
    setName(inFile.getName());
    setStatus(inFile.getStatus());
    setSelectable(inFile.isSelectable());
    setCreatedAt(inFile.getCreatedAt());
    setChangedAt(inFile.getChangedAt());
    setConfig(inFile.getConfig());
  }

  /**
   * Builds a file from a project's id, name, status, selectable flag, timestamps and config, so
   * the project's getConfig must yield a TTCFileType.
   */
  public TTMFile(TTMUser inUser, TTMPackage inPackage, TTMProject inProject, TTMProject inFile) {
    super(inPackage);
    setProject(inProject);
    setId(inFile.getId());
    setName(inFile.getName());
    setStatus(inFile.getStatus());
    setSelectable(inFile.isSelectable());
    setCreatedAt(inFile.getCreatedAt());
    setChangedAt(inFile.getChangedAt());
    setConfig(inFile.getConfig());
  }

  /**
   * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
   * mirrored in the other. Status and the selectable flag are not part of the parcel and are not
   * restored here.
   */
  public TTMFile(Parcel inParcel) {
    setId(inParcel.readString());
    setName(inParcel.readString());
    setCreatedAt(inParcel.readLong());
    setChangedAt(inParcel.readLong());
    mDeadline = inParcel.readLong();
    mDeadlineRemark = inParcel.readString();
    mAppointment = inParcel.readLong();
    mAppointmentRemark = inParcel.readString();

    setPackage(inParcel.readParcelable(TTMPackage.class.getClassLoader()));
    setProject(inParcel.readParcelable(TTMProject.class.getClassLoader()));
    setConfig(inParcel.readParcelable(TTCFileType.class.getClassLoader()));
  }

  public TTMProject getProject() {
    return mProject;
  }

  public void setProject(TTMProject inProject) {
    mProject = inProject;
  }

  public TTCFileType getConfig() {
    return mConfig;
  }

  /**
   * Passes the config to the superclass first, so the two stored copies always hold the same
   * object.
   */
  public void setConfig(TTCFileType inConfig) {
    super.setConfig(inConfig);
    mConfig = inConfig;
  }

  public long getDeadline() {
    return mDeadline;
  }

  public void setDeadline(long inDeadline) {
    mDeadline = inDeadline;
  }

  public String getDeadlineRemark() {
    return mDeadlineRemark;
  }

  public void setDeadlineRemark(String inDeadlineRemark) {
    mDeadlineRemark = inDeadlineRemark;
  }

  public long getAppointment() {
    return mAppointment;
  }

  public void setAppointment(long inAppointment) {
    mAppointment = inAppointment;
  }

  public String getAppointmentRemark() {
    return mAppointmentRemark;
  }

  public void setAppointmentRemark(String inAppointmentRemark) {
    mAppointmentRemark = inAppointmentRemark;
  }

  /**
   * Each call runs a new database query, so a caller that calls this twice gets two separate
   * reads.
   */
  public List<TTMFile> getSuperRelations() {
    mSuperRelations = TTGlobals.sTabtoolDB.getSuperRelationFiles(getPackage().getUser(),
        getPackage(),
        mProject,
        this);
    return mSuperRelations;
  }

  public void setSuperRelations(List<TTMFile> inSuperRelations) {
    mSuperRelations = inSuperRelations;
  }

  public List<TTMFile> getSubRelations() {
    mSubRelations = TTGlobals.sTabtoolDB.getSubRelationFiles(getPackage().getUser(),
        getPackage(),
        mProject,
        this);
    return mSubRelations;
  }

  public void setSubRelations(List<TTMFile> inSubRelations) {
    mSubRelations = inSubRelations;
  }

  /**
   * Inserts the new file first, then copies each instance and its atoms onto it under new UUIDs
   * with new timestamps. Deadline, appointment and remarks are not carried over.
   */
  public TTMFile copy() {
    TTMFile vFileCopy = new TTMFile(getPackage().getUser(), getPackage(), getProject());
    vFileCopy.setId(TTGlobals.getUUID());
    vFileCopy.setName(getName());
    vFileCopy.setConfig(getConfig());
    vFileCopy.setSelectable(isSelectable());
    vFileCopy.setStatus(getStatus());
    vFileCopy.setCreatedAt(TTGlobals.getTimestamp());
    vFileCopy.setChangedAt(vFileCopy.getCreatedAt());
    // Stored before the loop so that the copy already exists when its atoms and instances are
    // written.
    vFileCopy.insert();

    //Instances
    for (TTMInstance vInstance : TTGlobals.sTabtoolDB.getCopyInstances(getPackage().getUser(),
        getPackage(),
        getProject(),
        this)) {

      //Atoms
      List<TTMAtom> vAtoms = TTGlobals.sTabtoolDB.getCopyAtoms(getProject(), this, vInstance);

      // The instance gets its new id before the atom loop, because each copied atom records that
      // id through setInstance.
      vInstance.setId(TTGlobals.getUUID());
      for (TTMAtom vAtom : vAtoms) {
        TTCAttribute vAttribute = vAtom.getConfig();
        if (vAttribute != null) {
          // Autonumber values are blanked instead of copied, so the copy does not carry the
          // source's number.
          if (vAttribute.getType().equals("autonumber")) {
            vAtom.setValue("");
          }
        }

        vAtom.setId(TTGlobals.getUUID());
        vAtom.setEntity(vFileCopy);
        vAtom.setInstance(vInstance.getId());
        vAtom.setCreatedAt(TTGlobals.getTimestamp());
        vAtom.setChangedAt(vFileCopy.getCreatedAt());
        vAtom.insert();
      }

      // The instance is moved to the copy only after its atoms are written, and it is then saved
      // under its new id.
      vInstance.setEntity(vFileCopy);
      vInstance.save();
    }

    return vFileCopy;
  }

  /**
   * Each [token] becomes an atom value formatted by attribute type, or a related file's name.
   * Example: a pattern "[street] [no]" with atoms "Main" and "5" gives "Main 5". If the trimmed
   * result is empty, the pattern is shown with its tokens replaced by the attribute or relation
   * names.
   */
  public String evalPattern() {
    String vReturn = mConfig.getPattern();

    // Matches one bracketed token made of letters, digits and hyphens, such as "[due-date]". A
    // token that holds any other character, such as a space, is never matched and stays in the
    // text.
    Pattern vPattern = Pattern.compile("\\[{1}([a-zA-Z0-9-]*)\\]{1}");
    Matcher vMatcher = vPattern.matcher(mConfig.getPattern());

    while (vMatcher.find()) {
      String vAttributeRaw = vMatcher.group();
      String vAttribute = vAttributeRaw.substring(1, vAttributeRaw.length() - 1);

      TTMAtom vAtom = TTGlobals.sTabtoolDB.getAtom(getProject(), this, vAttribute);
      TTConditional vConditional = new TTConditional(mProject, this, getConfig());
      // If the token has no atom with a config or is hidden by its display condition, it is filled
      // from a related file's name. The super relation is tried first, then the sub relation,
      // otherwise the token is blanked. A related file with no name has its own pattern evaluated.
      boolean vCondition = vAtom != null && vAtom.getConfig() != null
          && vConditional.evaluateCondition(vAtom.getConfig().getDisplayCondition());
      if (!vCondition) {
        TTCRelationType vRelationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(getPackage(),
            vAttribute);
        if (vRelationType != null) {
          TTMFile vSuperFile = TTGlobals.sTabtoolDB.getSuperRelationFile(getPackage().getUser(),
              getPackage(),
              mProject,
              vRelationType.getId(),
              getId());
          if (vSuperFile != null) {
            String vName = vSuperFile.getName();
            if (vName == null) {
              vName = vSuperFile.evalPattern();
            }
            // String.replace swaps every occurrence, so a token that appears twice in the pattern
            // is filled on its first match.
            vReturn = vReturn.replace(vAttributeRaw, vName);
          } else {
            TTMFile vSubFile = TTGlobals.sTabtoolDB.getSubRelationFile(getPackage().getUser(),
                getPackage(),
                mProject,
                vRelationType.getId(),
                getId());
            if (vSubFile != null) {
              String vName = vSubFile.getName();
              if (vName == null) {
                vName = vSubFile.evalPattern();
              }
              vReturn = vReturn.replace(vAttributeRaw, vName);
            } else {
              vReturn = vReturn.replace(vAttributeRaw, "");
            }
          }
        } else {
          vReturn = vReturn.replace(vAttributeRaw, "");
        }
        continue;
      }

      TTCAttribute vAttributeConfig = vAtom.getConfig();

      if (vAttributeConfig != null) {
        String vValue = vAtom.getValue();

        // Stored as seconds. For example, "5400" gives 1 hour and (5400 - 3600) / 60 = 30 minutes,
        // so "1:30". A value that is not numeric throws NumberFormatException.
        if (vAttributeConfig.getType().equals("time")) {
          int vHours = Integer.parseInt(vValue) / (60 * 60);
          vValue = vHours
              + ":"
              + String.format("%02d",
              (Integer.parseInt(vValue) - vHours * (60 * 60)) / 60);
        }

        if (vAttributeConfig.getType().equals("date") || vAttributeConfig.getType()
            .equals("deadline")) {

          // Stored as Unix seconds and multiplied by 1000 for the formatter. "-1" means no date
          // and becomes the placeholder "Kein Termin", which is removed after the loop.
          if (!vValue.equals("-1")) {
            long vTimestamp = 1000 * Long.parseLong(vValue);
            vValue = TTGlobals.DF_DATE.format(vTimestamp);
          } else {
            vValue = "Kein Termin";
          }
        }

        if (vAttributeConfig.getType().equals("datetime")) {
          if (!vValue.equals("-1")) {
            long vTimestamp = 1000 * Long.parseLong(vValue);
            vValue = TTGlobals.DF_DATE_TIME.format(vTimestamp);
          } else {
            vValue = "Kein Termin";
          }
        }

        // Formatted the same way as time. For example, 7260 seconds gives "2:01".
        if (vAttributeConfig.getType().equals("duration")) {
          int vHours = Integer.parseInt(vValue) / (60 * 60);
          vValue = vHours
              + ":"
              + String.format("%02d",
              (Integer.parseInt(vValue) - vHours * (60 * 60)) / 60);
        }

        if (vAttributeConfig.getType().equals("dropdown")) {
          // Maps the stored key to its list label. A key that is not in the map yields null, and
          // the check below then leaves the raw token in the text.
          vValue = (String) vAttributeConfig.getListMap().get(vValue);
        }

        if (vValue != null) {
          vReturn = vReturn.replace(vAttributeRaw, vValue);
        }
      }
    }

    // The placeholder is replaced by a space between two trim passes, so separators that stood
    // beside an empty date at either end can go in the second pass.
    vReturn = trim(vReturn, ",. \\[\\]-");
    vReturn = vReturn.replace("Kein Termin", " ");
    vReturn = trim(vReturn, ",. \\[\\]-");
    vReturn = vReturn.replace("--", "");

    // Fallback for an empty name: each token becomes "[attribute name]", or "[sub name]" for a
    // relation token. A token that matches neither stays as written.
    if (vReturn.length() == 0) {
      vReturn = mConfig.getPattern();

      Matcher vMatcher2 = vPattern.matcher(mConfig.getPattern());
      while (vMatcher2.find()) {
        String vAttributeRaw = vMatcher2.group();
        String vAttribute = vAttributeRaw.substring(1, vAttributeRaw.length() - 1);

        if (TTGlobals.sTabtoolDB.mDBConfig.getAttribute(getPackage().getUser(),
            getPackage(),
            vAttribute) != null) {

          vReturn = vReturn.replace(vAttributeRaw,
              "[" + TTGlobals.sTabtoolDB.mDBConfig.getAttribute(getPackage().getUser(),
                  getPackage(),
                  vAttribute).getName() + "]");
        } else {
          TTCRelationType vRelationType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(
              getPackage(),
              vAttribute);
          if (vRelationType != null) {
            vReturn = vReturn.replace(vAttributeRaw, "[" + vRelationType.getSubName() + "]");
          }
        }
      }
    }

    return vReturn;
  }

  /**
   * No sub relations gives gray. Otherwise the worst child wins: the first red returns at once,
   * yellow beats green, and green counts only while nothing better has been seen. For example,
   * children green, gray and yellow give yellow. getSubRelations is queried twice, once for the
   * size check and once for the loop.
   */
  public int calculateStatus() {
    int vStatus = STATUS_GRAY;
    if (getSubRelations().size() == 0) {
      return STATUS_GRAY;
    }

    for (TTMFile vFile : getSubRelations()) {
      int vFileStatus;
      // A selectable file keeps its own stored status. Any other child derives its status
      // recursively from its own children, and that status is written back to the database as a
      // side effect.
      if (vFile.isSelectable()) {
        vFileStatus = vFile.getStatus();
      } else {
        vFileStatus = vFile.calculateStatus();
        vFile.setStatus(vFileStatus);
        vFile.update();
      }
      if (vFileStatus == STATUS_GRAY) continue;

      if (vFileStatus == STATUS_GREEN) {
        if (vStatus == STATUS_GRAY) {
          vStatus = vFileStatus;
        }
      }
      if (vFileStatus == STATUS_YELLOW) vStatus = vFileStatus;
      if (vFileStatus == STATUS_RED) return vFileStatus;
    }

    return vStatus;
  }

  /**
   * Uses the same ranking as calculateStatus but reads each child's stored status without
   * recursion, so the result is only as current as the children. An empty child list gives gray.
   */
  public int calculateLevelStatus() {
    int vStatus = STATUS_GRAY;
    
    setSubRelations(null);

    for (TTMFile vFile : getSubRelations()) {
      int vFileStatus = vFile.getStatus();
      if (vFileStatus == STATUS_GRAY) continue;

      if (vFileStatus == STATUS_GREEN) {
        if (vStatus == STATUS_GRAY) {
          vStatus = vFileStatus;
        }
      }
      if (vFileStatus == STATUS_YELLOW) vStatus = vFileStatus;
      if (vFileStatus == STATUS_RED) return vFileStatus;
    }

    return vStatus;
  }

  /**
   * Entry point for upward propagation after this file's status changes. It resets the shared
   * marker list, recomputes each non-selectable direct parent from its children, stores and marks
   * it, and then climbs further through updateStatusValue2. A selectable parent ends the climb on
   * that branch.
   */
  public void updateStatusValue() {
    TTGlobals.mFileMarker = new ArrayList<>();
    setSuperRelations(null);

    for (TTMFile vFile : getSuperRelations()) {
      if (!vFile.isSelectable()) {
        vFile.setStatus(vFile.calculateLevelStatus());
        vFile.update();
        TTGlobals.mFileMarker.add(vFile);
        vFile.updateStatusValue2();
      }
    }
  }

  public void updateStatusValue2() {
    for (TTMFile vFile : getSuperRelations()) {
      // contains uses the id-based equals, so a parent reached by two paths is recomputed only
      // once and a cycle of relations ends.
      if (!TTGlobals.mFileMarker.contains(vFile) && !vFile.isSelectable()) {
        vFile.setStatus(vFile.calculateLevelStatus());
        vFile.update();
        TTGlobals.mFileMarker.add(vFile);
        vFile.updateStatusValue2();
      }
    }
  }

  /**
   * Two files are equal when their ids match, which is what the marker list's contains check
   * depends on.
   */
  @Override
  public boolean equals(Object inFile) {
    if (((TTMFile) inFile).getId().equals(getId())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Orders files by appointment timestamp, earliest first. Two files with the same appointment
   * compare as 0 even when their ids differ.
   */
  @Override
  public int compareTo(TTMFile inFile) {
    if (getAppointment() > inFile.getAppointment()) {
      return 1;
    } else if (getAppointment() < inFile.getAppointment()) {
      return -1;
    } else {
      return 0;
    }
  }

  public void insert() {
    TTGlobals.sTabtoolDB.insertFile(this);
  }

  public void update() {
    TTGlobals.sTabtoolDB.updateFile(this);
  }

  public void delete() {
    TTGlobals.sTabtoolDB.deleteFile(this);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here must match the read order in the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel outParcel, int inFlags) {
    outParcel.writeString(getId());
    outParcel.writeString(getName());
    outParcel.writeLong(getCreatedAt());
    outParcel.writeLong(getChangedAt());
    outParcel.writeLong(mDeadline);
    outParcel.writeString(mDeadlineRemark);
    outParcel.writeLong(mAppointment);
    outParcel.writeString(mAppointmentRemark);

    outParcel.writeParcelable(getPackage(), inFlags);
    outParcel.writeParcelable(getProject(), inFlags);
    outParcel.writeParcelable(getConfig(), inFlags);
  }
}
