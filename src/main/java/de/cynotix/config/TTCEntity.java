/*
 * Abstract base for configured entity kinds, holding id, names, description, pattern, structure,
 * sort text and an access number for one user and package. Attribute groups and super and sub
 * relation types are read from the global config database, keyed by this entity, on each getter
 * call and written into their fields. The structure text is a JSON array. getEntitySections parses
 * it once and caches it as strings, while getEntitySectionsNew parses it afresh each time.
 */
package de.cynotix.config;

import de.cynotix.TTGlobals;
import de.cynotix.project.TTMPackage;
import de.cynotix.project.TTMUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class TTCEntity  {

    private String mId;
    private String mName;
    private String mNamePlural;
    private String mDescription;
    private String mPattern;
    /**
     * JSON array text; after the first getEntitySections call, the cached list no longer follows
     * changes made through setStructure.
     */
    private String mStructure;
    private String mSort;
    private int mAccess;
    private TTMUser mUser;
    private TTMPackage mPackage;
    private List<TTCAttributeGroup> mAttributeGroups;
    private List<TTCRelationType> mSuperRelationTypes;
    private List<TTCRelationType> mSubRelationTypes;
    private List<String> mEntitySections;

    /**
     * Leaves every field unset: references are null and access is 0.
     */
    public TTCEntity() {
        super();
    }

    public TTCEntity(TTMUser user, TTMPackage pack, String id, String name) {
        super();
        mId = id;
        mName = name;
        mUser = user;
        mPackage = pack;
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

    public String getNamePlural() {
        return mNamePlural;
    }

    public void setNamePlural(String namePlural) {
        mNamePlural = namePlural;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getPattern() {
        return mPattern;
    }

    public void setPattern(String pattern) {
        mPattern = pattern;
    }

    public String getStructure() {
        return mStructure;
    }

    public void setStructure(String structure) {
        mStructure = structure;
    }

    public String getSort() {
        return mSort;
    }

    public void setSort(String sort) {
        mSort = sort;
    }

    public int getAccess() {
        return mAccess;
    }

    public void setAccess(int access) {
        mAccess = access;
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

    public List<TTCAttributeGroup> getAttributeGroups() {
        mAttributeGroups =  TTGlobals.sTabtoolDB.mDBConfig.getAttributeGroups(this);
        return mAttributeGroups;
    }

    public List<TTCRelationType> getSuperRelationTypes() {
        mSuperRelationTypes = TTGlobals.sTabtoolDB.mDBConfig.getSuperRelationTypes(this);
        return mSuperRelationTypes;
    }

    public List<TTCRelationType> getSubRelationTypes() {
        mSubRelationTypes = TTGlobals.sTabtoolDB.mDBConfig.getSubRelationTypes(this);
        return mSubRelationTypes;
    }

    public List<String> getEntitySections() {
        if (mEntitySections == null) {
            try {
                // The list is created before parsing starts, so a parse error caches and returns
                // whatever was added so far: possibly empty, but never null.
                mEntitySections = new ArrayList<>();
                JSONArray array = new JSONArray(mStructure);
                for (int i = 0; i < array.length(); i++) {
                    // Each element becomes its toString text; for example, ["info", 2] gives
                    // "info" and "2", and a nested object becomes its JSON text.
                    mEntitySections.add(array.get(i).toString());
                }
            } catch (JSONException e) {
            }
        }
        return mEntitySections;
    }

    /**
     * Parses mStructure on every call without caching; a parse error leaves the empty array
     * created above as the result.
     */
    public JSONArray getEntitySectionsNew() {
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(mStructure);
        } catch (JSONException e) {
        }

        return array;
    }
}
