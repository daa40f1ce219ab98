/*
 * Evaluates JSON condition trees from the configuration against one project and, optionally, one
 * data entity. Each node has a "type", and "and", "or" and "not" nodes recurse into "lhs"/"rhs" or
 * "sub". Leaf types test a literal boolean, membership of the project id in a list,
 * cross-reference counts, attribute values read through TTGlobals.sTabtoolDB, relations, or
 * creation time. Any exception during evaluation is printed and counted as false, so a malformed
 * node fails closed. evaluateTypeCondition accepts only the logical, boolean and project_in types;
 * evaluateCondition accepts every type listed here.
 */
package de.cynotix.utils;

import de.cynotix.TTGlobals;
import de.cynotix.config.TTCEntity;
import de.cynotix.config.TTCFileType;
import de.cynotix.fragment.TTProjectFragment;
import de.cynotix.project.TTMDataEntity;
import de.cynotix.project.TTMFile;
import de.cynotix.project.TTMProject;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TTConditional {
    private TTMProject mProject;

    private TTCEntity mFileType;
    /**
     * Null when built with the project-only constructor; entity-based conditions then throw inside
     * the try and come out false.
     */
    private TTMDataEntity mEntity;

    public TTConditional(TTMProject project, TTCFileType fileType) {
        this.mProject = project;
        this.mFileType = fileType;
    }

    /**
     * The file type used for cross-reference counts is taken from entity.getConfig().
     */
    public TTConditional(TTMProject project, TTMDataEntity entity, TTCEntity fileType) {
        this.mProject = project;
        this.mEntity = entity;
        this.mFileType = entity.getConfig();
    }

    public boolean evaluateTypeCondition(JSONObject condition) {
        try {
            String type = condition.getString("type");
            // An unrecognised type leaves the index at -1, so no branch matches and the method
            // returns false.
            int typeIndex = -1;
            switch (type) {
                case "and":
                    typeIndex = 0;
                    break;
                case "or":
                    typeIndex = 1;
                    break;
                case "not":
                    typeIndex = 2;
                    break;
                case "boolean":
                    typeIndex = 3;
                    break;
                case "project_in":
                    typeIndex = 4;
                    break;
            }

            if (typeIndex == 0) {
                // Both sides are always evaluated; a missing "rhs" throws and makes the whole node
                // false even when "lhs" is false.
                boolean left = this.evaluateTypeCondition(condition.getJSONObject("lhs"));
                boolean right = this.evaluateTypeCondition(condition.getJSONObject("rhs"));
                return left && right;
            } else if (typeIndex == 1) {
                boolean left = this.evaluateTypeCondition(condition.getJSONObject("lhs"));
                boolean right = this.evaluateTypeCondition(condition.getJSONObject("rhs"));
                return left || right;
            } else if (typeIndex == 2) {
                return !this.evaluateTypeCondition(condition.getJSONObject("sub"));
            } else if (typeIndex == 3) {
                String value = condition.getString("val");
                return value.equals("true");
            } else if (typeIndex == 4) {
                // project_ids may arrive as a JSON array string; strip quotes, brackets and whitespace
                String[] value = condition.getString("project_ids").replaceAll("[\\\"\\[\\]\\s]", "").split(",");
                // For example '["p1", "p2"]' becomes "p1,p2" and then the list [p1, p2], which is
                // then searched for the project's id.
                List<String> ids = Arrays.asList(value);
                return ids.contains(mProject.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean evaluateCondition(JSONObject condition) {
        // A missing condition means no restriction, so it passes.
        if (condition == null) {
            return true;
        }
        try {
            String type = condition.getString("type");
            switch (type) {
                case "and":
                    boolean left = this.evaluateCondition(condition.getJSONObject("lhs"));
                    boolean right = this.evaluateCondition(condition.getJSONObject("rhs"));
                    return left && right;
                case "or":
                    left = this.evaluateCondition(condition.getJSONObject("lhs"));
                    right = this.evaluateCondition(condition.getJSONObject("rhs"));
                    return (left || right);
                case "not":
                    return !this.evaluateCondition(condition.getJSONObject("sub"));
                case "user_crossreferenced":
                    // Without a file type the case breaks out and the result is false.
                    if (this.mFileType != null) {
                        int c = 0;
                        // Without an entity the count covers the whole package; with one it uses
                        // the overload that also takes the entity id.
                        if (mEntity == null) {
                            c = TTGlobals.sTabtoolDB.countUserCrossReferenced(mProject.getPackage().getUser(), mProject.getPackage(), mProject.getUserContact(), mFileType.getId());
                        } else {
                            c = TTGlobals.sTabtoolDB.countUserCrossReferenced(mProject.getPackage().getUser(), mProject.getPackage(), mEntity.getId(), mProject.getUserContact(), mFileType.getId());
                        }
                        return (c > 0);
                    }
                    break;
                case "boolean":
                    String value = condition.getString("val");
                    return value.equals("true");
                case "project_in":
                    String[] value2 = condition.getString("project_ids").replaceAll("[\\\"\\[\\]\\s]", "").split(",");
                    List<String> ids = Arrays.asList(value2);
                    return ids.contains(mProject.getId());
                case "attribute_equal":
                    if (condition.has("in_relation")) {
                        JSONObject inRelation = condition.getJSONObject("in_relation");
                        String relationType = inRelation.getString("id");
                        String relationDirection = inRelation.getString("side");
                        int comparisonValue = condition.getInt("val");
                        List<TTMFile> ttmFiles;
                        // A "super" side reads sub files and any other side reads super files;
                        // only the first file returned is checked.
                        if (relationDirection.equals("super")) {
                            ttmFiles = TTGlobals.sTabtoolDB.getSubFiles(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity, relationType);
                        } else {
                            ttmFiles = TTGlobals.sTabtoolDB.getSuperFiles(mProject.getPackage().getUser(), mProject.getPackage(), mProject, mEntity, relationType);
                        }
                        if (ttmFiles.size() > 0) {
                            TTMFile file = ttmFiles.get(0);
                            String val = getAttributeValueSafe(file, condition.getString("id"));
                            // "true" maps to 1 and "false" to 0, and anything else is parsed as an
                            // int. So val 1 against "true" gives 1 == 1, which is true. A
                            // non-numeric value throws and yields false.
                            int attributeValue = (val.equals("true")) ? 1 : ((val.equals("false")) ? 0 : Integer.parseInt(val));
                            return comparisonValue == attributeValue;
                        }
                        // no related file: condition counts as fulfilled
                        return true;
                    } else {
                        int comparisonValue = condition.getInt("val");
                        String aval = getAttributeValueSafe(condition.getString("id"));
                        int attributeValue = (aval.equals("true")) ? 1 : ((aval.equals("false")) ? 0 : Integer.parseInt(aval));
                        return comparisonValue == attributeValue;
                    }
                case "cr_relation":
                    // A cr_relation node without a "relation" object evaluates to false.
                    if (condition.has("relation")) {
                        JSONObject relation = condition.getJSONObject("relation");
                        String relationType = relation.getString("id");
                        String relationDirection = relation.getString("side");
                        return mEntity.hasRelation(relationType, relationDirection);
                    }
                    break;
                case "file_created":
                    // The threshold is read as an int and widened to long before it is compared
                    // with the entity's creation value.
                    long comparisonValueDate = condition.getInt("val");
                    long fileCreated = mEntity.getCreatedAt();
                    String operator = condition.getString("operator");
                    // Only "new_than" is handled; every other operator returns false.
                    if (operator.equals("new_than")) {
                        return fileCreated > comparisonValueDate;
                    }
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caches in the static map on TTProjectFragment, keyed by attribute id alone, so a hit is
     * returned whatever mProject or mEntity are. Empty results are not cached and are read again
     * next time.
     */
    private String getAttributeValue(String attid) {
        if (TTProjectFragment.mAttributeValueMap.get(attid) != null) {
            return TTProjectFragment.mAttributeValueMap.get(attid);
        }
        String result = TTGlobals.sTabtoolDB.getAtomValue(mProject, mEntity, attid);
        if (!result.equals("")) {
            TTProjectFragment.mAttributeValueMap.put(attid, result);
        }
        return result;
    }

    /**
     * Reads straight from the database and bypasses the shared cache.
     */
    private String getAttributeValueSafe(String attid) {
        return TTGlobals.sTabtoolDB.getAtomValue(mProject, mEntity, attid);
    }

    /**
     * Reads the attribute of a given entity, such as a related file, within mProject.
     */
    private String getAttributeValueSafe(TTMDataEntity entity, String attid) {
        return TTGlobals.sTabtoolDB.getAtomValue(mProject, entity, attid);
    }
}
