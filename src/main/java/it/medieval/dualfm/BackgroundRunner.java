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
	 * @param jobName  Stringa passata al thread.
	 */
	public static final synchronized void startOnce(final String jobName) {
		final FileWorkerThread tempRunner;
		// The class-level lock makes the check and the set atomic, so two callers cannot both
		// start a worker. Nothing here resets runner, so later calls do nothing.
		if (runner.get() == null) {
			tempRunner = new FileWorkerThread(jobName);
			runner.set(tempRunner);
			tempRunner.start();
		}
	}
	
	/**
	 * Avvia il thread se non ne è già stato avviato uno, impostando un 
	 * ritardo nell'avvio.
	 * 
	 * @param jobName        Stringa passata al thread.
	 * @param startupDelay   Ritardo iniziale.
	 */
	public static final synchronized void startOnceDelayed(final String jobName, final long startupDelay) {
		final FileWorkerThread tempRunner;
		if (runner.get() == null) {
			tempRunner = new FileWorkerThread(jobName, startupDelay);
			runner.set(tempRunner);
			tempRunner.start();
		}
	}
}
