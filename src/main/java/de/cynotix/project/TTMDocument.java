/*
 * A document asset with identifier asset.document, stored through the document methods of the
 * asset database.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMDocument extends TTMFileAsset {
    public final String TYPE = "asset.document";

    public TTMDocument(TTMProject cProject, TTMDataEntity cEntity) {
        // User and package are taken from the project, so cProject and its package must not be
        // null.
        super(cProject.getPackage().getUser(), cProject.getPackage(), cProject, cEntity);
        this.setIdentifier(TYPE);
    }

    public TTMDocument(TTMUser cUser, TTMPackage cPackage, TTMProject cProject, TTMDataEntity cEntity) {
        super(cUser, cPackage, cProject, cEntity);
        this.setIdentifier(TYPE);
    }

    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertDocument(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updateDocument(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deleteDocument(this);
    }
}
