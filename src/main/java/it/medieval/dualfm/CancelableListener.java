package it.medieval.dualfm;

/**
 * Interfaccia per i listener a cui e' possibile notificare che l'utente
 * ha annullato un'operazione.
 */
public interface CancelableListener extends StringCallback {

	/**
	 * Segnala che l'utente ha annullato l'operazione (solitamente con
	 * il tasto <em>Cancel</em>).
	 */
	void onCancel();

}
