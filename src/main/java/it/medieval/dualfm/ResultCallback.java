package it.medieval.dualfm;

/**
 * Callback that receives the result of a request.
 */
public interface ResultCallback {
    /**
     * requestCode and tag are passed back as given, so one callback can tell several requests apart.
     */
    public void onResult(ArchiveRequest request, int requestCode, Object tag);
}
