package it.medieval.dualfm;

import android.os.Build;

/**
 * Class that performs tests over the available SDK versions.
 */
public final class SdkVersion
{
        /** SDK version, cached. */ private static final int sdkVersion;

        /**
         * Static initialization for this class (parses the SDK version, 0 on error).
         */
        static
        {
                // Parse the integer
                int value;
                // Build.VERSION.SDK is a string. If it cannot be parsed, sdkVersion stays 0 and
                // isEclairOrLater returns false.
                try
                {
                        // Try parsing the integer
                        value = Integer.valueOf (Build.VERSION.SDK).intValue();
                }
                catch (Throwable th)
                {
                        // Reset the value
                        value = 0;
                }

                // Persist the value
                sdkVersion = value;
        }

        /**
         * Returns <code>true</code> if the SDK version is at least 5; otherwise <code>false</code>.
         *
         * @return <code>true</code> if SDK version is 5 (Eclair) or later, otherwise <code>false</code>
         */
        public static final boolean isEclairOrLater()
        {
                // API level 5 is Eclair.
                return (sdkVersion >= Build.VERSION_CODES.ECLAIR);
        }
}
