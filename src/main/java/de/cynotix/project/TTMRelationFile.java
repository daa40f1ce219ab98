/*
 * Wraps a file together with the relation type it is reached through, whether it lies on the super
 * side, and a selection flag. New wrappers start selected, while the super flag stays false and
 * the relation stays null until they are set.
 */
package de.cynotix.project;

import de.cynotix.config.TTCRelationType;

public class TTMRelationFile {
    private TTMFile mFile;
    private boolean mSuper;
    private TTCRelationType mRelation;
    private boolean mSelected;

    public TTMRelationFile(TTMFile file) {
        this.mFile = file;
        // Selection defaults to true; the super flag keeps the Java default of false.
        this.mSelected = true;
    }

    public TTMFile getFile() {
        return mFile;
    }

    public void setFile(TTMFile file) {
        this.mFile = file;
    }

    public TTCRelationType getRelation() {
        return mRelation;
    }

    public void setRelation(TTCRelationType relation) {
        this.mRelation = relation;
    }

    public boolean isSuper() {
        return mSuper;
    }

    public void setSuper(boolean superr) {
        this.mSuper = superr;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Writes the flag that isSelected returns.
     */
    public void setmSelected(boolean selected) {
        this.mSelected = selected;
    }
}
