package it.medieval.dualfm;

/** Listener used to store string preferences and optionally notify the owner settings. */
final class PreferenceListener implements StringCallback
{
        /** private owner settings */ private ASettings settings;
        /** private notify settings */ private final boolean notifyPrimary, notifySecondary;
        /** private preference key */ private final String key;

        /**
         * Constructor for the listener.
         *
         * @param owner owner settings
         * @param prefKey preference key
         * @param primary <code>true</code> to notify the primary path handler, <code>false</code> otherwise
         * @param secondary <code>true</code> to notify the secondary path handler, <code>false</code> otherwise
         */
        PreferenceListener (ASettings owner, String prefKey, boolean primary, boolean secondary)
        {
                // Call super
                super();

                // Store the parameters
                settings = owner;
                key = prefKey;
                notifyPrimary = primary;
                notifySecondary = secondary;
        }

        /** Stores the string under the preference key and notifies the settings as configured. */
        @Override public final void onValue (String path)
        {
                // Any failure is swallowed. If setPath throws, neither handler is notified, but a
                // false result from setPath still lets the notifications run.
                try
                {
                        // Set the data
                        Prefs.setPath (key, path);

                        // Check to notify
                        if (notifyPrimary == true)
                                settings.onPrimaryPathChanged (path);
                        // Both flags may be set; the primary handler is then notified first.
                        if (notifySecondary == true)
                                settings.onSecondaryPathChanged (path);
                }
                catch (Throwable ignored)
                {
                }
        }
}
