package it.medieval.dualfm;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

/**
 * Shared holder of the application wake-locks. A counter tracks acquire and release requests, so
 * that the partial wake-lock can be re-acquired the right number of times when the lock is enabled
 * again; a screen wake-up lock can be acquired for a short time.
 */
public final class WakeLocks
{
        /** Power manager. */ private static PowerManager powerManager;
        /** Wake-up wake-lock. */ private static WakeLock wakeUpLock;
        /** Permanent wake-lock. */ private static WakeLock wakeLock;
        /** Enabled state, for the wake-up lock (if restricted by user preferences). */ private static boolean wakeEnabled;
        /** Enabled state, for the power lock (if restricted by user preferences). */ private static boolean lockEnabled;
        /** Current counter, for locks and releases requests. */ private static int refCount;

        /**
         * Initializes the wake-locks, by using the given context as reference.
         *
         * @param context context to use to start the wake-locks
         */
        public static final synchronized void init (Context context)
        {
                // Check for startup conditions
                if (isReady() == false)
                {
                        // Load the preferences
                        try
                        {
                                // Initialize
                                final PowerManager powerManager = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
                                // Screen-bright lock that turns the screen on when acquired and
                                // keeps it on briefly after release. It is only taken with a
                                // timeout, in acquireWakeUp.
                                final WakeLock wakeUpLock = powerManager.newWakeLock (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "DualFM_WU");
                                // Partial lock that keeps the CPU running while the screen may
                                // turn off. With reference counting, each acquire needs its own
                                // release.
                                final WakeLock wakeLock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "DualFM_WL");

                                // Set the lock to reference counted
                                wakeLock.setReferenceCounted (true);

                                // Initialize the preferences
                                Prefs.init (context);

                                // Set the properties
                                final boolean wake = Prefs.isPowerWake();
                                // Preferences are read only here. Later changes must be pushed
                                // through setLockEnabled and setWakeEnabled.
                                final boolean lock = Prefs.isPowerLock();
                                // Resetting to 0 drops any acquire calls counted before init.
                                WakeLocks.refCount = 0;
                                WakeLocks.powerManager = powerManager;
                                WakeLocks.wakeUpLock = wakeUpLock;
                                WakeLocks.wakeLock = wakeLock;
                                WakeLocks.wakeEnabled = wake;
                                // Fields are assigned only after every call above succeeded. A
                                // failure leaves isReady false, so a later init retries.
                                WakeLocks.lockEnabled = lock;
                        }
                        catch (Throwable ignored)
                        {
                                // Ignore
                        }
                }
        }

        /**
         * Sets the enabled state of the permanent {@link PowerManager} lock.
         *
         * @param value enabled or disabled state, to be set for this lock
         */
        public static final synchronized void setLockEnabled (final boolean value)
        {
                // Check the value
                if (value != WakeLocks.lockEnabled)
                {
                        // Check the previous state (before setting)
                        if (WakeLocks.lockEnabled == true)
                        {
                                // Release the power persistent wake-lock (and ignore any error)
                                try
                                {
                                        // Release the lock until is not held anymore
                                        while (wakeLock.isHeld() == true)
                                                wakeLock.release();
                                }
                                catch (Throwable ignored)
                                {
                                }
                        }

                        // Acquire the power persistent wake-lock (and ignore any error)
                        if (WakeLocks.lockEnabled == false)
                        {
                                // lockEnabled still holds the old value here, so this runs when
                                // enabling. Disabling drops every hold through the isHeld loop but
                                // keeps refCount; enabling re-acquires refCount times. e.g. 3
                                // outstanding acquire calls give 3 holds again, matching the 3
                                // release calls still to come.
                                try
                                {
                                        // Acquire the lock the needed number of times
                                        for (int x = 0; x < WakeLocks.refCount; ++x)
                                                wakeLock.acquire();
                                }
                                catch (Throwable ignored)
                                {
                                }
                        }

                        // Set the value
                        WakeLocks.lockEnabled = value;
                }
        }

        /**
         * Request to acquire the wake-lock, to prevent device from sleeping.
         * Returns <code>true</code> if the lock has been acquired, otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if the lock has been acquired, otherwise <code>false</code>
         */
        public static final synchronized boolean acquire()
        {
                // Acquire a reference to the count
                ++WakeLocks.refCount;

                // Check the enabled state
                if (isLockEnabled() == true)
                {
                        // Lock the device
                        try
                        {
                                // Lock the device
                                wakeLock.acquire();
                                // refCount is incremented even when the lock is disabled or
                                // acquiring fails, so every call must be matched by release.
                                return (true);
                        }
                        catch (Throwable ignored)
                        {
                                // Ignore
                        }
                }

                // No locking has been done
                return (false);
        }

        /**
         * Sets the enabled state of the {@link PowerManager} wake-up.
         *
         * @param value enabled or disabled state, to be set for this wake-up
         */
        public static final synchronized void setWakeEnabled (final boolean value)
        {
                // Check the value
                if (value != WakeLocks.wakeEnabled)
                {
                        // Enable or disable the wake-up
                        WakeLocks.wakeEnabled = value;
                }
        }

        /**
         * Request to release the wake-lock, to enable device sleeping.
         * Returns <code>true</code> if the lock has been released, otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if the lock has been released, otherwise <code>false</code>
         */
        public static final synchronized boolean release()
        {
                // Release a reference to the count
                --WakeLocks.refCount;

                // Check the enabled state
                if (isLockEnabled() == true)
                {
                        // Release the lock
                        try
                        {
                                // Release the device
                                wakeLock.release();
                                // A release without a matching acquire makes refCount negative.
                                // Releasing a counted lock that is not held throws, which is
                                // caught and returns false.
                                return (true);
                        }
                        catch (Throwable ignored)
                        {
                                // Ignore
                        }
                }

                // No release has been done
                return (false);
        }

        /**
         * Acquires the wake-up lock for 10 seconds, if the wake-up is enabled.
         */
        public static final synchronized void acquireWakeUp()
        {
                // Check preferences
                if (isWakeEnabled() == true)
                {
                        // Turn the display on and ignore any error
                        try
                        {
                                // Acquire the wake-up lock with a timeout of 10 seconds
                                wakeUpLock.acquire (10000L);
                        }
                        catch (Throwable ignored)
                        {
                                // Ignore
                        }
                }
        }

        /**
         * Returns <code>true</code> if the wake-locks have been initialized and are ready for use,
         * otherwise returns <code>false</code>.
         *
         * @return <code>true</code> if locks are initialized and ready, otherwise <code>false</code>
         */
        private static final synchronized boolean isReady()
        {
                // All three fields are set together in init, so a failed init leaves this false.
                return (powerManager != null && wakeUpLock != null && wakeLock != null);
        }

        /**
         * Returns <code>true</code> if the power lock is enabled (by preferences or by
         * {@link #setLockEnabled(boolean)}).
         *
         * @return <code>true</code> if the power lock is enabled, otherwise <code>false</code>
         */
        private static final synchronized boolean isLockEnabled()
        {
                // Before init this is false, so acquire and release only change refCount. Java
                // monitors are reentrant, so synchronized callers can call this.
                return (lockEnabled);
        }

        /**
         * Returns <code>true</code> if the power wake-up is enabled (by preferences or by
         * {@link #setWakeEnabled(boolean)}).
         *
         * @return <code>true</code> if the power wake-up is enabled, otherwise <code>false</code>
         */
        private static final synchronized boolean isWakeEnabled()
        {
                // Before init this is false, so acquireWakeUp does nothing.
                return (wakeEnabled);
        }
}
