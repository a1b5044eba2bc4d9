package it.medieval.dualfm;

import android.text.Editable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Text watcher (see {@link ArchiveTextWatcher}) that removes every character which is not part of
 * the <code>Windows-1252</code> character set (or of the default charset, if <code>Windows-1252</code>
 * is not available).
 */
final class CharFilter extends ArchiveTextWatcher
{
        /**
         * Holds every char the 256 byte values decode to, sorted so afterTextChanged can
         * binary-search it. Duplicate chars from the decoding do no harm to the search.
         */
        private final ArrayList allowedChars = new ArrayList();
        /**
         * Guards against re-entry: deleting from the Editable fires afterTextChanged again, and
         * that nested call must not start a second pass.
         */
        private boolean filtering;

        /**
         * Creates a new instance of this character filter, with the specified owner and flag.
         *
         * @param owner the owner of this character filter
         * @param enable flag passed on to the superclass
         */
        public CharFilter (ArchiveDialog owner, boolean enable)
        {
                // Call super
                super (owner, enable);

                // Initialize
                final byte[] bytes = new byte [256];
                String winChars;
                char[] chrs;
                int x;

                // Generate all byte values
                for (x = 0; x < bytes.length; ++x)
                        bytes[x] = (byte) x;

                // Decode the bytes (falls back to the default charset on error)
                try
                {
                        winChars = new String (bytes, "Windows-1252");
                }
                catch (Throwable th)
                {
                        // The fallback uses the platform default charset, so the allowed set then
                        // depends on the device.
                        winChars = new String (bytes);
                }
                chrs = winChars.toCharArray();

                // Prepare the allowed chars
                for (x = 0, winChars = null; x < chrs.length; ++x)
                        allowedChars.add (Character.valueOf (chrs[x]));

                // Sort the characters (for binary-search)
                Collections.sort (allowedChars);
        }

        /**
         * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
         */
        @Override public final void afterTextChanged (Editable text)
        {
                // Initialize
                // x walks from the end, so deleting the char at x never shifts the chars still to
                // be checked.
                int x;

                // Check the filter
                if (filtering == false)
                {
                        // Set the filtering in progress
                        filtering = true;

                        // Check the text
                        for (x = (text.length() - 1); x >= 0; --x)
                        {
                                // Check the character
                                if (Collections.binarySearch (allowedChars, Character.valueOf (text.charAt (x))) < 0)
                                        text.delete (x, x + 1);
                        }

                        // Filtering is now completed
                        filtering = false;
                }
        }
}
