/*
 * Groups projects for one user under a generated UUID and carries a name, a URL, two flags and a
 * change tag. Project lists and additional actions are read on demand from the shared database
 * object TTGlobals.sTabtoolDB. save tries an update and inserts only when no row was changed,
 * while delete removes the database entry and then the package directory on storage. The Parcel
 * constructor and writeToParcel must use the same field order; the user is written as a nested
 * Parcelable, and the project and action lists are not written at all.
 */
package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAdditionalAction;

import java.io.File;
import java.util.List;

public class TTMPackage implements Parcelable {
    private String mId;
    private String mName;
    private String mUrl;
    private boolean mAll;
    private boolean mSyncing;
    private String mCTag;

    /**
     * Filled on the first call to getNewProjects and not reloaded afterwards, so projects created
     * later do not appear in this instance's list.
     */
    private List<TTMProject> mNewProjects;
    /**
     * Overwritten on every call to getAdditionalActions, so it only holds the list from the last
     * call.
     */
    private List<TTCAdditionalAction> mAdditionalActions;
    private TTMUser mUser;

    public TTMPackage(TTMUser user) {
        // Paket-ID erzeugen und Benutzer festlegen
        this.mId = TTGlobals.getUUID();
        // The change tag starts as an empty string, while name and URL stay null until they are
        // set.
        this.mCTag = "";
        this.mUser = user;
    }

    public TTMPackage(Parcel parcel) {
        // Fields are read in exactly the order writeToParcel writes them (id, name, url, flag
        // array, ctag, user); changing one method requires the same change in the other.
        this.mId = parcel.readString();
        this.mName = parcel.readString();
        this.mUrl = parcel.readString();
        boolean[] sync = new boolean[2];

        // The syncing and all flags travel as a two-element boolean array.
        parcel.readBooleanArray(sync);
        // Index 0 is syncing and index 1 is all, matching the array built in writeToParcel.
        this.mSyncing = sync[0];
        this.mAll = sync[1];
        this.mCTag = parcel.readString();
        // The TTMUser class loader is passed so that the nested user object can be recreated from
        // the parcel.
        this.mUser = (TTMUser) parcel.readParcelable(TTMUser.class.getClassLoader());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public boolean isAll() {
        return mAll;
    }

    public void setAll(boolean all) {
        this.mAll = all;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public void setSyncing(boolean syncing) {
        this.mSyncing = syncing;
    }

    public String getCTag() {
        return mCTag;
    }

    public void setCTag(String ctag) {
        this.mCTag = ctag;
    }

    public TTMUser getUser() {
        return mUser;
    }

    public void setUser(TTMUser user) {
        this.mUser = user;
    }

    // Liefert alle Projekte des Pakets
    public List<TTMProject> getProjects() {
        return TTGlobals.sTabtoolDB.getProjects(this);
    }

    // Liefert die aktiven Projekte des Pakets
    public List<TTMProject> getActiveProjects() {
        // Passes the SELECTED state code from TTMProject to filter the package's projects.
        return TTGlobals.sTabtoolDB.getProjects(this, TTMProject.SELECTED);
    }

    // Liefert die neuen Projekte des Pakets
    public List<TTMProject> getNewProjects() {
        // The list is loaded once; later calls return the same list object.
        if (mNewProjects == null) {
            mNewProjects = TTGlobals.sTabtoolDB.getProjects(this, TTMProject.CREATED);
        }
        return mNewProjects;
    }

    // Liefert die Zusatzfunktionen des Pakets
    public List<TTCAdditionalAction> getAdditionalActions() {
        mAdditionalActions = TTGlobals.sTabtoolDB.mDBConfig.getAdditionalActions(this);
        return mAdditionalActions;
    }

    // Speichert die Paketdaten
    public void save() {
        // The return value of updatePackage is treated as the number of changed rows, so zero
        // means the package is not stored yet and is inserted instead.
        if (TTGlobals.sTabtoolDB.updatePackage(this) == 0) {
            TTGlobals.sTabtoolDB.insertPackage(this);
        }
    }

    // Löscht ein Paket
    public void delete() {
        // Paket in der Datenbank löschen
        TTGlobals.sTabtoolDB.deletePackage(this);

        // Paketverzeichnis in der Ablage löschen
        TTGlobals.deleteDirectory(new File(TTGlobals.getPackagePath(this)));
    }

    @Override
    public boolean equals(Object object) {
        boolean sameId = false;
        // Two packages are equal when their ids are equal; all other fields are ignored.
        TTMPackage ttmPackage = (TTMPackage) object;

        if (ttmPackage.getId().equals(this.getId())) {
            sameId = true;
        }

        return sameId;
    }

    // Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.mId);
        parcel.writeString(this.mName);
        parcel.writeString(this.mUrl);
        // Syncing is written first and all second; the Parcel constructor reads them back in that
        // order.
        parcel.writeBooleanArray(new boolean[]{this.mSyncing, this.mAll});
        parcel.writeString(this.mCTag);
        parcel.writeParcelable(this.mUser, i);
    }

    public static final Parcelable.Creator<TTMPackage> CREATOR = new Parcelable.Creator<TTMPackage>() {
        @Override
        public TTMPackage[] newArray(int size) {
            return new TTMPackage[size];
        }

        @Override
        public TTMPackage createFromParcel(Parcel parcel) {
            return new TTMPackage(parcel);
        }
    };
}
