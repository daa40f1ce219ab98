/*
 * File type entity that adds a folder name and its own display and edit conditions to TTCEntity,
 * and can be passed through an Android Parcel. Only id, name, folder and the two conditions travel
 * in the parcel. An object rebuilt by the Parcel constructor therefore has no user, package,
 * structure or other base fields set.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import org.json.JSONObject;

public class TTCFileType extends TTCEntity implements Parcelable {

    private String mFolder;
    private JSONObject mDisplayCondition;
    private JSONObject mEditCondition;

    public TTCFileType(TTMUser user, TTMPackage pack, String id, String name) {
        super(user, pack, id, name);
    }

    /**
     * Reads id, name, folder, display condition and edit condition in exactly the order
     * writeToParcel writes them; changing one side needs the same change on the other.
     */
    public TTCFileType(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        mFolder = in.readString();
        try {
            String displayCondition = in.readString();
            // A null string stands for no condition.
            if (displayCondition!=null)
                mDisplayCondition = new JSONObject(displayCondition);
            String editCondition = in.readString();
            if (editCondition != null)
                mEditCondition = new JSONObject(editCondition);
        } catch (Exception el) {
            el.printStackTrace();
        }
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public JSONObject getDisplayCondition() {
        return mDisplayCondition;
    }

    public void setDisplayCondition(JSONObject displayCondition) {
        mDisplayCondition = displayCondition;
    }

    public JSONObject getEditCondition() {
        return mEditCondition;
    }

    public void setEditCondition(JSONObject editCondition) {
        mEditCondition = editCondition;
    }

    public static final Creator<TTCFileType> CREATOR = new Creator<TTCFileType>() {
        @Override
        public TTCFileType[] newArray(int size) {
            return new TTCFileType[size];
        }
        @Override
        public TTCFileType createFromParcel(Parcel in) {
            return new TTCFileType(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(mFolder);
        if (getDisplayCondition() != null)
            dest.writeString(getDisplayCondition().toString());
        else
            dest.writeValue(null);
        if (getEditCondition() != null)
            dest.writeString(getEditCondition().toString());
        else
            dest.writeValue(null);
    }

}
