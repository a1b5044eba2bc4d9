/*
 * Immutable triple that pairs a file type with two int labels, a full one and a short one.
 */
package it.medieval.dualfm;

final class TypeLabel {
    
    public final int fullLabel;
    public final int shortLabel;
    public final FileType type;
    
    public TypeLabel(int fullLabel, int shortLabel, FileType type) {
        this.fullLabel = fullLabel;
        this.shortLabel = shortLabel;
        this.type  = type;
    }
}
