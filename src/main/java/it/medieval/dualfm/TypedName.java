/*
 * Splits a name into its first character and its lowercased rest: "XAbc" gives 'X' and "abc".
 */
package it.medieval.dualfm;

final class TypedName {

    public final char kind;
    public final String value;

    public TypedName(String name) {
        this.kind = name.charAt(0);
        this.value = name.substring(1).toLowerCase();
    }
}
