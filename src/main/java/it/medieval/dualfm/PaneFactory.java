/*
 * Builds file browser panes for the local file system and picks their starting folder. An instance
 * also works as a string callback: it keeps a panel index, item and pane, and when a MIME type is
 * chosen it opens that item through main.openFile. Only the four-argument constructor fills these
 * fields.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.os.Environment;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.files.FileListAdapter;
import it.medieval.library.fs.FolderNavigator;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

public final class PaneFactory implements StringCallback {
    private AMain main;
    private int panelIndex;
    private FsItem source;
    private FileBrowser pane;

    public PaneFactory() {
    }

    PaneFactory(AMain main, int panelIndex, FsItem source, FileBrowser pane) {
        this.main = main;
        this.panelIndex = panelIndex;
        this.source = source;
        this.pane = pane;
    }

    /**
     * A null initialPath falls back to defaultPath(). The pane's filter is the SelectionSet stored
     * under sortKey.
     */
    public static FileBrowser createPane(Context context, ViewFile viewFile, String sortKey, String initialPath, String hiddenKey) {
        FolderNavigator navigator = new FolderNavigator(
            LocalFileSystem.getInstance(),
            new VfsPath(initialPath != null ? initialPath : defaultPath())
        );

        // The navigator is shared by the adapter and the browser, so both follow the same current
        // folder.
        FileListAdapter adapter = new FileListAdapter(context, navigator, viewFile, hiddenKey);

        SelectionSet storedFilter = SelectionSet.load(context, sortKey);
        adapter.setFilter(storedFilter);

        return new FileBrowser(context, viewFile, adapter, navigator, hiddenKey);
    }

    public static String defaultPath() {
        String state = Environment.getExternalStorageState();
        // A card mounted read-only still counts, so the pane starts on external storage; otherwise
        // it starts at the system root directory.
        boolean mounted = "mounted".equals(state) || "mounted_ro".equals(state);
        return mounted ? Environment.getExternalStorageDirectory().getAbsolutePath()
                       : Environment.getRootDirectory().getAbsolutePath();
    }

    public void onValue(String mimeType) {
        // The chosen MIME type goes to openFile together with the item and pane captured at
        // construction.
        main.openFile(false, panelIndex, source, pane, mimeType);
    }
}
