package it.medieval.dualfm;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Utility per aggiornare il database multimediale.
 *
 */
public final class MediaScanner {

	/**
	 * Connessione attiva.
	 */
	private static MediaScannerConnection connection = null;

	/**
	 * Chiude la connessione, se presente.
	 */
	public static final void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Crea e apre la connessione al media scanner.
	 *
	 * @param context Contesto dell'applicazione.
	 */
	public static final void connect(final Context context) {
		// Each call replaces the stored connection; an earlier one is not disconnected here.
		connection = new MediaScannerConnection(context, null);
		connection.connect();
	}

	/**
	 * Indica al sistema che un certo file e' stato modificato.
	 *
	 * @param path Percorso del file cambiato.
	 */
	public static final void scan(final String path) {
		// Does nothing until connect() has been called. A null MIME type lets the scanner infer
		// it from the file extension.
		if (connection != null) {
			connection.scanFile(path, null);
		}
	}

}
