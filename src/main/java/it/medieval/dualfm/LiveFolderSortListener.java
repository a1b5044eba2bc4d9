package it.medieval.dualfm;

final class LiveFolderSortListener implements SelectionListener {

	private ALiveFolder liveFolder;

	/**
	 * Crea un listener per il dialog delle opzioni delle cartelle vive.
	 *
	 * @param folder Cartella viva da configurare.
	 */
	LiveFolderSortListener(final ALiveFolder folder) {
		liveFolder = folder;
	}

	@Override
	public final void onSelectionChanged(SelectionSet selection) {
		if (selection != null) {
			// A null selection is ignored; otherwise the choice is saved under "sort_livef" before
			// the sorter is updated and the folder refreshed.
			SelectionSet.save(liveFolder, "sort_livef", selection);

			liveFolder.browser.adapter.setFilter(selection);
			liveFolder.refresh();
		}
	}

}
