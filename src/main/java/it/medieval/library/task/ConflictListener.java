package it.medieval.library.task;

/**
 * Callback invoked when the destination of a copy/move already holds an entry with the same name.
 * It is called on the copy thread, which then waits on the {@link ConflictQuery} until a choice has
 * been stored in it. If no listener is supplied, the job skips identical files and otherwise copies
 * over the existing entry.
 *
 * @see CopyJob
 */
public interface ConflictListener {

    /** Asks the user how to resolve the clash between the new entry and the existing one; the choice
     * is stored in the query, after which the waiting job continues with it. */
    public void onConflict(ConflictQuery query);
}
