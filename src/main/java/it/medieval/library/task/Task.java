package it.medieval.library.task;

import android.os.SystemClock;

import it.medieval.library.fs.FileName;
import it.medieval.library.fs.VfsPath;

import java.util.concurrent.atomic.AtomicLong;

/**
 * @class Task
 *
 * Base class for a long-running file operation. Subclasses override
 * {@link #start(Listener)}; the class holds the shared state
 * (running flag, amounts, path, current name, detail line) and
 * throttles the notifications to the listener.
 *
 * {@link #notifyListener(boolean)} throttles two channels: a
 * progress update no more than every 250ms, and a second update
 * no more than every 1s, both measured with
 * {@link android.os.SystemClock#elapsedRealtime()}.
 *
 * @see <Progress>
 * @see <Listener>
 */
public class Task
{
    /** A reference to the current listener, may be null */
    private Listener listener;
    /** Time of the last progress notification. */
    private AtomicLong lastNotifyTime;
    /** Time of the last update notification. */
    private AtomicLong lastUpdateTime;
    /** The status or summary to display in the dialog title */
    private String   status;
    /** The parent path when the current name is not a full path */
    private VfsPath  location;
    /** The current name being processed. */
    private FileName currentName;
    /** The additional short value. */
    private FileName detail;
    /** The amount done. */
    private long doneBytes;
    /** The total amount. */
    private long totalBytes;
    /** Whether the process is still in progress. */
    private boolean running;

    //---------------------------------------------------------------------------
    // Task.Task
    //---------------------------------------------------------------------------
    protected Task()
    {
        // Both times start at zero, so the first unforced notification passes its throttle once
        // elapsed realtime exceeds the interval.
        this.lastNotifyTime = new AtomicLong();
        this.lastUpdateTime = new AtomicLong();
        return;
    }

    //---------------------------------------------------------------------------
    // Task.snapshot
    //---------------------------------------------------------------------------
    private final synchronized Progress snapshot()
    {
        // Built under the task lock, so the listener gets a consistent set of fields while the
        // worker keeps updating them. The target path slot is always null.
        return new Progress
        (
            this.status, this.location, this.currentName,
            null, this.detail, this.doneBytes, this.totalBytes
        );
    }

    //---------------------------------------------------------------------------
    // Task.setRunning
    //---------------------------------------------------------------------------
    private synchronized void setRunning  (boolean value)
    {
        // Worker loops poll this through isRunning; only start sets it and only cancel clears it.
        this.running = value;
    }

    /**
     * Update the amount done.
     * @param value the current amount
     */
    //---------------------------------------------------------------------------
    // Task.setDoneBytes
    //---------------------------------------------------------------------------
    protected final synchronized void setDoneBytes  (long value)
    {
        // All setters share the task monitor with snapshot.
        this.doneBytes = value;
    }

    //---------------------------------------------------------------------------
    // Task.setLocation
    //---------------------------------------------------------------------------
    protected final synchronized void setLocation   (VfsPath path)
    {
        this.location = path;
    }

    /**
     * Update the current target name.
     * @param name    the current name
     */
    //---------------------------------------------------------------------------
    // Task.setCurrentName
    //---------------------------------------------------------------------------
    protected final synchronized void setCurrentName(FileName name)
    {
        this.currentName = name;
    }

    /**
     * Update the status or summary line.
     * @param summary the status line
     */
    //---------------------------------------------------------------------------
    // Task.setStatus
    //---------------------------------------------------------------------------
    protected final synchronized void setStatus     (String summary)
    {
        this.status = summary;
    }

    //---------------------------------------------------------------------------
    // Task.notifyListener
    //---------------------------------------------------------------------------
    protected final void notifyListener(boolean force)
    {
        // The listener is read without the lock; only start assigns it.
        if (this.listener != null)
        {
            Progress bundle = null;

            // The time is stored after the callback returns, so a slow listener lengthens the gap.
            if (force || ((SystemClock.elapsedRealtime() - this.lastNotifyTime.get()) > 250))
            {
                bundle = this.snapshot();
                this.listener.onProgress(bundle);
                this.lastNotifyTime.set(SystemClock.elapsedRealtime());
            }
            if (force || ((SystemClock.elapsedRealtime() - this.lastUpdateTime.get()) > 1000))
            {
                // Reuses the bundle just built, so both callbacks see the same values.
                this.listener.onUpdate((bundle != null) ? bundle : /* Fetch one */ this.snapshot());
                this.lastUpdateTime.set(SystemClock.elapsedRealtime());
            }
        }
        return;
    }

    /**
     * Start the operation.
     * @param obs the observer to use
     * @return true on success else false
     */
    //---------------------------------------------------------------------------
    // Task.start
    //---------------------------------------------------------------------------
    public boolean start(Listener obs)
    {
        // Only a task that is not running can start; the flag is never cleared when work ends, so
        // a finished task can start again only after cancel.
        if (this.isRunning() == false)
        {
            this.setRunning(true);
            // Subclasses do their work synchronously after this returns true, so their start
            // blocks the caller until done.
            this.listener = obs;
            return true;
        }
        return false;
    }

    /**
     * Cancel the operation.
     */
    //---------------------------------------------------------------------------
    // Task.cancel
    //---------------------------------------------------------------------------
    public final void cancel()
    {
        // Cancellation is cooperative: work loops poll isRunning and stop or skip at their next
        // check.
        this.setRunning(false);
        return;
    }

    /**
     * Update the total amount.
     * @param value the total amount
     */
    //---------------------------------------------------------------------------
    // Task.setTotalBytes
    //---------------------------------------------------------------------------
    protected final synchronized void setTotalBytes (long value)
    {
        this.totalBytes = value;
    }

    /**
     * Update the detail line.
     * @param name the detail
     */
    //---------------------------------------------------------------------------
    // Task.setDetail
    //---------------------------------------------------------------------------
    protected final synchronized void setDetail(FileName name)
    {
        this.detail = name;
    }

    /**
     * Retrieve the status line.
     * @return the string
     */
    //---------------------------------------------------------------------------
    // Task.getStatus
    //---------------------------------------------------------------------------
    public final synchronized String getStatus()
    {
        return this.status;
    }

    /**
     * Retrieve whether the task is running.
     * @return the flag
     */
    //---------------------------------------------------------------------------
    // Task.isRunning
    //---------------------------------------------------------------------------
    protected final synchronized boolean isRunning()
    {
        return this.running;
    }
}
