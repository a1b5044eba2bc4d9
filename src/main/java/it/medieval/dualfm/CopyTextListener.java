package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.TextView;

/**
 * Ascoltatore che copia negli appunti il testo di una view.
 */
final class CopyTextListener implements DialogInterface.OnClickListener {

	private final TextView view;

	/**
	 * Crea un nuovo ascoltatore.
	 *
	 * @param view View il cui testo va copiato.
	 */
	CopyTextListener(final TextView view) {
		// The text is read when the button is clicked, so edits made after construction are what
		// gets copied.
		this.view = view;
	}

	/**
	 * Copia il testo della view negli appunti.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		/* Copia il testo negli appunti */
		((ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).setText(view.getText());
	}

}
