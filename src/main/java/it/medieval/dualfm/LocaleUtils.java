package it.medieval.dualfm;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Supported languages. */
public final class LocaleUtils {

    /** Array of supported locales with their respective flag resource ids. */
    private static final LocaleEntry languages[] = {
        new LocaleEntry(null,              R.drawable.flag_xx),
        new LocaleEntry(new Locale("en"),  R.drawable.flag_en),
        new LocaleEntry(new Locale("it"),  R.drawable.flag_it),
        new LocaleEntry(new Locale("fr"),  R.drawable.flag_fr),
        new LocaleEntry(new Locale("es"),  R.drawable.flag_es),
        new LocaleEntry(new Locale("ru"),  R.drawable.flag_ru),
        new LocaleEntry(new Locale("de"),  R.drawable.flag_de),
        new LocaleEntry(new Locale("pt"),  R.drawable.flag_pt),
        new LocaleEntry(new Locale("zh", "CN"),   R.drawable.flag_zh_cn),
        new LocaleEntry(new Locale("pl"),  R.drawable.flag_pl),
        new LocaleEntry(new Locale("nl"),  R.drawable.flag_nl),
        new LocaleEntry(new Locale("zh"),  R.drawable.flag_zh_tw),
        new LocaleEntry(new Locale("el"),  R.drawable.flag_el),
        new LocaleEntry(new Locale("cs"),  R.drawable.flag_cs),
        new LocaleEntry(new Locale("tr"),  R.drawable.flag_tr),
        new LocaleEntry(new Locale("nb"),  R.drawable.flag_nb),
        new LocaleEntry(new Locale("sv"),  R.drawable.flag_sv),
        new LocaleEntry(new Locale("ja"),  R.drawable.flag_ja),
        new LocaleEntry(new Locale("hu"),  R.drawable.flag_hu),
    };
    
    /** Default locale, used when a locale is not supported. */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
    
    /**
     * Current locale of the application.
     * This locale is normalized by setCurrentLocale method.
     */
    private static final AtomicReference currentLocale = new AtomicReference();

    /** Returns the count of the supported languages. */
    public static final int getLanguageCount() {
        return languages.length;
    }

    /** Gets the current locale of the application. */
    public static final Locale getCurrentLocale() {
        // Null until setCurrentLocale is called with a locale.
        return (Locale)currentLocale.get();
    }
    
    /** Gets the normalized locale of the application's configuration. */
    public static final Locale getAppLocale(Context ctx) {
        if (ctx != null) {
            try {
                // The configuration locale is normalized, so unsupported locales and any failure
                // give English.
                return normalizeLocale(ctx.getApplicationContext().getResources().getConfiguration().locale);
            } catch (Throwable e) { }
        }
        return DEFAULT_LOCALE;
    }
    
    /** Gets flag resource id by language position in array. */
    public static final int getFlagResource(int position) {
        return (position >= 0 && position < languages.length) ? languages[position].flagRes : 0;
    }

    /** Gets language locale by position in array. */
    public static final Locale getLocale(int position) {
        // Position 0 returns null, the entry with no locale of its own. Out-of-range positions
        // also return null.
        return (position >= 0 && position < languages.length) ? languages[position].locale : null;
    }

    /** Parse the string representation of a locale. */
    public static final Locale parseLocale(String loc) {
        try {
            if (loc != null) {
                // "zh_CN" gives language zh and country CN. Parts past the third are ignored, and
                // any exception gives null.
                final String[] str = loc.split("_");
                if (str != null) {
                    switch (str.length) {
                    case 0: return null;
                    case 1: return new Locale(str[0]);
                    case 2: return new Locale(str[0], str[1]);
                    default: return new Locale(str[0], str[1], str[2]);
                    }
                }
            }
        } catch (Throwable e) { }
        return null;
    }

    /** Sets the current locale of the application, updates system default locale. */
    public static final void setAppLocale(Context ctx, Locale loc) {
        if (ctx != null) {

            // Fall back to the system locale
            if (loc == null) {
                // getSystemLocale already normalizes, so this fallback always finds an entry.
                loc = getSystemLocale();
            }
            // Unsupported locales change nothing.
            if (findEntry(loc) != null) {
                
                // Update default JVM locale
                if (getCurrentLocale() != null) {
                    setDefaultLocale(loc);
                }

                // Update application locale, use the original application's context
                final Resources res = ctx.getApplicationContext().getResources();
                loc = normalizeLocale(loc);
                Configuration cfg = res.getConfiguration();
                // The shared configuration is copied, and it is updated only when the normalized
                // locale differs.
                if (!loc.equals(normalizeLocale(cfg.locale))) {
                    cfg = new Configuration(cfg);
                    cfg.locale = loc;
                    res.updateConfiguration(cfg, res.getDisplayMetrics());
                }
            }
        }
    }

    /** Sets the current locale of the application. */
    public static final void setCurrentLocale(Locale loc) {
        currentLocale.set(loc != null ? normalizeLocale(loc) : null);
    }

    /** Checks if two locales are equal by language and country. */
    private static final boolean localesMatch(Locale a, Locale b) {
        // Null matches only null, so the first entry is never found for a real locale.
        if (a == null || b == null) {
            return a == b;
        }
        // Only a's country is checked. An entry without a country matches any country of its
        // language, while an entry with one needs both to match.
        final boolean aHasCountry = a != null && a.getCountry() != null && a.getCountry().length() >= 2;
        return aHasCountry ? (a.getLanguage().equals(b.getLanguage()) && a.getCountry().equals(b.getCountry())) :
                             a.getLanguage().equals(b.getLanguage()); 
    }
    
    /** Sets default locale for the JVM only (inside DualFM application). */
    public static final void setDefaultLocale(Locale loc) {
        if (loc == null) {
            loc = getSystemLocale();
        }
        final Locale normalized = normalizeLocale(loc);

        // Prefer the system's own locale instance when it matches
        final Locale sysLoc = Resources.getSystem().getConfiguration().locale;
        // If the system locale matches, its own instance is used and keeps its country: a
        // normalized en under system en_GB sets en_GB. Otherwise the locale as given, not
        // normalized, is used.
        Locale.setDefault(localesMatch(normalized, sysLoc) ? sysLoc : loc);
    }

    /** Locate language entry inside supported languages. */
    private static final LocaleEntry findEntry(Locale loc) {
        if (loc != null) {
            // The first match wins, so the zh_CN entry must stay before plain zh. The zh entry has
            // no country and would match every Chinese locale.
            for (int x = 0; x < languages.length; x++) {
                if (localesMatch(languages[x].locale, loc)) {
                    return languages[x];
                }
            }
        }
        return null;
    }
    
    /**
     * Gets the system locale normalized to a supported one,
     * or the default locale if it cannot be read.
     */
    public static final Locale getSystemLocale() {
        // Stays English if reading the system configuration fails.
        Locale loc = DEFAULT_LOCALE;
        try {
            loc = Resources.getSystem().getConfiguration().locale;
            loc = normalizeLocale(loc);
        } catch (Throwable e) { }
        return loc;
    }

    /** Normalizes a locale, returns default locale if locale is not supported. */
    private static final Locale normalizeLocale(Locale loc) {
        if (loc != null) {
            final LocaleEntry entry = findEntry(loc);
            if (entry != null) {
                // Returns the table's own instance, so normalized locales can be compared by
                // identity.
                return entry.locale;
            }
        }
        return DEFAULT_LOCALE;
    }
}
