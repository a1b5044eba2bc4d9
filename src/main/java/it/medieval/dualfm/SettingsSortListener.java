package it.medieval.dualfm;

final class SettingsSortListener implements SelectionListener {

	private LiveFolderOptionsDialog owner;

	/**
	 * Restituisce un nuovo listener per il dialog delle opzioni delle
	 * cartelle vive.
	 *
	 * @param owner Controllo i cui controlli hanno chiamato il
	 * listener.
	 */
	SettingsSortListener(final LiveFolderOptionsDialog owner) {
		this.owner = owner;
	}

	@Override
	public final void onSelectionChanged(SelectionSet selection) {
		if (selection != null) {
			// A null selection keeps the previous spec; the text is refreshed only after the new
			// spec is stored.
			owner.sortSpec = selection;
			owner.updateSortText();
		}
	}

}
