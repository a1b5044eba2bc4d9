package it.medieval.dualfm;

import it.medieval.dualfm.files.sort.ComparatorFactory;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

import java.util.Collections;
import java.util.Vector;

/**
 * Thread che elimina i file di una cartella riconosciuti da
 * {@link ThumbnailManager#isThumbnailName(String)}. Se e' indicato un
 * limite, i file vengono ordinati per data e i primi vengono conservati
 * finche' la loro dimensione totale non supera il limite.
 */
final class FileWorkerThread extends Thread {

	/**
	 * Percorso della cartella su cui operare.
	 */
	private final String path;

	/**
	 * Dimensione totale, in byte, dei file da conservare.
	 */
	private final long limit;

	/**
	 * Se <code>true</code> indica che la variabile {@link #limit} e'
	 * valida.
	 */
	private final boolean useLimit;

	/**
	 * Costruisce un thread che elimina tutti i file riconosciuti.
	 *
	 * @param path Percorso della cartella su cui operare.
	 */
	public FileWorkerThread(final String path) {
		this.path = path;
		// Not used when useLimit is false; in that case every matching file is deleted.
		limit = -1;
		useLimit = false;
	}

	/**
	 * Costruisce un thread che conserva i file riconosciuti fino alla
	 * dimensione totale indicata ed elimina i rimanenti.
	 *
	 * @param path Percorso della cartella su cui operare.
	 * @param limit Dimensione totale, in byte, dei file da conservare.
	 */
	public FileWorkerThread(final String path, final long limit) {
		this.path = path;
		this.limit = limit;
		useLimit = true;
	}

	/**
	 * Elimina i file riconosciuti contenuti in {@link #path}, rispettando
	 * il limite specificato, se c'e'.
	 */
	@Override
	public final void run() {
		try {
			if (path == null) {
				return;
			}

			// A limit of zero or less makes the thread do nothing at all, instead of deleting
			// every matching file.
			if (useLimit && limit <= 0) {
				return;
			}

			final Vector<FsItem> files = LocalFileSystem.getInstance().listFolder(new VfsPath(path)).getFiles();
			if (useLimit) {
				// Files are kept in this order, so the sort decides which ones survive the limit.
				Collections.sort(files, ComparatorFactory.comparatorFor(new SelectionItem(SortField.Date, false)));
			}

			long size = 0;
			for (final FsItem file : files) {
				if (ThumbnailManager.isThumbnailName(file.getName())) {
					// A file is kept while the total so far is within the limit, so the kept total
					// can pass the limit by one file. With limit 100 and sizes 60, 60, 60, the
					// first two are kept (total 120) and the third is deleted.
					if (!useLimit || size > limit) {
						try {
							// A failed delete is skipped silently and is not counted toward the
							// kept size.
							file.getFileSystem().delete(file.getPath(), file.getName());
						}
						catch (final Throwable t) {
							/* Nothing to do */
						}
					}
					else {
						size += file.getSize();
					}
				}
			}
		}
		catch (final Throwable t) {

		}
		finally {
			// Runs on every exit, including the early returns, so the runner slot is always
			// cleared.
			BackgroundRunner.runner.set(null);
		}
	}

}
