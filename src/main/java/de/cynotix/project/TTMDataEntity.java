/*
 * A data record of a package with status, selectable and locked flags, a TTCEntity configuration
 * and lists of attached assets. Structures and every asset list except notes are queried from the
 * global database on each getter call, and each asset list is also kept in its field. Notes are
 * loaded once and then cached. hasRelation counts relations through the database, and trim strips
 * characters from both ends of a string.
 */
package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCEntity;
import de.cynotix.config.TTCStructure;

import java.util.List;

public class TTMDataEntity extends TTMBaseEntity implements Parcelable {
    private int mStatus;
    private boolean isSelectable;
    private boolean isLocked;
    private TTMPackage mPackage;
    private TTCEntity mConfig;
    private List<TTCStructure> mStructures;

    private List<TTMNote> mNotes;
    private List<TTMPicture> mPictures;
    private List<TTMDocument> mDocuments;
    private List<TTMReport> mReports;
    private List<TTMAudio> mAudios;
    private List<TTMVideo> mVideos;
    private List<TTMSignature> mSignatures;
    private List<TTMMarker> mMarkers;

    public TTMDataEntity() {
        super();
    }

    public TTMDataEntity(TTMPackage cPackage) {
        super();
        mPackage = cPackage;
        // isLocked is false after both constructors, set here and left at its default otherwise;
        // mStatus starts at 0.
        isLocked = false;
    }

    public TTMDataEntity(Parcel cParcel) {

    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Creator<TTMDataEntity> CREATOR = new Creator<TTMDataEntity>() {
        @Override
        public TTMDataEntity createFromParcel(Parcel cParcel) {
            return new TTMDataEntity(cParcel);
        }

        @Override
        public TTMDataEntity[] newArray(int i) {
            return new TTMDataEntity[i];
        }
    };

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public TTMPackage getPackage() {
        return mPackage;
    }

    public void setPackage(TTMPackage ttmPackage) {
        mPackage = ttmPackage;
    }

    public TTCEntity getConfig() {
        return mConfig;
    }

    public void setConfig(TTCEntity config) {
        mConfig = config;
    }

    /**
     * Each call runs a new query for the structure elements, and the result is not stored in this
     * object.
     */
    public List<TTCStructure> getStructures() {
        return TTGlobals.sTabtoolDB.mDBConfig.getStructureElements(this);
    }

    // Assets

    public List<TTMNote> getNotes() {
        // Notes are queried only while the field is null, so a list loaded earlier or set through
        // setNotes is returned as it is; setting the field to null forces a reload.
        if (mNotes == null) {
            mNotes = TTGlobals.sTabtoolDB.mDBAssets.getNotes(this);
        }
        return mNotes;
    }

    public void setNotes(List<TTMNote> notes) {
        mNotes = notes;
    }

    public List<TTMPicture> getPictures() {
        // Each call replaces the stored list with a new query result, so a list passed to
        // setPictures is overwritten by the next get; the other asset getters below work the same
        // way.
        mPictures = TTGlobals.sTabtoolDB.mDBAssets.getPictures(this);
        return mPictures;
    }

    /**
     * This variant narrows the query by the given entity list id and also overwrites mPictures, so
     * the field holds whichever query ran last.
     */
    public List<TTMPicture> getPictures(String sEntityListId) {
        mPictures = TTGlobals.sTabtoolDB.mDBAssets.getPictures(this, sEntityListId);
        return mPictures;
    }

    public void setPictures(List<TTMPicture> pictures) {
        mPictures = pictures;
    }

    public List<TTMDocument> getDocuments() {
        mDocuments = TTGlobals.sTabtoolDB.mDBAssets.getDocuments(this);
        return mDocuments;
    }

    public List<TTMDocument> getDocuments(String sEntityListId) {
        mDocuments = TTGlobals.sTabtoolDB.mDBAssets.getDocuments(this, sEntityListId);
        return mDocuments;
    }

    public void setDocuments(List<TTMDocument> documents) {
        mDocuments = documents;
    }

    public List<TTMReport> getReports() {
        mReports = TTGlobals.sTabtoolDB.mDBAssets.getReports(this);
        return mReports;
    }

    public List<TTMReport> getReports(String sEntityListId) {
        mReports = TTGlobals.sTabtoolDB.mDBAssets.getReports(this, sEntityListId);
        return mReports;
    }

    public void setReports(List<TTMReport> reports) {
        mReports = reports;
    }

    public List<TTMAudio> getAudios() {
        mAudios = TTGlobals.sTabtoolDB.mDBAssets.getAudios(this);
        return mAudios;
    }

    public List<TTMAudio> getAudios(String sEntityListId) {
        mAudios = TTGlobals.sTabtoolDB.mDBAssets.getAudios(this, sEntityListId);
        return mAudios;
    }

    public void setAudios(List<TTMAudio> audios) {
        mAudios = audios;
    }

    public List<TTMVideo> getVideos() {
        mVideos = TTGlobals.sTabtoolDB.mDBAssets.getVideos(this);
        return mVideos;
    }

    public List<TTMVideo> getVideos(String sEntityListId) {
        mVideos = TTGlobals.sTabtoolDB.mDBAssets.getVideos(this, sEntityListId);
        return mVideos;
    }

    public void setVideos(List<TTMVideo> videos) {
        mVideos = videos;
    }

    public List<TTMSignature> getSignatures() {
        mSignatures = TTGlobals.sTabtoolDB.mDBAssets.getSignatures(this);
        return mSignatures;
    }

    public List<TTMSignature> getSignatures(String sEntityListId) {
        mSignatures = TTGlobals.sTabtoolDB.mDBAssets.getSignatures(this, sEntityListId);
        return mSignatures;
    }

    public void setSignatures(List<TTMSignature> signatures) {
        mSignatures = signatures;
    }

    public List<TTMMarker> getMarkers() {
        mMarkers = TTGlobals.sTabtoolDB.mDBAssets.getMarkers(this);
        return mMarkers;
    }

    public List<TTMMarker> getMarkers(String sEntityListId) {
        mMarkers = TTGlobals.sTabtoolDB.mDBAssets.getMarkers(this, sEntityListId);
        return mMarkers;
    }

    public void setMarkers(List<TTMMarker> markers) {
        mMarkers = markers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel cParcel, int i) {

    }

    /**
     * sValue must not be null. sToRemove is placed inside regex character classes, so it names
     * single characters, not a substring; for example trim("--ab-", "-") first drops the leading
     * "--" to give "ab-", then drops the trailing "-" to give "ab".
     */
    public String trim(String sValue, String sToRemove) {
        sValue = sValue.replaceFirst("^[" + sToRemove + "]*", "");
        sValue = sValue.replaceFirst("[" + sToRemove + "]*$", "");
        return sValue;
    }

    /**
     * Relations are counted by this entity's package, the property, the value and this entity's
     * id; any count above zero gives true.
     */
    public boolean hasRelation(String sProperty, String sValue) {
        int nCount = TTGlobals.sTabtoolDB.countCrRelation(getPackage(), sProperty, sValue, getId());
        return (nCount>0);
    }
}
