package it.medieval.dualfm;

/**
 * Agente notificato sull'avanzamento delle operazioni.
 */
public interface OperationCallback {

	/**
	 * Notifica un cambiamento di stato.
	 *
	 * @param operationStatus Codice dello stato.
	 * @param operationData Testo associato allo stato.
	 * @param operationError Indicatore di errore associato allo stato.
	 */
	void onStatus(final int operationStatus, final String operationData, final boolean operationError);

	/**
	 * Notifica un elemento dell'operazione.
	 * 
	 * @param action Azione notificata.
	 */
	void onEntry(final FileAction action);

}
