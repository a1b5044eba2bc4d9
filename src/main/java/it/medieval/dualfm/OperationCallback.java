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
	 * Notifica il termine di un'operazione.
	 * 
	 * @param action Azione terminata.
	 */
	void onTaskFinished(final FileAction action);

}
