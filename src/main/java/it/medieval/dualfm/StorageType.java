package it.medieval.dualfm;

/**
 * Classificazione sui possibili tipi di memoria secondaria.
 */
public enum StorageType {
	/**
	 *  Memoria esterna (comunemente <em>sdcard</em>).
	 */
	SDCARD,

	/**
	 * Memoria di sistema.
	 */
	SYSTEM,

	/**
	 * Memoria di cache.
	 */
	CACHE,

	/**
	 * Memoria dati.
	 */
	DATA,

	/**
	 * Qualunque altra memoria.
	 */
	NORMAL,
}
