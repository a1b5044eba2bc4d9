/*
 * Callback interface that receives a SelectionSet when the sort selection changes.
 */
package it.medieval.dualfm;

public interface SelectionListener {
	public void onSelectionChanged(SelectionSet selection);
}
