package it.medieval.dualfm;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Avvia un lavoro in background.
 */
public final class BackgroundRunner {

	// File worker attivo.
	static final AtomicReference<FileWorkerThread> runner = new AtomicReference<FileWorkerThread>();

	/**
	 * Avvia il thread se non ne è già stato avviato uno.
	 * 
	 * @param path  Percorso della cartella passato al thread.
	 */
	public static final synchronized void startOnce(final String path) {
		final FileWorkerThread tempRunner;
		// The class-level lock makes the check and the set atomic, so two callers cannot both
		// start a worker. Nothing here resets runner, so later calls do nothing.
		if (runner.get() == null) {
			tempRunner = new FileWorkerThread(path);
			runner.set(tempRunner);
			tempRunner.start();
		}
	}
	
	/**
	 * Avvia il thread se non ne è già stato avviato uno, impostando la 
	 * dimensione totale dei file da conservare.
	 * 
	 * @param path           Percorso della cartella passato al thread.
	 * @param limit          Dimensione totale, in byte, dei file da conservare.
	 */
	public static final synchronized void startOnceWithLimit(final String path, final long limit) {
		final FileWorkerThread tempRunner;
		if (runner.get() == null) {
			tempRunner = new FileWorkerThread(path, limit);
			runner.set(tempRunner);
			tempRunner.start();
		}
	}
}
