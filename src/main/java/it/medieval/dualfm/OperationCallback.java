package it.medieval.dualfm;

/**
 * Agente notificato sull'avanzamento delle operazioni.
 */
public interface OperationCallback {

	/**
	 * Notifica un cambiamento di stato.
	 *
	 * @param code Codice della pagina.
	 * @param status Testo associato allo stato.
	 * @param isActive Indica se l'operazione e' in corso.
	 */
	void onStatus(final int code, final String status, final boolean isActive);

	/**
	 * Notifica un elemento dell'operazione.
	 * 
	 * @param action Azione notificata.
	 */
	void onEntry(final FileAction action);

}
