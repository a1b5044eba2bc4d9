package it.medieval.dualfm;

import android.content.Intent;

import it.medieval.library.fs.FsItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Controllo che consente di ottenere un flusso a piacere.
 *
 */
public final class PendingStream {

	/**
	 * Stream fittizio, per segnalare che il flusso di dati e' stato
	 * chiuso o non e' valido.
	 */
	private static InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[1]);

	/**
	 * Identificativo locale.
	 */
	public final int id;

	/**
	 * Tipo MIME del file.
	 */
	public final String mimeType;

	/**
	 * Origine del file nel file system corrente.
	 */
	public final FsItem source;

	/**
	 * Destinazione del file.
	 */
	public final FsItem target;

	/**
	 * Intent di origine.
	 */
	public final Intent sourceIntent;

	/**
	 * Intent di destinazione.
	 */
	public final Intent targetIntent;

	/**
	 * Referenza al flusso di dati creato in maniera asincrona.
	 */
	private InputStream stream;

	/**
	 * Crea un nuovo controllo per la gestione automatica di uno stream a
	 * piacere.
	 *
	 * @param id Identificativo locale dell'operazione.
	 * @param mimeType Tipo MIME del file.
	 * @param source Origine per il flusso di dati.
	 * @param target Destinazione del flusso di dati.
	 * @param sourceIntent Intent di origine.
	 * @param targetIntent Intent di destinazione.
	 */
	public PendingStream(
			final int id,
			final String mimeType, final FsItem source, final FsItem target,
			final Intent sourceIntent, final Intent targetIntent) {
		this.id = id;
		this.mimeType = mimeType;
		this.source = source;
		this.target = target;
		this.sourceIntent = sourceIntent;
		this.targetIntent = targetIntent;
	}

	/**
	 * Chiude lo stream utilizzato, in modo da poter procedere.
	 */
	public final synchronized void close() {
		try {
			// The field has three states: null means not opened yet, EMPTY_STREAM means closed or
			// failed, and anything else is an open stream. The sentinel is never closed.
			if (stream != null && stream != EMPTY_STREAM) {
				stream.close();
			}
		}
		catch (final Throwable t) {
			/* Nothing to do */
		}
		finally {
			stream = EMPTY_STREAM;
			// Wakes every waiting thread; each checks the state again.
			this.notifyAll();
		}
	}

	/**
	 * Chiude lo stream utilizzato (o tenta) se corrisponde a quello
	 * specificato.
	 *
	 * @param victim Stream da chiudere.
	 * @return Restituisce <code>true</code> se lo stream e' stato chiuso.
	 */
	public final synchronized boolean closeIfCurrent(final InputStream victim)
	{
		try {
			if (stream == victim) {
				try {
					stream.close();
				}
				finally {
					// Reset to null rather than EMPTY_STREAM, so open() can open the source again.
					// If close() throws, the field is still reset but false is returned.
					stream = null;
				}
				return true;
			}
		}
		catch (final Throwable t) {
			/* Ignored */
		}
		finally {
			this.notifyAll();
		}
		return false;
	}

	/**
	 * Attende la liberazione del flusso.
	 */
	public final synchronized void waitUntilReleased() {
		// Returns at once unless a real stream is open.
		if (stream == null || stream == EMPTY_STREAM) {
			return;
		}

		try {
			// Waits again on any notify that leaves the stream open.
			do {
				this.wait();
			} while (stream != null && stream != EMPTY_STREAM);
		}
		catch (final InterruptedException e) {
			/* Ignored */
		}
	}

	/**
	 * Restituisce <code>true</code> se lo stream e' valido.
	 *
	 * @return Se <code>true</code> indica che lo stream e' valido.
	 */
	public final synchronized boolean isOpen() {
		// Also true while the stream has not been opened yet (null).
		return stream != EMPTY_STREAM;
	}

	/**
	 * Restituisce il flusso di dati, attendendone la creazione se
	 * necessario.
	 */
	public final synchronized InputStream awaitStream() {
		if (stream == null) {
			try {
				// Waits until open, close or release sets the field.
				do {
					this.wait();
				} while (stream == null);
			}
			catch (final InterruptedException e) {
				/* Ignored */
			}
		}

		// The sentinel is reported as null. Null is also returned if the wait is interrupted
		// before a stream exists.
		return stream == EMPTY_STREAM ? null : stream;
	}

	/**
	 * Rilascia lo stream utilizzato.
	 */
	public final synchronized void release() {
		try {
			stream = EMPTY_STREAM;
		}
		finally {
			this.notifyAll();
		}
	}

	/**
	 * Tenta di aprire un flusso di dati verso il file {@link #source}.
	 *
	 * @return Se <code>true</code> indica che l'apertura e' avvenuta con
	 * successo.
	 */
	public final synchronized boolean open() {
		try {
			if (stream == null) {
				// Opens only from the null state, so a closed or released holder stays closed. A
				// failure moves it to EMPTY_STREAM.
				stream = source.getFileSystem().openInput(
						source.getPath(),
						source.getFileName(),
						source.getSize());
			}
		}
		catch (final Throwable t) {
			stream = EMPTY_STREAM;
		}
		finally {
			this.notifyAll();
		}
		return stream != null && stream != EMPTY_STREAM;
	}

}
