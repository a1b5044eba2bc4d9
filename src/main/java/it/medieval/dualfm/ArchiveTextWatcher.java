/*
 * Watches a text field of ArchiveDialog and refreshes the dialog's OK button on every change. A
 * watcher built with enableOnText also enables or disables the second password field, its label,
 * the level label and the method spinner, depending on whether the text is empty. It writes the
 * owner's fields directly, so those views must exist before any text change arrives.
 */
package it.medieval.dualfm;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Osservatore del testo di un campo della finestra {@link ArchiveDialog}.
 */
class ArchiveTextWatcher implements TextWatcher {

	/**
	 * Dialog contenitore.
	 */
	private ArchiveDialog owner;

	/**
	 * Se <code>true</code> la modifica del testo abilita o disabilita
	 * anche i campi dipendenti.
	 */
	private final boolean enableOnText;

	/**
	 * Crea un nuovo osservatore del testo.
	 */
	public ArchiveTextWatcher(final ArchiveDialog owner, final boolean enableOnText) {
		this.owner = owner;
		this.enableOnText = enableOnText;
	}

	/**
	 * Abilita i campi dipendenti se il testo non e' vuoto e aggiorna
	 * lo stato del pulsante <em>OK</em>.
	 */
	@Override
	public final synchronized void onTextChanged(final CharSequence buffer, final int start, final int before, final int count) {
		// Only a watcher created with enableOnText toggles the dependent fields; the others just
		// refresh the OK button.
		if (enableOnText) {
			final boolean enabled = buffer.length() > 0;
			if (!enabled) {
				// Emptying this field also clears pass2Field, so no stale value remains while it
				// is disabled.
				owner.pass2Field.setText("");
			}
			owner.pass2Label.setEnabled(enabled);
			owner.pass2Field.setEnabled(enabled);
			owner.levelLabel.setEnabled(enabled);
			owner.methodSpinner.setEnabled(enabled);
		}
		// Runs for every watcher on every change, after any enabling above, so the OK state sees
		// the fields as just updated.
		owner.updateOkButton();
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
