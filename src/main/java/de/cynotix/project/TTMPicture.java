/*
 * A picture attachment of a project, tagged with the identifier asset.picture and stored through
 * the assets part of the database. Both constructors take the user and package from the project,
 * and the first one also uses the project itself as the owning entity.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMPicture extends TTMFileAsset {
    public final String TYPE = "asset.picture";

    public TTMPicture(TTMProject project) {
        // Superclass aufrufen
        super(project.getPackage().getUser(), project.getPackage(), project, project);

        // Anhangstyp Bild festlegen
        this.setIdentifier(TYPE);
    }

    public TTMPicture(TTMProject project, TTMDataEntity entity) {
        // Superclass aufrufen
        super(project.getPackage().getUser(), project.getPackage(), project, entity);

        // Anhangstyp Bild festlegen
        this.setIdentifier(TYPE);
    }

    /**
     * insert, update and delete each pass this object to the matching picture method of mDBAssets.
     */
    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertPicture(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updatePicture(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deletePicture(this);
    }
}
