package it.medieval.library.task;

import it.medieval.library.fs.FsItem;

/**
 * @class It represents a tri-state action on a conflicting entry
 *
 * @see <ConflictPolicy>
 */
public final class ConflictQuery
{
    /** A reference to the candidate entry. */
    public final FsItem source;
    /** A reference to the existing entry. */
    public final FsItem target;

    /** The choice, may be null */
    private ConflictPolicy choice;
    /** Whether to set as default */
    private boolean remembered;

    //---------------------------------------------------------------------------
    // ConflictQuery.ConflictQuery
    //---------------------------------------------------------------------------
    ConflictQuery
    (
        /** The source entry. */
        final FsItem from,
        /** The existing entry. */
        final FsItem to
    )
    {
        this.source  = from;
        this.target  = to;
        // A null choice means undecided; remembered records whether the choice should be repeated.
        this.choice  = null;
        this.remembered = false;
        return;
    }

    //---------------------------------------------------------------------------
    // ConflictQuery.awaitChoice
    //---------------------------------------------------------------------------
    final synchronized void awaitChoice()
    {
        // A choice made earlier returns at once without waiting.
        if (this.choice == null)
        {
            try
            {
                // A single wait: an interrupt or spurious wakeup returns silently, possibly with
                // the choice still null.
                this.wait();
            }
            catch (InterruptedException exc)
            {
            }
        }
        return;
    }

    /** Apply a decision and wake the waiting thread.
     * @param policy the value to set.
     * @param remember the flag
     */
    //---------------------------------------------------------------------------
    // ConflictQuery.setChoice
    //---------------------------------------------------------------------------
    public final synchronized void setChoice(ConflictPolicy policy, boolean remember)
    {
        // A null policy is ignored and does not wake the waiter.
        if (policy != null)
        {
            this.choice  = policy;
            this.remembered = remember;
            // notify wakes one waiting thread only.
            this.notify();
        }
        return;
    }

    /** Retrieve the selected action.
     * @return the action, or null if not set yet.
     */
    //---------------------------------------------------------------------------
    // ConflictQuery.getChoice
    //---------------------------------------------------------------------------
    final synchronized ConflictPolicy getChoice()
    {
        return this.choice;
    }

    /** Retrieve whether the choice shall be repeated.
     * @return the value.
     */
    //---------------------------------------------------------------------------
    // ConflictQuery.isRemembered
    //---------------------------------------------------------------------------
    final synchronized boolean isRemembered()
    {
        return this.remembered;
    }
}
