/*
 * A signature attachment tagged with the identifier asset.signature, built on TTMFileAsset and
 * stored through the signature methods of mDBAssets. The four constructors forward their arguments
 * unchanged to the matching superclass constructors and differ only in whether entity, signatureId
 * and label are supplied. Each constructor sets the type identifier after the superclass call.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMSignature extends TTMFileAsset {
    public final String TYPE = "asset.signature";

    public TTMSignature(TTMUser user, TTMPackage pack, TTMProject project) {
        // Superklasse aufrufen
        super(user, pack, project);

        // Anhangstyp Unterschrift festlegen
        this.setIdentifier(TYPE);
    }

    public TTMSignature(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity) {
        // Superklasse aufrufen
        super(user, pack, project, entity);

        // Anhangstyp Unterschrift festlegen
        this.setIdentifier(TYPE);
    }

    public TTMSignature(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String signatureId) {
        // Superklasse aufrufen
        super(user, pack, project, entity, signatureId);

        // Anhangstyp Unterschrift festlegen
        this.setIdentifier(TYPE);
    }

    public TTMSignature(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String signatureId, String label) {
        // Superklasse aufrufen
        super(user, pack, project, entity, signatureId, label);

        // Anhangstyp Unterschrift festlegen
        this.setIdentifier(TYPE);
    }

    /**
     * insert, update and delete each pass this signature to the signature-specific method of the
     * assets database.
     */
    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertSignature(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updateSignature(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deleteSignature(this);
    }
}
