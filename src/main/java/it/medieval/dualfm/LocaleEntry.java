package it.medieval.dualfm;

import java.util.Locale;

/**
 * Internal pair of a locale and the resource id of its flag.
 */
final class LocaleEntry
{
        /** Single locale. */ public final Locale locale;
        /** Flag drawable resource id. */ public final int flagRes;

        /**
         * Creates a new instance of this locale entry with the specified data.
         * @param locale locale to store
         * @param flagRes flag drawable resource id
         */
        public LocaleEntry (Locale locale, int flagRes)
        {
                // Call super
                super();

                // Set the data
                this.locale = locale;
                // Both fields are final, so an entry never changes after construction. locale is
                // kept as passed, possibly null.
                this.flagRes = flagRes;
        }
}
