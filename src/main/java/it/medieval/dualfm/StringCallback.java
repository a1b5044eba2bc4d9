package it.medieval.dualfm;

/** Interface implemented by string action callbacks. */
public interface StringCallback {
    /** Receives a string value. */
    public void onValue(String value);
}
