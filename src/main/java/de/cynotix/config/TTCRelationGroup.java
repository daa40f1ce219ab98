/*
 * Relation group identified by id, placed in a section under a name at an integer position, and
 * passable through an Android Parcel. The parcel carries these four fields in a fixed order. Its
 * relation type groups are not stored but fetched from the global config database on each call.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;

import java.util.List;

public class TTCRelationGroup implements Parcelable {
    private String mId;
    private String mSection;
    private String mName;
    /**
     * Position as given; nothing in this class checks it or orders by it.
     */
    private int mPosition;
    private List<TTCRelationTypeGroup> mRelationTypeGroups;

    public TTCRelationGroup(String id, String section, String name, int position) {
        mId = id;
        mSection = section;
        mName = name;
        mPosition = position;
    }

    /**
     * Reads id, section, name and position in the order writeToParcel writes them; both sides must
     * change together.
     */
    public TTCRelationGroup(Parcel in) {
        mId = in.readString();
        mSection = in.readString();
        mName = in.readString();
        mPosition = in.readInt();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSection() {
        return mSection;
    }

    public void setSection(String section) {
        mSection = section;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public List<TTCRelationTypeGroup> getRelationTypeGroups() {
        // Each call runs a new lookup keyed by this group, so the result reflects the database at
        // call time.
        return TTGlobals.sTabtoolDB.mDBConfig.getRelationTypeGroups(this);
    }

    public static final Creator<TTCRelationGroup> CREATOR = new Creator<TTCRelationGroup>() {
        @Override
        public TTCRelationGroup[] newArray(int size) {
            return new TTCRelationGroup[size];
        }
        @Override
        public TTCRelationGroup createFromParcel(Parcel in) {
            return new TTCRelationGroup(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mSection);
        dest.writeString(mName);
        dest.writeInt(mPosition);
    }



}
