/*
 * A ZoomControls subclass that adds nothing; its two-argument constructor lets a layout inflate
 * it.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ZoomControls;

/** Zoom controls of the grid view (R.main_id.zoom), with the API of ZoomControls. */
public final class BlendZoomControls extends ZoomControls {

	public BlendZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
