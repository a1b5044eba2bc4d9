/*
 * Renames the first item of the shared context selection to the entered name through a RENAME
 * task, then refreshes the resolved page.
 */
package it.medieval.dualfm;

final class RenameCallback implements StringCallback {
    private AMain main;
    private final int index;
    private final FileBrowser pane;

    RenameCallback(AMain main, int index, FileBrowser pane) {
        this.main = main;
        this.index = index;
        this.pane = pane;
    }

    public final void onValue(String path) {
        // Parameters are the selection entry followed by the new name, in that order.
        Object[] params = new Object[] { main.contextSelection.getItems().firstElement(), path };
        main.startTask(index, FileAction.RENAME, params, main.resolveRefreshPage(pane, false));
    }
}
