package it.medieval.dualfm;

/**
 * Interface that receives a selection result or a cancellation.
 */
public interface LiveFolderOptionsListener {
    /**
     * Called when the live folder options were confirmed.
     * 
     * @param name a [String] instance holding the entered live folder name.
     */
    void onSelected(String name, int iconRes, boolean list, SelectionSet sort);
    /** Called when the selection was cancelled. */
    void onCancel();
}
