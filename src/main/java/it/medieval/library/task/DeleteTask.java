/*
 * Deletes every folder and file in a listing. Each folder is first deleted directly; if that fails
 * it is listed, emptied by recursion and deleted again, and the listing's files are deleted after
 * its folders. Every failure is swallowed and every notification is unforced, so the listener only
 * sees throttled location and name changes. start runs synchronously and returns true however many
 * deletions fail; cancel makes the loops pass over the remaining entries.
 */
package it.medieval.library.task;

import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

//---------------------------------------------------------------------------
// DeleteTask
//---------------------------------------------------------------------------
/**
 * @class DeleteTask
 */
public final class DeleteTask extends Task
{
    private final DirectoryListing root;

    //---------------------------------------------------------------------------
    // DeleteTask.DeleteTask
    //---------------------------------------------------------------------------
    public DeleteTask(DirectoryListing root)
    {
        this.root = root;
    }

    //---------------------------------------------------------------------------
    // DeleteTask.deleteTree
    //---------------------------------------------------------------------------
    private final void deleteTree(DirectoryListing listing)
    {
        for (FsItem dir : listing.getFolders())
        {
            // continue rather than break: after cancel the remaining entries are passed over
            // without being touched.
            if (!this.isRunning())
            {
                continue;
            }
            if (!this.isRunning())
            {
                continue;
            }
            this.setLocation(dir.getPath());
            this.setCurrentName(null);
            this.notifyListener(false);

            boolean deleted = false;

            try
            {
                // Try deleting the folder directly.
                deleted = dir.getFileSystem().delete(dir.getPath(), dir.getName());
            }
            catch (Throwable e)
            {
            }
            if (deleted == false)
            {
                // Otherwise empty it first, then delete it again.
                final VfsPath full = dir.getPath();

                try
                {
                    // full is turned into the folder's own path to list its contents, then moveUp
                    // returns it to the parent for the retry.
                    full.append(dir.getName());
                    this.setLocation(full);
                    this.setCurrentName(null);
                    this.notifyListener(false);
                    try
                    {
                        // If listing fails, the contents stay and the second delete below is still
                        // attempted.
                        this.deleteTree(dir.getFileSystem().listFolder(full));
                    }
                    catch (Throwable exc)
                    {
                    }
                    full.moveUp();
                    this.setLocation(full);
                    this.setCurrentName(null);
                    this.notifyListener(false);
                    // The result of this second attempt is not used; a folder still not deleted
                    // simply remains.
                    dir.getFileSystem().delete(dir.getPath(), dir.getName());
                }
                catch (Throwable exc)
                {
                }
            }
        }

        for (FsItem file : listing.getFiles())
        {
            if (!this.isRunning())
            {
                continue;
            }
            if (!this.isRunning())
            {
                continue;
            }
            this.setLocation(file.getPath());
            this.setCurrentName(file.getFileName());
            this.notifyListener(false);
            try
            {
                file.getFileSystem().delete(file.getPath(), file.getName());
            }
            catch (Throwable e)
            {
            }
        }
    }

    //---------------------------------------------------------------------------
    // DeleteTask.start
    //---------------------------------------------------------------------------
    @Override
    public final boolean start(Listener listener)
    {
        if (super.start(listener) == true)
        {
            // Runs on the caller's thread; start returns only after the whole listing has been
            // processed or skipped.
            this.deleteTree(this.root);
            return true;
        }
        return false;
    }
}
