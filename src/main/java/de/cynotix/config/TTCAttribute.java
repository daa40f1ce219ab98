/*
 * Holds the settings of one configurable attribute. It is created with only an id and a name, and
 * its type, default and proposed values, list, group, sync trigger, and display, edit and
 * conditional-list JSON are filled in afterwards through setters. The list is kept as JSON text
 * and becomes an ordered key-to-value map only when getListMap is called.
 */
package de.cynotix.config;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCAttribute {
    private String mId;
    private String mName;
    private String mType;
    private String mDefaultValue;
    private String mProposedValues;
    /**
     * JSON array text that getListMap reads; getList returns it unparsed.
     */
    private String mList;
    private String mGroup;
    private JSONArray mConditionalLists;
    private String mTriggerSync;
    private JSONObject mDisplayCondition;
    private JSONObject mEditCondition;

    public TTCAttribute(String id, String name) {
        mId = id;
        mName = name;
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

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getList() {
        return mList;
    }

    /**
     * Parses mList as a JSON array of objects, each with string fields "key" and "value", in array
     * order. For example, [{"key":"a","value":"A"},{"key":"b","value":"B"}] gives {a=A, b=B}. A
     * repeated key keeps its first position but takes the later value.
     */
    public LinkedHashMap getListMap() {
        LinkedHashMap<String,String> listMap = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(mList);
            for (int i = 0; i < array.length(); i++) {
                listMap.put(array.getJSONObject(i).getString("key"), array.getJSONObject(i).getString("value"));
            }
        } catch (JSONException e) {
            // A parse error or a missing field is only printed, so the caller gets the entries
            // read before the error, which may be an empty map.
            e.printStackTrace();
        }
        return listMap;
    }

    public void setList(String list) {
        mList = list;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(String value) {
        mDefaultValue = value;
    }

    public String getProposedValues() {
        return mProposedValues;
    }

    public void setProposedValues(String values) {
        mProposedValues = values;
    }

    public String getGroup() {
        return mGroup;
    }

    public void setGroup(String group) {
        mGroup = group;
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

    public String getTriggerSync() {
        return mTriggerSync;
    }

    public void setTriggerSync(String triggerSync) {
        mTriggerSync = triggerSync;
    }

    public JSONArray getConditionalLists() {
        return mConditionalLists;
    }

    public void setConditionalLists(JSONArray cl) {
        mConditionalLists = cl;
    }

}
