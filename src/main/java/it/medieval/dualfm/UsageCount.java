/*
 * A menu item id with a use counter that is parsed from and written as "id=counter" and ordered so
 * the most used items come first. parse and toString are inverses for well-formed text: id 3 with
 * counter 17 gives "3=17", and parse reads that back.
 */
package it.medieval.dualfm;

/**
 * A menu item id paired with a counter, serialized as "id=counter".
 */
public final class UsageCount implements Comparable {
    /** Menu item id */
    final int id;
    /** Counter value */
    private long counter;
    
    /** Constructor */
    public UsageCount(final int id, final long counter) {
        this.id = id;
        this.counter = counter;
    }
    
    /** Parses a string and creates a UsageCount */
    public static final UsageCount parse(final String src) {
        final String[] items;
        // Stays null unless the split gives exactly two parts and both parse as numbers.
        UsageCount v = null;
        
        // Exactly one "=" is needed: "3=17" gives id 3 and counter 17. Other shapes or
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
    
    /** Orders by counter descending, then by id ascending */
    public final int compareWith(final UsageCount other) {
        int r;
        // The larger counter sorts first. Equal counters fall back to the lower id, and 0 means
        // both fields are equal.
        if (counter == other.counter) {
            r = ((id != other.id) ? (id < other.id ? -1 : 1) : 0);
        }
        else {
            // Example: counters 5 and 2 give -1, so the item with 5 sorts first.
            r = (counter > other.counter ? -1 : 1);
        }
        return r;
    }
    
    /** Increments the counter */
    public final void increment() {
        // Raising the counter moves the item earlier in the order, so a sorted collection that
        // holds it must be sorted again.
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
        // Uses the same format that parse expects; a negative id gives "-3=17", which parse also
        // accepts.
        return new StringBuilder().append(Integer.toString(id)).append("=").append(Long.toString(counter)).toString();
    }
}
