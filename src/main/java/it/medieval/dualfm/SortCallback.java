package it.medieval.dualfm;

final class SortCallback implements SelectionListener {
    private AMain main;
    private final FileBrowser pane;
    private final int index;

    SortCallback(AMain main, FileBrowser pane, int index) {
        this.main = main;
        this.pane = pane;
        this.index = index;
    }

    public final void onSelectionChanged(SelectionSet selection) {
        // SortDialog passes null on Cancel or back, so nothing is saved or sorted. Any pane other
        // than localPage is stored under sort_remote.
        if (selection != null) {
            // Determine key based on whether pane is local or remote
            String cacheKey = (pane == main.localPage) ? "sort_local" : "sort_remote";
            
            // Store the sort settings under that key
            SelectionSet.save(main, cacheKey, selection);
            
            // Start sorting task
            main.startTask(index, FileAction.SORT, selection, null);
        }
    }
}
