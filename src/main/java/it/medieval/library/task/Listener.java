package it.medieval.library.task;

/**
 * @interface Listener
 *
 * Observer for {@link Task} progress. Two channels:
 *
 *  - {@link #onProgress} fires at most every 250ms;
 *  - {@link #onUpdate} fires at most every 1s.
 *
 * Both fire at once when the task forces a notification.
 *
 * @see <Task>
 */
public interface Listener
{
    /**
     * Notification that progress on the operation has occurred
     * (at most every 250ms, or on a forced notification).
     * @param bundle the progress data
     */
    public void onProgress(Progress bundle);

    /**
     * Notification that metadata about the operation has changed
     * (at most every 1s, or on a forced notification).
     * @param bundle the metadata
     */
    public void onUpdate(Progress bundle);
}
