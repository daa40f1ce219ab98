/*
 * A project is a data entity inside a package, with a size, server and tablet sync values, a state
 * code and a project-type configuration. evalPattern builds a display name from the configured
 * pattern by replacing each bracketed placeholder with an atom value formatted by attribute type,
 * or with the name of a related file. When that result is empty, it falls back to attribute
 * labels. save updates and inserts when no row was changed. The Parcel constructor mirrors
 * writeToParcel field by field, but the config is not written, so a recreated project has no
 * config until setConfig is called.
 */
package de.cynotix.project;

import android.os.Parcel;
import android.os.Parcelable;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCAttribute;
import de.cynotix.config.TTCProjectType;
import de.cynotix.config.TTCRelationType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTMProject extends TTMDataEntity implements Parcelable {
    /**
     * These state codes are stored in mState; TTMPackage uses CREATED and SELECTED to filter its
     * project lists.
     */
    public static final int CREATED = 0;
    public static final int SELECTED = 1;
    public static final int DISABLED = 2;
    public static final int REMARK_DELETED = 3;

    private long mSize;
    private long mSyncServer;
    private long mSyncTablet;
    private int mState;
    private boolean mSyncing;
    private String mUserContact;
    private TTCProjectType mConfig;

    public TTMProject(TTMPackage ttmPackage) {
        // Userprojekt initialisieren
        super(ttmPackage);
    }

    /**
     * The package is read first and carries its user nested inside it; every later field follows
     * the write order of writeToParcel.
     */
    public TTMProject(Parcel parcel) {
        // Jetzt die Eigenschaften wiederherstellen
        this.setPackage((TTMPackage) parcel.readParcelable(TTMPackage.class.getClassLoader()));
        this.setId(parcel.readString());
        this.setName(parcel.readString());
        this.setCreatedAt(parcel.readLong());
        this.setChangedAt(parcel.readLong());
        this.mSize = parcel.readLong();
        this.mSyncServer = parcel.readLong();
        this.mSyncTablet = parcel.readLong();
        this.mState = parcel.readInt();
        // The single flag is read before the user contact because writeToParcel writes them in
        // that order.
        boolean[] sync = new boolean[1];

        parcel.readBooleanArray(sync);
        this.setUserContact(parcel.readString());
        this.mSyncing = sync[0];
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public long getSyncServer() {
        return mSyncServer;
    }

    public void setSyncServer(long syncServer) {
        this.mSyncServer = syncServer;
    }

    /**
     * Unlike getSyncServer, this reloads the server sync value from the database for this
     * project's user and id, and stores it in the field before returning it.
     */
    public long getSyncServer2() {
        this.mSyncServer = TTGlobals.sTabtoolDB.getProjectSyncSrv(this.getPackage().getUser(), this.getId());
        return mSyncServer;
    }

    public long getSyncTablet() {
        return mSyncTablet;
    }

    /**
     * Reloads the tablet sync value from the database and caches it in the field, unlike the plain
     * getSyncTablet.
     */
    public long getSyncTablet2() {
        this.mSyncTablet = TTGlobals.sTabtoolDB.getProjectSyncTab(this.getPackage().getUser(), this.getId());
        return mSyncTablet;
    }

    public void setSyncTablet(long syncTablet) {
        this.mSyncTablet = syncTablet;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public boolean isSyncing() {
        return mSyncing;
    }

    public void setSyncing(boolean syncing) {
        this.mSyncing = syncing;
    }

    public String getUserContact() {
        return mUserContact;
    }

    public void setUserContact(String userContact) {
        this.mUserContact = userContact;
    }

    /**
     * Returns the stored project type, which is null until setConfig is called; evalPattern reads
     * the pattern from it.
     */
    @Override
    public TTCProjectType getConfig() {
        return mConfig;
    }

    public void setConfig(TTCProjectType config) {
        this.mConfig = config;
    }

    //
    // Wertet das konfigurierte Muster zur Erstellung des Projektnamens aus
    //
    public String evalPattern() {
        // evalName starts as the raw pattern and receives each replacement, while matching runs
        // over the unchanged pattern so that inserted values are never scanned as placeholders.
        String evalName = mConfig.getPattern();
        // Matches a bracketed key made of letters, digits and hyphens, for example [street-no]; an
        // empty [] also matches.
        Pattern pKey = Pattern.compile("\\[{1}([a-zA-Z0-9-]*)\\]{1}");
        Matcher mKey = pKey.matcher(mConfig.getPattern());

        //   Alle Platzhalter des Musters durch ihre Werte ersetzen
        while (mKey.find()) {
            String fullKey = mKey.group();
            // Strips the surrounding brackets, so [street] becomes street.
            String atomId = fullKey.substring(1, fullKey.length() - 1);
            TTMAtom atomForName = TTGlobals.sTabtoolDB.getAtom(this, this, atomId);

            if (atomForName != null) {
                TTCAttribute attrForName = atomForName.getConfig();
                if (attrForName != null) {
                    String atomValue = atomForName.getValue();

                    // Wert für Name aufbereiten
                    if (attrForName.getType().equals("time")) {
                        // Time values are in seconds. For example, 5430 gives 1 hour and (5430 -
                        // 3600) / 60 = 30 minutes, shown as 1:30.
                        int hours = Integer.parseInt(atomValue) / 3600;
                        int minutes = (Integer.parseInt(atomValue) - (hours * 3600)) / 60;
                        atomValue = hours + ":" + String.format("%02d", minutes);
                    }
                    // Date values are Unix seconds and are multiplied by 1000 for the formatter;
                    // -1 means no date and becomes the marker text Kein Termin, which is handled
                    // again after the loop.
                    if (attrForName.getType().equals("date") || attrForName.getType().equals("deadline")) {
                        if (!atomValue.equals("-1")) {
                            long timestamp = Long.parseLong(atomValue) * 1000;
                            atomValue = TTGlobals.DF_DATE.format(timestamp);
                        } else {
                            atomValue = "Kein Termin";
                        }
                    }
                    if (attrForName.getType().equals("datetime")) {
                        if (!atomValue.equals("-1")) {
                            long timestamp = Long.parseLong(atomValue) * 1000;
                            atomValue = TTGlobals.DF_DATE_TIME.format(timestamp);
                        } else {
                            atomValue = "Kein Termin";
                        }
                    }
                    // Durations use the same seconds-to-h:mm conversion as time values.
                    if (attrForName.getType().equals("duration")) {
                        int hours = Integer.parseInt(atomValue) / 3600;
                        int minutes = (Integer.parseInt(atomValue) - (hours * 3600)) / 60;
                        atomValue = hours + ":" + String.format("%02d", minutes);
                    }
                    // Dropdown values are keys into the attribute's list map; a key not in the map
                    // gives null.
                    if (attrForName.getType().equals("dropdown")) {
                        atomValue = (String) attrForName.getListMap().get(atomValue);
                    }

                    // When the value is null, the placeholder stays in the name unchanged.
                    if (atomValue != null) {
                        evalName = evalName.replace(fullKey, atomValue);
                    }
                }
            } else { // Evtl. ist eine Datei als Relation vorhanden, sie als Ersatz verwenden
                // When no atom exists for the key, the key is looked up as a relation type id in
                // this package.
                TTCRelationType relType = TTGlobals.sTabtoolDB.mDBConfig.getRelationType(this.getPackage(), atomId);
                if (relType != null) {
                    //   Zuerst kommt die Oberdatei in Frage
                    TTMFile superFile = TTGlobals.sTabtoolDB.getSuperRelationFile(this.getPackage().getUser(), this.getPackage(), this, relType.getId(), this.getId());

                    if (superFile != null) {
                        // Der Ersatz besteht entweder aus dem Namen der Datei oder ihrem ausgewerteten Muster
                        String pattern = superFile.getName();
                        // A file without a name contributes its own evaluated pattern instead.
                        if (pattern == null) {
                            pattern = superFile.evalPattern();
                        }
                        // Der Ersatz wird in den Projektnamen eingetragen
                        evalName = evalName.replace(fullKey, pattern);
                    } else { // Nun wird die Unterdatei verwendet
                        TTMFile subFile = TTGlobals.sTabtoolDB.getSubRelationFile(this.getPackage().getUser(), this.getPackage(), this, relType.getId(), this.getId());

                        if (subFile != null) {
                            // Der Ersatz besteht entweder aus dem Namen der Datei oder ihrem ausgewerteten Muster
                            String pattern = subFile.getName();
                            if (pattern == null) {
                                pattern = subFile.evalPattern();
                            }
                            // Der Ersatz wird in den Projektnamen eingetragen
                            evalName = evalName.replace(fullKey, pattern);
                        } else {
                            // When neither a super file nor a sub file is related, the placeholder
                            // is removed.
                            evalName = evalName.replace(fullKey, "");
                        }
                    }
                } else {
                    // A key that is neither an atom nor a relation type is removed from the name.
                    evalName = evalName.replace(fullKey, "");
                }
            }
        }

        // The same character set is trimmed before and after the marker text is replaced by a
        // space.
        evalName = trim(evalName, ",. \\[\\]-");
        evalName = evalName.replace("Kein Termin", " ");
        evalName = trim(evalName, ",. \\[\\]-");
        // If nothing is left, the name is rebuilt from the raw pattern, with each known attribute
        // key replaced by its label in brackets; for example, [street] becomes [Street] when that
        // attribute is named Street.
        if (evalName.length() == 0) {
            evalName = mConfig.getPattern();
            pKey = Pattern.compile("\\[{1}([a-zA-Z0-9-]*)\\]{1}");
            mKey = pKey.matcher(mConfig.getPattern());

            //   Leerer Name: Platzhalter durch die Attributsbezeichnungen ersetzen
            while (mKey.find()) {
                String fullKey = mKey.group();
                String atomId = fullKey.substring(1, fullKey.length() - 1);

                // Keys without a configured attribute stay as raw placeholders in this fallback.
                if (TTGlobals.sTabtoolDB.mDBConfig.getAttribute(this.getPackage().getUser(), this.getPackage(), atomId) != null) {
                    //   Als Ersatz wird die Attributsbezeichnung verwendet
                    evalName = evalName.replace(fullKey, "[" + TTGlobals.sTabtoolDB.mDBConfig.getAttribute(this.getPackage().getUser(), this.getPackage(), atomId).getName() + "]");
                }
            }
        }
        return evalName;
    }

    //
    // Speichert die Projektdaten in der Datenbank
    //
    public void save() {
        // Vorgangsdaten sichern
        if (TTGlobals.sTabtoolDB.updateProject(this) == 0) {
            // The return value of updateProject is taken as the number of changed rows, and zero
            // triggers the insert.
            TTGlobals.sTabtoolDB.insertProject(this);
        }
    }

    //
    // Löscht das Projekt aus der Datenbank
    //
    public void delete() {
        TTGlobals.sTabtoolDB.deleteProject(this);
    }

    @Override
    public boolean equals(Object object) {
        boolean sameId = false;
        // Projects are compared by id only.
        TTMProject project = (TTMProject) object;

        if (project.getId().equals(this.getId())) {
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
        // This write order defines the read order in the Parcel constructor; the package is
        // written as a nested Parcelable.
        parcel.writeParcelable(this.getPackage(), i);
        parcel.writeString(this.getId());
        parcel.writeString(this.getName());
        parcel.writeLong(this.getCreatedAt());
        parcel.writeLong(this.getChangedAt());
        parcel.writeLong(this.mSize);
        parcel.writeLong(this.mSyncServer);
        parcel.writeLong(this.mSyncTablet);
        parcel.writeInt(this.mState);
        // The flag is wrapped in a one-element array and read back from index 0.
        parcel.writeBooleanArray(new boolean[]{this.mSyncing});
        parcel.writeString(this.getUserContact());
    }

    public static final Parcelable.Creator<TTMProject> CREATOR = new Parcelable.Creator<TTMProject>() {
        @Override
        public TTMProject[] newArray(int size) {
            return new TTMProject[size];
        }

        @Override
        public TTMProject createFromParcel(Parcel parcel) {
            return new TTMProject(parcel);
        }
    };
}
