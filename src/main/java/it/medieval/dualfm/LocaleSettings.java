/*
 * Keeps the app locale of an Android context in line with the locale chosen in Prefs, falling back
 * to the system locale. The constructor initializes Prefs, pushes any stored locale into
 * LocaleUtils and the context, and records the locale the context ended up with. applyLocale later
 * compares the wanted locale with both the context's locale and that record, rewrites it only when
 * they differ, and then notifies a listener. A static helper also assembles the navigator, adapter
 * and FileBrowser for one file session.
 */
package it.medieval.dualfm;

import android.content.Context;

import it.medieval.dualfm.files.FileListAdapter;
import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FolderNavigator;
import it.medieval.library.fs.VfsPath;

import java.util.Locale;

public final class LocaleSettings {
    
    // Locale currently applied
    private Locale locale;
    
    
    /**
     * Default constructor.
     */
    public LocaleSettings() {}
    
    /**
     * Creates a new LocaleSettings object from an Android context (Activity,
     * Service, LiveFolder).
     * 
     * @param ctx An Android context.
     */
    public LocaleSettings(Context ctx) {
        // Retrieve the current locale and write it
        Prefs.init(ctx);
        Locale loc = Prefs.getLocale();
        if (loc != null) {
            LocaleUtils.setCurrentLocale(loc);
            LocaleUtils.setAppLocale(ctx, loc);
        }
        
        // Store the locale applied to the context
        this.locale = LocaleUtils.getAppLocale(ctx);
    }
    
    
    /**
     * Instantiates all the required objects for a file session.
     */
    public static final FileBrowser createFileSession(Context ctx, ViewFile uif, FileSystem fs, VfsPath rootPath, String sortKey, String hiddenKey) {
        FolderNavigator nav = new FolderNavigator(fs, new VfsPath(rootPath));
        FileListAdapter adp = new FileListAdapter(ctx, nav, uif, hiddenKey);
        // The adapter's filter comes from the SelectionSet stored under sortKey, and the same
        // hiddenKey is passed to both the adapter and the browser.
        adp.setFilter(SelectionSet.load(ctx, sortKey));
        return new FileBrowser(ctx, uif, adp, nav, hiddenKey);
    }
    
    /**
     * Applies the currently defined locale to the {@link Context}
     * specified.
     * 
     * @param ctx The Android context (activity, service or live folder)
     *            to reset; can be {@code null}.
     * @param listener An object to notify of the locale change.
     * @return {@code true} if the locale was actually applied.
     */
    public final synchronized boolean applyLocale(Context ctx, LocaleListener listener) {
        if (ctx == null) {
            return false;
        }
        
        Locale wanted = LocaleUtils.getCurrentLocale();
        if (wanted == null) {
            wanted = LocaleUtils.getSystemLocale();
        }
        
        // Compare with the locale applied to the context
        Locale applied = LocaleUtils.getAppLocale(ctx);
        // Nothing is rewritten only when the context already holds the wanted locale and that
        // locale equals the recorded one. In that case a locale chosen through LocaleUtils is
        // still set as the default, while a system fallback is not.
        if (wanted.equals(applied) && applied.equals(this.locale)) {
            if (LocaleUtils.getCurrentLocale() != null) {
                LocaleUtils.setDefaultLocale(wanted);
            }
            return false;
        }
        
        // Otherwise, we must write the new locale
        LocaleUtils.setAppLocale(ctx, wanted);
        if (listener != null) {
            try {
                // Exceptions from the listener are swallowed, so the new locale is still recorded
                // and true is returned.
                listener.onLocaleChanged();
            }
            catch (Throwable t) {}
        }
        
        // Reset the state and return
        this.locale = LocaleUtils.getAppLocale(ctx);
        return true;
    }
}
