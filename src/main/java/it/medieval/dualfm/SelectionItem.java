package it.medieval.dualfm;

/**
 * Immutable pair of a sort field and its included flag, one entry of a SelectionSet.
 */
public final class SelectionItem {

	public final SortField type;
	public final boolean included;

	public SelectionItem(SortField type, boolean included) {
		this.type = type;
		this.included = included;
	}
}
