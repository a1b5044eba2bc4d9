/*
 * Plain holder for one column of the sort dialog, which the dialog code reads and updates.
 */
package it.medieval.dualfm;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * One column of the sort dialog: its field, label and views, and its order (0 = none,
 * 1 = ascending, 2 = descending). It is the tag of its three views.
 */
final class SortColumn {

	final SortField type;
	final int labelRes;
	final TextView numView;
	final ImageButton button;
	final TextView textView;
	/**
	 * The only mutable field; the constructor does not set it, so it starts at 0.
	 */
	int order;

	SortColumn(SortField type, int labelRes, TextView numView, ImageButton button, TextView textView) {
		this.type = type;
		this.labelRes = labelRes;
		this.numView = numView;
		this.button = button;
		this.textView = textView;
	}

}
