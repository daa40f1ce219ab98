/*
 * Relation group named by text with an integer kind, optionally linked to a relation type and a
 * file type. It travels through an Android Parcel and sorts by name and kind. Equality uses name
 * and kind while the hash uses only the name, so equal groups share a hash.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

public class TTCRelationGroupOld implements Parcelable, Comparable<TTCRelationGroupOld> {
    private String mName;
    private int mType;
    private TTCRelationType mRelType;
    private TTCFileType mFileType;

    /**
     * Values for mType; nothing in this class checks that a type is one of them.
     */
    public final static int SUPER_GROUP = 1;
    public final static int SUPER_NAME = 2;
    public final static int SUB_GROUP = 3;
    public final static int SUB_NAME = 4;

    /**
     * Leaves the name null; equals, hashCode and compareTo all call methods on the name, so one
     * must be set first.
     */
    public TTCRelationGroupOld() { }

    public TTCRelationGroupOld(String name, int type) {
        mName = name;
        mType = type;
    }

    public TTCRelationGroupOld(Parcel in) {
        mName = in.readString();
        mType = in.readInt();
        // The file type is read before the relation type, matching writeToParcel; either may be
        // null.
        setFileType((TTCFileType)in.readParcelable(TTCFileType.class.getClassLoader()));
        setRelType((TTCRelationType)in.readParcelable(TTCRelationType.class.getClassLoader()));
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public TTCFileType getFileType() {
        return mFileType;
    }

    public void setFileType(TTCFileType fileType) {
        mFileType = fileType;
    }

    public TTCRelationType getRelType() {
        return mRelType;
    }

    public void setRelType(TTCRelationType relType) {
        mRelType = relType;
    }

    @Override public boolean equals(Object o) {
        // Casts without a type check, so comparing with an object of another class throws
        // ClassCastException.
        return ((TTCRelationGroupOld)o).getName().equals(getName()) && (((TTCRelationGroupOld)o).getType() == getType());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }


    public int compareTo(TTCRelationGroupOld another) {
        // Compares name and kind joined as text, ignoring case: "Docs"/3 becomes "Docs3", which
        // sorts after "docs"/1 as "docs1".
        return (getName()+ getType()).compareToIgnoreCase(another.getName() + another.getType());
    }

    public static final Creator<TTCRelationGroupOld> CREATOR = new Creator<TTCRelationGroupOld>() {
        @Override
        public TTCRelationGroupOld[] newArray(int size) {
            return new TTCRelationGroupOld[size];
        }
        @Override
        public TTCRelationGroupOld createFromParcel(Parcel in) {
            return new TTCRelationGroupOld(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mType);
        dest.writeParcelable(getFileType(), flags);
        dest.writeParcelable(getRelType(), flags);
    }
}
