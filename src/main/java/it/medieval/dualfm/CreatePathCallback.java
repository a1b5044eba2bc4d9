/*
 * Takes the path typed for a new folder and starts a CREATEPATH task on the given panel, choosing
 * which page refreshes afterwards.
 */
package it.medieval.dualfm;

final class CreatePathCallback implements StringCallback {
    private AMain main;
    private final int index;
    private final FileBrowser pane;

    CreatePathCallback(AMain main, int index, FileBrowser pane) {
        this.main = main;
        this.index = index;
        this.pane = pane;
    }

    public final void onValue(String path) {
        main.startTask(index, FileAction.CREATEPATH, path, main.resolveRefreshPage(pane, false));
    }
}
