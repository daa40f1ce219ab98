package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;

/**
 * Folder of files of one file type inside a project (row of TTM_FOLDER). Type is the file type id,
 * parent the id of the enclosing folder or "" for a top-level folder.
 */
public class TTMFileFolder extends TTMBaseEntity implements Parcelable {
    private String mType;
    private String mParent;

    public TTMFileFolder() {
        super();
    }

    public TTMFileFolder(String name) {
        super();
        setName(name);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public TTMFileFolder(Parcel inParcel) {
        setId(inParcel.readString());
        setName(inParcel.readString());
        mType = inParcel.readString();
        mParent = inParcel.readString();
        setCreatedAt(inParcel.readLong());
        setChangedAt(inParcel.readLong());
    }

    public static final Creator<TTMFileFolder> CREATOR = new Creator<TTMFileFolder>() {
        @Override
        public TTMFileFolder createFromParcel(Parcel inParcel) {
            return new TTMFileFolder(inParcel);
        }

        @Override
        public TTMFileFolder[] newArray(int size) {
            return new TTMFileFolder[size];
        }
    };

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getParent() {
        return mParent;
    }

    public void setParent(String parent) {
        mParent = parent;
    }

    /**
     * Inserts the folder; returns the new row ID, or -1 if the insert failed.
     */
    public long save(TTMProject project) {
        return TTGlobals.sTabtoolDB.saveFileFolder(project, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel outParcel, int inFlags) {
        outParcel.writeString(getId());
        outParcel.writeString(getName());
        outParcel.writeString(mType);
        outParcel.writeString(mParent);
        outParcel.writeLong(getCreatedAt());
        outParcel.writeLong(getChangedAt());
    }
}
