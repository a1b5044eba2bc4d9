package it.medieval.dualfm;

/**
 * Callback that receives the result of a request.
 */
public interface ResultCallback {
    /**
     * The request is passed back, so one callback can tell several requests apart.
     */
    public void onResult(ArchiveRequest request, int result, Object value);
}
