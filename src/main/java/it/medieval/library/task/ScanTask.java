package it.medieval.library.task;

import it.medieval.dualfm.SearchCriteria;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

//---------------------------------------------------------------------------
// ScanTask
//---------------------------------------------------------------------------
/**
 * @class ScanTask
 *
 * Enumerates a directory subtree into a DirectoryListing tree.
 */
public final class ScanTask extends Task
{
    /** System folders that the scan skips (/dev, /sys, /proc). */
    static final VfsPath[]      excludedDirs = new VfsPath[]
    {
        new VfsPath("/dev" ),
        new VfsPath("/sys" ),
        new VfsPath("/proc")
    };
    /** The volume to enumerate. */
    private final FileSystem fileSystem;
    /** The filter applied while scanning. */
    final SearchCriteria   filter;
    /** The path the scan starts from (copied from the ctor arg). */
    private final VfsPath            root;
    /** The tree. Also the monitor guarding {@link #result}. */
    final DirectoryListing            tree;
    /** The result. */
    private DirectoryListing          result;
    /** The number of items the filter accepted. */
    long matchCount;
    /** The number of items visited. */
    long visitedCount;

    //---------------------------------------------------------------------------
    // ScanTask.ScanTask
    //---------------------------------------------------------------------------
    public ScanTask
    (
        FileSystem fileSystem,
        VfsPath    path,
        SearchCriteria filter
    )
    {
        super();
        this.fileSystem = fileSystem;
        this.filter     = filter;
        // root is a separate VfsPath built from path, while tree receives path itself.
        this.root       = new VfsPath(path);
        // tree is also the monitor for result.
        this.tree       = new DirectoryListing(fileSystem, path);
    }

    //---------------------------------------------------------------------------
    // ScanTask.setResult
    //---------------------------------------------------------------------------
    /**
     * Publish the result.
     * @param tree the scanned tree, or null
     */
    private final void setResult(DirectoryListing tree)
    {
        // Guarded by tree, the same monitor getResult uses.
        synchronized (this.tree)
        {
            this.result = tree;
        }
        return;
    }

    //---------------------------------------------------------------------------
    // ScanTask.isExcluded
    //---------------------------------------------------------------------------
    /**
     * Retrieve whether a local entry lies under one of the excluded folders.
     * @param entry the entry, may be null
     * @return the flag
     */
    static boolean isExcluded(FsItem entry)
    {
        if (entry != null)
        {
            final FsItem item = entry.asItem();

            // Only entries on the local file system are checked; entries on other volumes are
            // never excluded.
            if (item.getFileSystem() == LocalFileSystem.getInstance())
            {
                final VfsPath path = item.getPathNamed();

                for (VfsPath dir : excludedDirs)
                {
                    // Prefix match against /dev, /sys and /proc, as VfsPath.startsWith defines it.
                    if (path.startsWith(dir))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------
    // ScanTask.getResult
    //---------------------------------------------------------------------------
    /**
     * Retrieve the scan result under the tree monitor.
     * @return the tree, or null until the scan has finished
     */
    public final DirectoryListing getResult()
    {
        synchronized (this.tree)
        {
            // Null until start finishes, and again from the beginning of each new run.
            return this.result;
        }
    }

    /** Start the operation.
     * @param listener the observer to use
     * @return true on success else false
     */
    //---------------------------------------------------------------------------
    // ScanTask.start
    //---------------------------------------------------------------------------
    @Override
    public final boolean start(Listener listener)
    {
        if (super.start(listener) == true)
        {
            // Clear the published result first so getResult returns null while the scan runs.
            this.setResult(null);
            // These counters are package-private, reachable by TreeScanner, which receives this
            // task.
            matchCount = visitedCount = 0;

            final TreeScanner scanner = new TreeScanner(this, this.root);

            // Blocks until the scan ends, then publishes tree even if the scan was cancelled.
            scanner.scan(this.fileSystem);
            this.setResult(this.tree);
            return true;
        }
        return false;
    }
}
