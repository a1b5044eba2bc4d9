package it.medieval.dualfm;

final class SortSpec {
    
    public final int sortIndex;
    public final int sortOrder;
    public final FileType sortType;
    
    public SortSpec(int sortIndex, int sortOrder, FileType sortType) {
        this.sortIndex = sortIndex;
        this.sortOrder = sortOrder;
        this.sortType  = sortType;
    }
}
