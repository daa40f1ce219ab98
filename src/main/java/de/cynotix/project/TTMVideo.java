/*
 * A video attachment tagged with the identifier asset.video, built on TTMFileAsset and stored
 * through the video methods of mDBAssets. The four constructors pass their arguments unchanged to
 * the matching superclass constructors and differ only in how many of entity, videoId and
 * anmerkung they supply. Each constructor sets the type identifier after the superclass call.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMVideo extends TTMFileAsset {
    public final String TYPE = "asset.video";

    public TTMVideo(TTMUser user, TTMPackage pack, TTMProject project) {
        // Superklasse aufrufen
        super(user, pack, project);

        // Anhangstyp Video festlegen
        this.setIdentifier(TYPE);
    }

    public TTMVideo(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity) {
        // Superklasse aufrufen
        super(user, pack, project, entity);

        // Anhangstyp Video festlegen
        this.setIdentifier(TYPE);
    }

    public TTMVideo(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String videoId) {
        // Superklasse aufrufen
        super(user, pack, project, entity, videoId);

        // Anhangstyp Video festlegen
        this.setIdentifier(TYPE);
    }

    public TTMVideo(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String videoId, String anmerkung) {
        // Superklasse aufrufen
        super(user, pack, project, entity, videoId, anmerkung);

        // Anhangstyp Video festlegen
        this.setIdentifier(TYPE);
    }

    /**
     * insert, update and delete each pass this video to the video-specific method of the assets
     * database.
     */
    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertVideo(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updateVideo(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deleteVideo(this);
    }
}
