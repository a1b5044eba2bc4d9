package it.medieval.dualfm;

import android.view.View;

/**
 * Click listener that changes the zoom level of a file view.
 */
final class ZoomClickListener implements View.OnClickListener {
    private final int step;
    private ALiveFolder folder;
    
    /**
     * Constructor.
     * 
     * @param folder a [ALiveFolder] instance.
     * @param step an [int] containing the step that needs to be added on zooming.
     */
    public ZoomClickListener(final ALiveFolder folder, final int step) {
        super();
        this.folder = folder;
        this.step = step;
    }
    
    /**
     * Called when the zoom control is clicked.
     * 
     * @param view the [View] that was clicked.
     */
    @Override
    public final void onClick(final View view) {
        final int curZoom = folder.viewFile.getZoom(), newZoom;

        newZoom = curZoom + step;
        
        // Controls change only when setZoom accepts the level. Zoom-in stays enabled above 1 and
        // zoom-out below 7.
        if (folder.viewFile.setZoom(newZoom)) {
            // Zoom was changed
            folder.zoomControls.setIsZoomInEnabled(newZoom > 1);
            folder.zoomControls.setIsZoomOutEnabled(newZoom < 7);
        }
    }
}
