package it.medieval.dualfm;

/**
 * Interface that receives a selection result or a cancellation.
 */
public interface ChooserListener {
    /**
     * Called when a path was selected.
     * 
     * @param path a [String] instance indicating the path of the element that was selected.
     */
    void onSelected(String path, int type, boolean flag, SelectionSet set);
    /** Called when the selection was cancelled. */
    void onCancel();
}
