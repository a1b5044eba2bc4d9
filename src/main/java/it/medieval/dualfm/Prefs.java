package it.medieval.dualfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import it.medieval.dualfm.cache.FileSizes;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static access to the app's SharedPreferences. Until init stores them, getters return their
 * defaults, and setters return false because prefs.edit() on null throws and is caught. getPath
 * and getLocale then return null.
 */
public final class Prefs
{
    /**
     * Static-reference to the current preferences instance.
     */
    private static final AtomicReference prefs = new AtomicReference();

    /**
     * Loads the application preferences, if not already loaded.
     *
     * @param context context used to access the preferences
     */
    public static final void init (Context context)
    {
        // Update the preferences reference
        if (Prefs.prefs.get() == null)
        {
            try
            {
                // The application context keeps the stored preferences from holding an activity.
                // The name follows the packageName + "_preferences" default used by preference
                // screens.
                Prefs.prefs.set (context.getApplicationContext().getSharedPreferences ("it.medieval.dualfm_preferences", Context.MODE_PRIVATE));
            }
            catch (Throwable th)
            {
                // Ignore
            }
        }
    }

    /**
     * Returns <code>true</code> if system cache for files is enabled, otherwise returns <code>false</code>.
     *
     * @return <code>true</code> if system cache is enabled (default), otherwise <code>false</code>
     */
    public static final boolean isCacheSys()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Defaults to true when the key is absent, prefs are not loaded, or the stored value
            // is not a boolean (getBoolean throws ClassCastException).
            return (prefs != null ? prefs.getBoolean ("cache_sys", true) : true);
        }
        catch (Throwable th)
        {
            return (true);
        }
    }

    /**
     * Routine that sets the text scale for this application. Returns <code>true</code> if the operation
     * has been successful, otherwise returns <code>false</code>.
     *
     * @param textScale preferred text scale
     * @return <code>true</code> if operation is successful, otherwise <code>false</code>
     */
    public static final boolean setTextScale (final float textScale)
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        boolean result;
        Editor edit;

        // Load the preferences
        try
        {
            // Edit and commit
            edit = prefs.edit();
            // getTextScale reads this key back with a default of 0.8.
            edit.putFloat ("ui_tsperc", textScale);
            // commit writes synchronously and reports success. A null prefs makes edit() throw,
            // which yields false.
            result = edit.commit();
        }
        catch (Throwable e)
        {
            // Ignore
            result = false;
        }

        // Return the success
        return (result);
    }
    /**
     * Raw-method to obtain a boolean preferences value, under a given key name.
     *
     * @param key key name, used as-is
     * @return stored value, or <code>true</code> if not set, not accessible or on error
     */
    public static final boolean getBoolean (String key)
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Every key read here defaults to true. Keys that should default to false need their
            // own getter, as isMainMenu has.
            return (prefs != null ? prefs.getBoolean (key, true) : true);
        }
        catch (Throwable th)
        {
            return (true);
        }
    }

    /**
     * Sets (or removes, if <code>value</code> is <code>null</code>) a preferences string. Returns
     * <code>true</code> if the operation has been successful, otherwise returns <code>false</code>.
     *
     * @param key key to be set (used as-is)
     * @param value value to be set in preferences
     * @return <code>true</code> if operation is successful, otherwise <code>false</code>
     */
    public static final boolean putString (String key, String value)
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        boolean result;
        Editor edit;

        // Load the preferences
        try
        {
            // Edit and commit
            edit = prefs.edit();
            // A null value removes the key instead of storing null.
            if (value != null)
                edit.putString (key, value);
            else
                edit.remove (key);
            result = edit.commit();
        }
        catch (Throwable e)
        {
            // Ignore
            result = false;
        }

        // Return the success
        return (result);
    }

    /**
     * Public routine that sets the locale for this application, along with the current language count.
     * Returns <code>true</code> if the operation has been successful, otherwise returns <code>false</code>.
     *
     * @param locale locale to be set in preferences
     * @return <code>true</code> if operation is successful, otherwise <code>false</code>
     */
    public static final boolean setLocale (Locale locale)
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        boolean result;
        Editor edit;

        // Load the preferences
        try
        {
            // Check the locale
            if (locale == null)
                return (false);

            // Set the locale and edit
            edit = prefs.edit();
            // locale and lang_count go in one commit so getLocale sees them as a pair. The count
            // lets a later change in the language list invalidate the stored locale.
            edit.putString ("locale", locale.toString());
            edit.putInt ("lang_count", LocaleUtils.getLanguageCount());
            result = edit.commit();
        }
        catch (Throwable e)
        {
            // Ignore
            result = false;
        }

        // Return the success
        return (result);
    }

    /**
     * Returns the stored "last" flag for the left or right file-system pane.
     *
     * @param left <code>true</code> for the left pane, <code>false</code> for the right pane
     * @return the stored flag, <code>false</code> if not set, not accessible or on error
     */
    public static final boolean isLastFsys (boolean left)
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        // The left and right panes use separate keys, fsys_llast and fsys_rlast; both default to
        // false.
        boolean result = false;

        // Load the preference
        try
        {
            // Check the preferences
            result = (prefs != null ? prefs.getBoolean (left == true ? "fsys_llast" : "fsys_rlast", false) : false);
        }
        catch (Throwable ignored)
        {
            // Ignore
        }

        // Return the value
        return (result);
    }

    /**
     * Returns the maximum allowed size, for system cache within this application, expressed in bytes.
     * The preference holds the size in megabytes (default 128); 0 is returned on error.
     *
     * @return maximum allowed size, for system cache within this application, expressed in bytes
     */
    public static final long getCacheSize()
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        // Stays 0 when the stored text is not a number.
        long result = 0;
        // cache_size is stored as a string, hence the parse below.
        String str;

        // Load the preference
        try
        {
            // Load the "cache-size" value
            str = (prefs != null ? prefs.getString ("cache_size", "128") : "128");
            // The stored value is in megabytes, and << 20 multiplies by 1048576, e.g. "128"
            // becomes 134217728 bytes.
            result = ((Long.parseLong (str)) << 20);
        }
        catch (Throwable th)
        {
            // Ignore
        }

        // Return the full size
        return (result);
    }

    /**
     * Returns a path, for a given preference-key. The path is returned exactly as currently
     * stored in preferences, and may not exist on the current storage device.
     *
     * @param key preference key (used as-is)
     * @return related preference path for specified preference key, or <code>null</code>
     */
    public static final String getPath (String key)
    {
        // Initialize
        String str = null;

        // Load the preferences
        try
        {
            // Load the path
            str = ((SharedPreferences) Prefs.prefs.get()).getString (key, null);
        }
        catch (Throwable th)
        {
            // Ignore
        }

        // Return the path
        return (str);
    }

    /**
     * Updates the preference-stored value for a path, for a given preferences-key.
     *
     * @param key preference key (used as-is)
     * @param value path value to set
     * @return <code>true</code> if preference was set successfully, otherwise <code>false</code>
     */
    public static final boolean setPath (String key, String value)
    {
        // Store the data
        return (putString (key, value));
    }

    /**
     * Returns the preferred path for a given preference key. If the preferred path does not exist,
     * or if it's not available in the preferences, this method returns the default path,
     * given by method {@link PaneFactory#defaultPath()}.
     *
     * @param key preference related key (used as-is)
     * @return preferred path for given preference "path" key or default path
     */
    public static final String getPathOrDefault (String key)
    {
        // Initialize
        String str = getPath (key);

        // Check the value
        if (str == null || FileSizes.fileExists (str) == false)
            str = PaneFactory.defaultPath();

        // Return the path
        return (str);
    }

    /**
     * Public routine that returns the locale for this application, currently set in preferences.
     * Returns <code>null</code> on error, or if locale is not available; a stored locale whose
     * language count no longer matches is cleared.
     *
     * @return locale for this application, currently set in preferences, <code>null</code> on error,
     * or if locale is not available
     */
    public static final Locale getLocale()
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        // A stored locale is used only while lang_count matches the current language count. A
        // missing lang_count counts as 2.
        String str;
        Locale locale;

        // Read in the locale
        try
        {
            // Check the locale
            if (prefs.getInt ("lang_count", 2) == LocaleUtils.getLanguageCount())
            {
                // Load the value
                if ((str = prefs.getString ("locale", null)) != null)
                    locale = LocaleUtils.parseLocale (str);
                else
                    locale = null;
            }
            else
            {
                // Clear preferences and set the language invalid
                if (prefs.contains ("locale") == true || prefs.contains ("lang_count") == true)
                    clearLocale();
                // On a mismatch the stale keys are removed, so later calls skip the clear.
                locale = null;
            }
        }
        catch (Throwable e)
        {
            // Ignore
            locale = null;
        }

        // Return the locale
        return (locale);
    }

    /**
     * Stores (or removes, if <code>data</code> is <code>null</code>) the specified string, under the
     * given key, in application preferences, synchronously.
     *
     * @param key related key to set in preferences
     * @param data persisting data, to set
     * @return <code>true</code> if data storing operation is successful, otherwise <code>false</code>
     */
    public static final boolean storeString (String key, String data)
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        // Behaves exactly like putString: null removes the key, and a failure or unloaded prefs
        // gives false.
        boolean result;
        Editor edit;

        // Load the preferences
        try
        {
            // Edit and commit
            edit = prefs.edit();
            if (data != null)
                edit.putString (key, data);
            else
                edit.remove (key);
            result = edit.commit();
        }
        catch (Throwable e)
        {
            // Ignore
            result = false;
        }

        // Return the commiting state
        return (result);
    }

    /**
     * Reads a raw value from application preferences and returns it. Returns <code>null</code> if the
     * related value is not set in preferences, or if preferences are not accessible, or on error.
     *
     * @param key related key to read in preferences
     * @return <code>null</code> if the related value is not set in preferences, or if preferences are
     * not accessible, or on error, otherwise the value itself
     */
    public static final String readString (String key)
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        String result;

        // Read the value
        result = null;
        // Any failure yields null, the same as an absent key.
        try
        {
            // Read the value
            result = (prefs != null ? prefs.getString (key, null) : null);
        }
        catch (Throwable th)
        {
            // Ignore
            result = null;
        }

        // Return the value
        return (result);
    }

    /**
     * Clears the locale from preferences in this application.
     *
     * @return <code>true</code> if this operation is successful, otherwise <code>false</code>
     */
    public static final boolean clearLocale()
    {
        // Initialize
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();

        boolean result;
        Editor edit;

        // Load the preferences
        try
        {
            // Remove the locale and commit
            edit = prefs.edit();
            // Both keys are removed together, matching how setLocale writes them.
            edit.remove ("locale");
            edit.remove ("lang_count");
            result = edit.commit();
        }
        catch (Throwable e)
        {
            // Ignore
            result = false;
        }

        // Return the success
        return (result);
    }

    /**
     * Returns the "ui_smex" preference, whether a message tells when an operation ends (default
     * <code>true</code>).
     *
     * @return the stored value, <code>true</code> if not set, not accessible or on error
     */
    public static final boolean isEndMessage()
    {
        // Load the value
        return (Prefs.getBoolean ("ui_smex"));
    }

    /**
     * Returns <code>true</code> if the main-menu preference is enabled, otherwise returns <code>false</code>.
     *
     * @return <code>true</code> if the main-menu is enabled, otherwise <code>false</code> (default)
     */
    public static final boolean isMainMenu()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Defaults to false, unlike getBoolean, so the key is read directly here.
            return (prefs != null ? prefs.getBoolean ("ui_mmenu", false) : false);
        }
        catch (Throwable th)
        {
            return (false);
        }
    }

    /**
     * Returns <code>true</code> if the options-menu preference is enabled, otherwise returns <code>false</code>.
     *
     * @return <code>true</code> if the options-menu is enabled, otherwise <code>false</code> (default)
     */
    public static final boolean isOptionsMenu()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Defaults to false, so getBoolean, whose default is true, cannot be used here.
            return (prefs != null ? prefs.getBoolean ("ui_omenu", false) : false);
        }
        catch (Throwable th)
        {
            return (false);
        }
    }

    /**
     * Returns <code>true</code> if the compact-tabs preference is enabled, otherwise returns
     * <code>false</code>.
     *
     * @return <code>true</code> if compact tabs are enabled (default), otherwise <code>false</code>
     */
    public static final boolean isCompactTabs()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Defaults to true, also when prefs are not loaded or reading fails.
            return (prefs != null ? prefs.getBoolean ("ui_tshort", true) : true);
        }
        catch (Throwable th)
        {
            return (true);
        }
    }

    /**
     * Returns the text-scale factor for this application. If the text-scale is not set in application
     * preferences, the value returned is 0.8f (80%).
     *
     * @return text-scale factor to be applied to text-layout
     */
    public static final float getTextScale()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // 0.8 means 80%. The same default applies when prefs are not loaded or the stored
            // value is not a float.
            return (prefs != null ? prefs.getFloat ("ui_tsperc", 0.80f) : 0.80f);
        }
        catch (Throwable th)
        {
            return (0.80f);
        }
    }

    /**
     * Returns <code>true</code> if confirm-dialogs are disabled, otherwise <code>false</code>.
     *
     * @return <code>true</code> if confirm-dialogs are disabled, otherwise <code>false</code> (default)
     */
    public static final boolean isConfirmDisabled()
    {
        // Check for the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // Defaults to false, so confirm-dialogs stay on until the user turns them off.
            return (prefs != null ? (prefs.getBoolean ("ui_dontce", false) == true) : false);
        }
        catch (Throwable th)
        {
            return (false);
        }
    }

    /**
     * Returns <code>true</code> if the device should be kept active by using a power lock,
     * otherwise returns <code>false</code>.
     *
     * @return <code>true</code> if the power lock is enabled (default), otherwise <code>false</code>
     */
    public static final boolean isPowerLock()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // WakeLocks.init reads this once. Later changes must go through
            // WakeLocks.setLockEnabled.
            return (prefs != null ? prefs.getBoolean ("power_lock", true) : true);
        }
        catch (Throwable th)
        {
            return (true);
        }
    }

    /**
     * Returns <code>true</code> if the device should be woken up by using a power lock, otherwise
     * returns <code>false</code>.
     *
     * @return <code>true</code> if the wake-up is enabled (default), otherwise <code>false</code>
     */
    public static final boolean isPowerWake()
    {
        // Load the value
        final SharedPreferences prefs = (SharedPreferences) Prefs.prefs.get();
        try
        {
            // WakeLocks.init reads this once. Later changes must go through
            // WakeLocks.setWakeEnabled.
            return (prefs != null ? prefs.getBoolean ("power_wake", true) : true);
        }
        catch (Throwable th)
        {
            return (true);
        }
    }
}
