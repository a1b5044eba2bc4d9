package it.medieval.dualfm;

/**
 * Immutable pair of a sort field and its ascending flag, one entry of a SelectionSet.
 */
public final class SelectionItem {

	public final SortField type;
	public final boolean ascending;

	public SelectionItem(SortField type, boolean ascending) {
		this.type = type;
		this.ascending = ascending;
	}
}
