package it.medieval.dualfm;

import java.util.Locale;

/**
 * Internal pair of a locale and a related count.
 */
final class LocaleEntry
{
        /** Single locale. */ public final Locale locale;
        /** Related count. */ public final int count;

        /**
         * Creates a new instance of this locale entry with the specified data.
         * @param locale locale to store
         * @param count related count to persist
         */
        public LocaleEntry (Locale locale, int count)
        {
                // Call super
                super();

                // Set the data
                this.locale = locale;
                // Both fields are final, so an entry never changes after construction. locale is
                // kept as passed, possibly null.
                this.count = count;
        }
}
