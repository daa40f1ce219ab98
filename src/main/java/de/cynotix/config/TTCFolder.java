/*
 * Folder of a user's package with display and edit conditions held as JSON objects, passable
 * through an Android Parcel. The parcel carries only id, name and the two conditions, in the order
 * writeToParcel writes and the Parcel constructor reads them. User and package are not carried, so
 * a rebuilt folder has them null. On each call, getFileTypes asks the global config database for
 * the file types of this folder's package and this folder.
 */
package de.cynotix.config;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTCFolder implements Parcelable {

    private String mId;
    private String mName;
    private TTMUser mUser;
    private TTMPackage mPackage;
    private JSONObject mDisplayCondition;
    private JSONObject mEditCondition;

    public TTCFolder(TTMUser user, TTMPackage pack, String id, String name) {
        mId = id;
        mName = name;
        setUser(user);
        setPackage(pack);
    }

    /**
     * The read order (id, name, display condition, edit condition) must match writeToParcel; a
     * null string means no condition.
     */
    public TTCFolder(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        try {
            String displayCondition = in.readString();
            if (displayCondition != null)
                mDisplayCondition = new JSONObject(displayCondition);
            String editCondition = in.readString();
            if (editCondition != null)
                mEditCondition = new JSONObject(editCondition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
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

    public TTMUser getUser() {
        return mUser;
    }

    public void setUser(TTMUser user) {
        mUser = user;
    }

    public TTMPackage getPackage() {
        return mPackage;
    }

    public void setPackage(TTMPackage pack) {
        mPackage = pack;
    }

    public static final Creator<TTCFolder> CREATOR = new Creator<TTCFolder>() {
        @Override
        public TTCFolder[] newArray(int size) {
            return new TTCFolder[size];
        }
        @Override
        public TTCFolder createFromParcel(Parcel in) {
            return new TTCFolder(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        if (getDisplayCondition() != null)
            dest.writeString(getDisplayCondition().toString());
        else
            dest.writeValue(null);
        if (getEditCondition() != null)
            dest.writeString(getEditCondition().toString());
        else
            dest.writeValue(null);
    }

    /**
     * Package-private cache of the latest getFileTypes result; each call overwrites it.
     */
    List<TTCFileType> mFileTypes;

    public List<TTCFileType> getFileTypes() {
        mFileTypes = TTGlobals.sTabtoolDB.mDBConfig.getFileTypesNew(mPackage,this);
        return mFileTypes;
    }
}
