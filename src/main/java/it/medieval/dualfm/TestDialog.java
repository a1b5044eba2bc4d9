package it.medieval.dualfm;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.dualfm.cache.FileSizes;
import it.medieval.library.task.Progress;

/**
 * Finestra di avanzamento dell'operazione di test.
 */
public final class TestDialog extends NotifyingDialog {

	/**
	 * Referenze ai controlli da gestire.
	 */
	private final TextView lblError;
	private final TextView lblFile;
	private final TextView lblData;
	private final ProgressBar barData;
	private final TextView lblTotal;
	private final ProgressBar barTotal;

	/**
	 * Crea un nuovo dialog di avanzamento del test.
	 *
	 * @param context Contesto dell'applicazione su cui operare.
	 * @param listener Listener chiamato alla pressione dei pulsanti.
	 */
	public TestDialog(final Context context, final DialogInterface.OnClickListener listener) {
		super(context, listener);

		final View view = inflateView(R.layout.test_dialog);
		builder.setTitle(R.string.worker_test_status);
		builder.setIcon(R.drawable.icon_test);

		/* Recupera i controlli */
		lblError = (TextView)view.findViewById(R.dialog_test_id.lbl_error);
		lblFile = (TextView)view.findViewById(R.dialog_test_id.lbl_file);
		lblData = (TextView)view.findViewById(R.dialog_test_id.lbl_data);
		barData = (ProgressBar)view.findViewById(R.dialog_test_id.bar_data);
		lblTotal = (TextView)view.findViewById(R.dialog_test_id.lbl_total);
		barTotal = (ProgressBar)view.findViewById(R.dialog_test_id.bar_total);
	}

	/**
	 * Aggiorna i controlli con il progresso indicato.
	 */
	@Override
	public final void update(final Progress progress) {
		// Updates after dismissal are ignored.
		if (!isDismissed()) {
			/* Prepara i parametri */
			final long bytesDone = progress.done >>> 20;
			final long entryIndex = progress.done & 0xFFFFF;
			final long bytesTotal = progress.total >>> 20;
			final long entryCount = progress.total & 0xFFFFF;

			barData.setMax((int)bytesTotal);
			// Progress is capped at the maximum.
			barData.setProgress((int)(bytesDone <= bytesTotal ? bytesDone : bytesTotal));

			// The total bar and the status, file and count labels change only while bytesDone is zero.
			// The low field holds at most 1048575.
			if (bytesDone == 0) {
				barTotal.setMax((int)entryCount);
				barTotal.setProgress((int)(entryIndex <= entryCount ? entryIndex : entryCount));
			}

			if (bytesDone == 0) {
				lblError.setText(progress.status);
				lblFile.setText(progress.currentName.toString());
				lblTotal.setText(new StringBuilder().append(Long.toString(entryIndex)).append(" / ").append(Long.toString(entryCount)).toString());
			}
			lblData.setText(new StringBuilder().append(FileSizes.formatSize(bytesDone)).append(" / ").append(FileSizes.formatSize(bytesTotal)).toString());
		}
	}

}
