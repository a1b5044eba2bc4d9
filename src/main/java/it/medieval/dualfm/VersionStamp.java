package it.medieval.dualfm;

/**
 * An index paired with a counter, serialized as "index=counter".
 */
public final class VersionStamp implements Comparable {
    /** Item index */
    final int index;
    /** Counter value */
    private long counter;
    
    /** Constructor */
    public VersionStamp(final int index, final long counter) {
        this.index = index;
        this.counter = counter;
    }
    
    /** Parses a string and creates a VersionStamp */
    public static final VersionStamp parse(final String src) {
        final String[] items;
        VersionStamp v = null;
        
        // Exactly one "=" is needed: "3=17" gives index 3 and counter 17. Other shapes or
        // non-numeric parts return null.
        if (src != null && (items = src.split("=")) != null && items.length == 2) {
            try {
                v = new VersionStamp(Integer.parseInt(items[0]), Long.parseLong(items[1]));
            }
            catch (final Throwable ex) {
                // Invalid numeric contents
            }
        }
        return v;
    }
    
    /** Orders by counter descending, then by index ascending */
    public final int compareWith(final VersionStamp other) {
        int r;
        // The larger counter sorts first. Equal counters fall back to the lower index, and 0 means
        // both fields are equal.
        if (counter == other.counter) {
            r = ((index != other.index) ? (index < other.index ? -1 : 1) : 0);
        }
        else {
            r = (counter > other.counter ? -1 : 1);
        }
        return r;
    }
    
    /** Increments the counter */
    public final void increment() {
        ++counter;
    }
    
    /** Implements Comparable */
    @Override
    public final int compareTo(final Object v) {
        // Any non-VersionStamp argument throws ClassCastException.
        return compareWith((VersionStamp) v);
    }
    
    /** Serializes to a string */
    @Override
    public final String toString() {
        final StringBuilder buffer = new StringBuilder();
        
        return buffer.append(Integer.toString(index)).append("=").append(Long.toString(counter)).toString();
    }
}
