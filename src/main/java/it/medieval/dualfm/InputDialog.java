package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.medieval.library.fs.FileName;
import it.medieval.library.fs.FsItem;

/**
 * Finestra di dialogo usata per inserire un testo a piacere.
 */
public final class InputDialog
implements
	DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
	DialogInterface.OnDismissListener, View.OnKeyListener {

	/**
	 * Finestra di dialogo mostrata a video.
	 */
	private AlertDialog dialog;

	/**
	 * Agente di azione in caso di conferma dell'azione.
	 */
	private final StringCallback callback;

	/**
	 * Campo di inserimento dati.
	 */
	private final EditText input;

	/**
	 * Gestore della tastiera virtuale.
	 */
	private final InputMethodManager inputMethod;

	/**
	 * Inizializza una nuova finestra di dialogo.
	 *
	 * @param context Contesto dell'applicazione su cui operare.
	 * @param input Elemento usato per far inserire il testo
	 * all'utente.
	 * @param callback Agente a cui ritornare la stringa, se
	 * richiesta.
	 */
	private InputDialog(final Context context, final EditText input, final StringCallback callback) {
		this.input = input;
		this.callback = callback;

		// Enter in the field confirms through onKey.
		this.input.setOnKeyListener(this);

		/* Recupera il gestore della tastiera virtuale */
		inputMethod = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Mostra la finestra di dialogo che richiede di inserire un valore.
	 *
	 * @param context Contesto dell'applicazione su cui operare.
	 * @param titleId Identificativo stringa da usare come titolo della
	 * finestra di dialogo.
	 * @param iconId Identificativo dell'icona della finestra.
	 * @param msgId Identificativo stringa da usare come descrizione
	 * della finestra di dialogo.
	 * @param value Valore iniziale da impostare per il testo.
	 * @param callback Agente che ha richiesto l'inserimento del valore
	 * e a cui notificare se l'azione e' stata confermata.
	 */
	public static final void showInputBox(
			final Context context,
			final int titleId, final int iconId, final int msgId,
			final Object value,
			final StringCallback callback) {
		showInputBoxOptions(context, titleId, iconId, msgId, value, false, callback);
	}

	/**
	 * Mostra la finestra di dialogo che richiede di inserire un valore.
	 *
	 * @param context Contesto dell'applicazione su cui operare.
	 * @param titleId Identificativo stringa da usare come titolo della
	 * finestra di dialogo.
	 * @param iconId Identificativo dell'icona della finestra.
	 * @param msgId Identificativo stringa da usare come descrizione
	 * della finestra di dialogo.
	 * @param value Valore iniziale da impostare per il testo.
	 * @param isPassword Se <code>true</code> indica che il campo contiene una
	 * password, quindi va protetto.
	 * @param callback Agente che ha richiesto l'inserimento del valore
	 * e a cui notificare se l'azione e' stata confermata.
	 */
	public static final void showInputBoxOptions(
			final Context context,
			final int titleId, final int iconId, final int msgId,
			final Object value, final boolean isPassword,
			final StringCallback callback) {
		/* Prepara i controlli */
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.inputbox, null);
		final EditText inputValue = (EditText)view.findViewById(R.inputbox_id.value);
		final InputDialog owner = new InputDialog(context, inputValue, callback);

		/* Imposta i valori sui controlli */
		if (value instanceof Integer) {
			// An Integer goes to setText(int), so it is read as a string resource id, not shown as
			// a number.
			inputValue.setText(((Integer)value).intValue());
		}
		else {
			// A null value leaves the field empty.
			inputValue.setText(value != null ? value.toString() : null);
		}

		/* Imposta il messaggio */
		final TextView inputPrompt = (TextView)view.findViewById(R.inputbox_id.prompt);
		inputPrompt.setText(msgId);

		if (isPassword) {
			inputValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		/*
		 * Se il valore e' un file si seleziona solo il nome, senza
		 * l'estensione.
		 */
		if (value instanceof FsItem) {
			final FsItem item = (FsItem)value;
			if (item.isFile()) {
				final FileName fileName = item.getFileName();
				final String fileExt = fileName.getExtension();

				// Selects from the start up to the name length minus the extension length, so
				// typing replaces the base name and leaves the extension unselected.
				inputValue.setSelection(0, fileName.toString().length() - fileExt.length());
			}
			else {
				inputValue.selectAll();
			}
		}
		else {
			// Any other value is fully selected, so typing replaces it.
			inputValue.selectAll();
		}

		/* Mostra la finestra di dialogo */
		try {
			final AlertDialog.Builder dialogOptions = new AlertDialog.Builder(context);
			// The same object handles both buttons, cancel and dismiss, so every close path
			// reaches onClick or onDismiss.
			dialogOptions.setNegativeButton(R.string.common_cancel, owner);
			dialogOptions.setPositiveButton(R.string.common_ok, owner);
			dialogOptions.setOnCancelListener(owner);
			dialogOptions.setTitle(titleId);
			dialogOptions.setIcon(iconId);
			dialogOptions.setView(view);

			// onKey calls dialog.dismiss(), so this field must be set before the user can press
			// Enter.
			owner.dialog = dialogOptions.create();
			// The dismiss listener is set on the created dialog rather than on the builder.
			owner.dialog.setOnDismissListener(owner);
			owner.dialog.show();

			if (owner.inputMethod != null) {
				// The keyboard is requested after show(), once the field is on screen.
				owner.inputMethod.showSoftInput(owner.input, 0);
			}
		}
		catch (final Throwable t) {
			// No dialog to answer, so the callback hears of a cancel.
			owner.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	/**
	 * Tratta l'annullamento della finestra come la pressione del
	 * tasto <em>cancel</em>.
	 *
	 * @param dialog Finestra di dialogo usata.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// A back or outside cancel is reported as the negative button, so a CancelableListener
		// also receives onCancel.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * Notifica all'agente la conferma o l'annullamento dell'inserimento.
	 *
	 * @param dialog Finestra di dialogo interessata,
	 * ignorata.
	 * @param button Pulsante premuto nella finestra di dialogo.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int button) {
		/* Notifica all'agente che e' stata inserita la stringa */
		if (button == DialogInterface.BUTTON_POSITIVE && callback != null && input != null) {
			// The text is delivered only for the positive button, and an empty string is still
			// delivered.
			callback.onValue(input.getText().toString());
		}

		/* Notifica l'annullamento se l'agente lo supporta */
		if (button == DialogInterface.BUTTON_NEGATIVE && callback instanceof CancelableListener) {
			((CancelableListener)callback).onCancel();
		}
	}

	/**
	 * Nasconde la tastiera virtuale alla chiusura della finestra.
	 *
	 * @param dialog Finestra di dialogo interessata,
	 * ignorata.
	 */
	@Override
	public final void onDismiss(final DialogInterface dialog) {
		/* Nasconde la tastiera virtuale */
		if (inputMethod != null) {
			// Runs on every close path, including button presses and Enter.
			inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	/**
	 * Conferma l'inserimento e chiude la finestra alla pressione del
	 * tasto <em>enter</em>.
	 * 
	 * @param view Vista che ha causato l'evento, ignorata.
	 * @param keyCode Codice chiave premuta.
	 * @param evt Evento di tastiera.
	 * @return Se <code>true</code> l'evento e' stato gestito.
	 */
	@Override
	public final boolean onKey(final View view, final int keyCode, final KeyEvent evt) {
		// Only key-down is handled, so one Enter press confirms once.
		if (evt.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// onClick ignores its dialog argument, so passing null is enough.
				this.onClick(null, DialogInterface.BUTTON_POSITIVE);
				// Enter does not go through a dialog button, so the dialog is closed here.
				// Returning true keeps the key from reaching the field.
				dialog.dismiss();
				return true;
			}
		}
		return false;
	}

}
