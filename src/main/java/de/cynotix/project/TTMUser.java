/*
 * A user holds an id, email, password, session and an active flag, is saved and deleted through
 * the shared database, and is passed between components as a Parcelable. The first constructor
 * generates a UUID as the id, while the second takes a given id; both mark the user active. delete
 * removes the database record first and then the user's storage directory. The Parcel constructor
 * reads the fields in the same order that writeToParcel writes them.
 */
package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;

import java.io.File;

public class TTMUser implements Parcelable {
    public static final int USER_ACTIVE = 1;

    private String mId;
    private String mEmail;
    private String mPassword;
    private String mSession;
    private boolean mActive;

    public TTMUser(String email, String password, String session) {
        // A fresh UUID is generated here; the four-argument constructor is used when the id is
        // already known.
        this.mId = TTGlobals.getUUID();
        this.mEmail = email;
        this.mPassword = password;
        this.mSession = session;
        this.mActive = true;
    }

    public TTMUser(String id, String email, String password, String session) {
        this.mId = id;
        this.mEmail = email;
        this.mPassword = password;
        this.mSession = session;
        this.mActive = true;
    }

    public TTMUser(Parcel parcel) {
        // Fields are read in the order writeToParcel writes them: id, email, password, session,
        // then the flag array.
        this.mId = parcel.readString();
        this.mEmail = parcel.readString();
        this.mPassword = parcel.readString();
        this.mSession = parcel.readString();
        boolean[] active = new boolean[1];

        // The active flag travels as a one-element array and is read back from index 0.
        parcel.readBooleanArray(active);
        this.mActive = active[0];
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        this.mSession = session;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    // Speichert Benutzerdaten
    public void save() {
        // Hands the whole save to saveUser, with no update-then-insert step in this class.
        TTGlobals.sTabtoolDB.saveUser(this);
    }

    // Löscht den Benutzer aus der Datenbank und sein Verzeichnis aus der Ablage
    public void delete() {
        TTGlobals.sTabtoolDB.deleteUser(this);

        // The directory path is built from this same user, so the database record and the storage
        // directory are removed for the same user.
        TTGlobals.deleteDirectory(new File(TTGlobals.getUserPath(this)));
    }

    // Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.mId);
        parcel.writeString(this.mEmail);
        parcel.writeString(this.mPassword);
        parcel.writeString(this.mSession);
        // The flag is wrapped in a one-element array to match the read in the Parcel constructor.
        parcel.writeBooleanArray(new boolean[]{this.mActive});
    }

    public static final Parcelable.Creator<TTMUser> CREATOR = new Parcelable.Creator<TTMUser>() {
        @Override
        public TTMUser[] newArray(int size) {
            return new TTMUser[size];
        }

        @Override
        public TTMUser createFromParcel(Parcel parcel) {
            return new TTMUser(parcel);
        }
    };
}
