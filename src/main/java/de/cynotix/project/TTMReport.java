/*
 * A report attachment tagged with the identifier asset.report, built on TTMFileAsset and stored
 * through the report methods of mDBAssets. The four constructors pass their arguments unchanged to
 * the matching superclass constructors and differ only in how many of entity, reportId and
 * anmerkung they supply. Each constructor sets the type identifier after the superclass call.
 */
package de.cynotix.project;

import de.cynotix.TTGlobals;

public class TTMReport extends TTMFileAsset {
    public final String TYPE = "asset.report";

    public TTMReport(TTMUser user, TTMPackage pack, TTMProject project) {
        // Superklasse aufrufen
        super(user, pack, project);

        // Anhangstyp Bericht festlegen
        this.setIdentifier(TYPE);
    }

    public TTMReport(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity) {
        // Superklasse aufrufen
        super(user, pack, project, entity);

        // Anhangstyp Bericht festlegen
        this.setIdentifier(TYPE);
    }

    public TTMReport(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String reportId) {
        // Superklasse aufrufen
        super(user, pack, project, entity, reportId);

        // Anhangstyp Bericht festlegen
        this.setIdentifier(TYPE);
    }

    public TTMReport(TTMUser user, TTMPackage pack, TTMProject project, TTMDataEntity entity, String reportId, String anmerkung) {
        // Superklasse aufrufen
        super(user, pack, project, entity, reportId, anmerkung);

        // Anhangstyp Bericht festlegen
        this.setIdentifier(TYPE);
    }

    /**
     * insert, update and delete each pass this report to the report-specific method of the assets
     * database.
     */
    public void insert() {
        TTGlobals.sTabtoolDB.mDBAssets.insertReport(this);
    }

    public void update() {
        TTGlobals.sTabtoolDB.mDBAssets.updateReport(this);
    }

    public void delete() {
        TTGlobals.sTabtoolDB.mDBAssets.deleteReport(this);
    }
}
