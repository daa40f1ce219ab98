/*
 * An audio asset: a TTMFileAsset whose identifier is fixed to asset.audio and whose storage goes
 * through the audio methods of the asset database.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMAudio extends TTMFileAsset {
    /**
     * TYPE is an instance field, not static; every constructor copies it into the identifier after
     * the super constructor returns.
     */
    public final String TYPE = "asset.audio";

    public TTMAudio(TTMUser cUser, TTMPackage cPackage, TTMProject cProject) {
        super(cUser, cPackage, cProject);
        this.setIdentifier(TYPE);
    }

    public TTMAudio(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity) {
        super(cUser, cPackage, cProject, cEntity);
        this.setIdentifier(TYPE);
    }

    public TTMAudio(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity, String sId) {
        super(cUser, cPackage, cProject, cEntity, sId);
        this.setIdentifier(TYPE);
    }

    public TTMAudio(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity, String sId, String sName) {
        super(cUser, cPackage, cProject, cEntity, sId, sName);
        this.setIdentifier(TYPE);
    }

    /**
     * There is no save here, so callers choose insert for a new record and update for an existing
     * one.
     */
    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertAudio(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updateAudio(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deleteAudio(this);
    }
}
