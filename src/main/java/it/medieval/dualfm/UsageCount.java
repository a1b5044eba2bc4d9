package it.medieval.dualfm;

/**
 * An index paired with a counter, serialized as "index=counter".
 */
public final class UsageCount implements Comparable {
    /** Item index */
    final int index;
    /** Counter value */
    private long counter;
    
    /** Constructor */
    public UsageCount(final int index, final long counter) {
        this.index = index;
        this.counter = counter;
    }
    
    /** Parses a string and creates a UsageCount */
    public static final UsageCount parse(final String src) {
        final String[] items;
        UsageCount v = null;
        
        // Exactly one "=" is needed: "3=17" gives index 3 and counter 17. Other shapes or
        // non-numeric parts return null.
        if (src != null && (items = src.split("=")) != null && items.length == 2) {
            try {
                v = new UsageCount(Integer.parseInt(items[0]), Long.parseLong(items[1]));
            }
            catch (final Throwable ex) {
                // Invalid numeric contents
            }
        }
        return v;
    }
    
    /** Orders by counter descending, then by index ascending */
    public final int compareWith(final UsageCount other) {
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
        // Any non-UsageCount argument throws ClassCastException.
        return compareWith((UsageCount) v);
    }
    
    /** Serializes to a string */
    @Override
    public final String toString() {
        return new StringBuilder().append(Integer.toString(index)).append("=").append(Long.toString(counter)).toString();
    }
}
