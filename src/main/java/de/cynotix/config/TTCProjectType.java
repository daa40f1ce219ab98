/*
 * Project type entity that adds display and edit conditions, held as JSON objects, to TTCEntity.
 * Identity, structure and the database-backed lookups of attribute groups and relation types come
 * from the base class. Unlike TTCFileType, it is not parcelable.
 */
package de.cynotix.config;

import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import org.json.JSONObject;

public class TTCProjectType extends TTCEntity {

    private JSONObject mDisplayCondition;
    private JSONObject mEditCondition;

    public TTCProjectType(TTMUser user, TTMPackage pack, String id, String name) {
        super(user, pack, id, name);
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

}
