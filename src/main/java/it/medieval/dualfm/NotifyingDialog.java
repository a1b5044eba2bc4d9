package it.medieval.dualfm;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import it.medieval.library.task.Progress;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Classe base che rappresenta una finestra di dialogo capace di notificare
 * anche tramite le notifiche del sistema, addizionalmente all'anteprima
 * dell'azione in corso.
 */
public abstract class NotifyingDialog implements DialogInterface.OnClickListener {

	/**
	 * Contesto su cui operare.
	 */
	private final Context context;

	/**
	 * Classe responsabile della creazione del dialog (solo alla prima
	 * richiesta).
	 */
	protected final AlertDialog.Builder builder;

	/**
	 * Dialog mostrato a video.
	 */
	private AlertDialog dialog;

	/**
	 * Sistema di notifiche da utilizzare.
	 */
	private final NotificationManager notificationManager;

	/**
	 * Listener da invocare alla pressione dei pulsanti della finestra.
	 */
	private final DialogInterface.OnClickListener userListener;

	/**
	 * Flag che indica se la notifica e' mostrata.
	 */
	private final AtomicBoolean notified;

	/**
	 * Crea e inizializza un nuovo dialog, ancora non mostrato a video.
	 *
	 * @param context Contesto dell'applicazione su cui operare.
	 * @param listener Listener chiamato alla pressione dei pulsanti della
	 * finestra di dialogo.
	 */
	public NotifyingDialog(final Context context, final DialogInterface.OnClickListener listener) {
		this.context = context;
		userListener = listener;
		builder = new AlertDialog.Builder(context);
		// Not cancelable, so the dialog closes only through a button or dismiss(). Both of these
		// clear the dialog reference and the notification.
		builder.setCancelable(false);
		// This object is the button listener so that onClick can clear its own state before
		// forwarding the event.
		builder.setNegativeButton(R.string.common_cancel, this);

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notified = new AtomicBoolean();
	}

	/**
	 * Cancella la reference al dialog.
	 */
	private final synchronized void clearDialog() {
		dialog = null;
	}

	/**
	 * Cancella la notifica mostrata nella barra delle notifiche.
	 */
	private final void cancelNotification() {
		// Uses the same enable test as show(): it needs both an id other than -1 and a non-null
		// notification.
		synchronized (notified) {
			final int nid = notificationId();
			final Notification note = buildNotification();
			if (nid != -1 && note != null) {
				if (notified.get()) {
					try {
						notificationManager.cancel(nid);
						// The flag is cleared only when cancel succeeds; on failure it stays set.
						notified.set(false);
					}
					catch (final Throwable t) {

					}
				}
			}
		}
	}

	/**
	 * Restituisce l'identificativo da utilizzare per la notifica,
	 * come parametro da passare al sistema di notifiche standard.
	 *
	 * @return Identificativo da attribuire alla notifica da mostrare
	 * assieme alla finestra di dialogo. Se restituisce <code>-1</code> le
	 * notifiche saranno disattivate.
	 */
	protected int notificationId() {
		return -1;
	}

	/**
	 * Carica la <em>view</em> indicata e la imposta nel {@link #builder}.
	 *
	 * @param id Identificativo del layout della <em>view</em>.
	 * @return View caricata.
	 */
	protected final View inflateView(final int id) {
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(id, null);
		builder.setView(view);
		return view;
	}

	/**
	 * Aggiorna i dati a video dopo un progresso di avanzamento delle
	 * operazioni nel thread relativo.
	 *
	 * @param progress Valori con il progresso di avanzamento delle
	 * operazioni.
	 */
	public abstract void update(final Progress progress);

	/**
	 * Costruisce la notifica da mostrare nella barra delle notifiche.
	 * Le notifiche sono abilitate solo se questo metodo non restituisce
	 * <code>null</code> e {@link #notificationId()} non restituisce
	 * <code>-1</code>.
	 *
	 * @return Notifica da mostrare nella barra delle notifiche.
	 */
	protected Notification buildNotification() {
		return null;
	}

	/**
	 * Aggiorna, a seguito di un certo avanzamento, la notifica
	 * in uso per l'azione in background.
	 *
	 * @param progress Progresso di avanzamento.
	 */
	protected void prepareNotification(final Progress progress) {

	}

	/**
	 * Mostra a video la finestra di dialogo e, se abilitata, la notifica.
	 */
	public final synchronized void show() {
		// Locks are taken in the order this, then notified; dismiss() and onClick keep the same
		// order.
		synchronized (notified) {
			final int nid = notificationId();
			final Notification note = buildNotification();
			// The flag stops a second show() from posting the notification again.
			if (nid != -1 && note != null && !notified.get()) {
				try {
					notificationManager.notify(nid, note);
					notified.set(true);
				}
				catch (final Throwable t) {
					/* Ignored */
				}
			}
		}

		try {
			// The dialog is built from the builder only once, so view, title and icon must be set
			// before the first show().
			if (dialog == null) {
				dialog = builder.create();
			}
			dialog.show();
		}
		catch (final Throwable t) {
			/* Ignored */
		}
	}

	/**
	 * Notifica il progresso dell'azione nella notifica.
	 * 
	 * @param progress Progresso di esecuzione, le informazioni aggiuntive per
	 * preparare la notifica verranno prese da qui.
	 */
	public final void notifyProgress(final Progress progress) {
		synchronized (notified) {
			if (notified.get()) {
				// There is no enable check here because the flag is set only by show() after both
				// checks passed. prepareNotification runs before buildNotification, so the posted
				// notification reflects this progress.
				prepareNotification(progress);
				notificationManager.notify(notificationId(), buildNotification());
			}
		}
	}

	/**
	 * Chiude la finestra di dialogo mostrata a video e cancella la
	 * notifica.
	 */
	public final synchronized void dismiss() {
		try {
			// The dialog may be null here; any exception is swallowed and the reference is cleared
			// regardless.
			dialog.dismiss();
		}
		catch (final Throwable t) {
			/* Ignored */
		}
		finally {
			dialog = null;
		}

		cancelNotification();
	}

	/**
	 * Restituisce <code>true</code> se la finestra e' stata chiusa
	 * e non e' piu' visibile.
	 *
	 * @return Se <code>true</code> indica che il dialog e' stato
	 * chiuso.
	 */
	protected final synchronized boolean isDismissed() {
		// Also true before the first show().
		return dialog == null;
	}

	/**
	 * Resetta la referenza alla finestra visualizzata, cancella la
	 * notifica e inoltra l'evento al listener indicato alla creazione.
	 *
	 * @param dialog Finestra di dialogo associata all'evento.
	 * @param which Pulsante premuto.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// State is cleared before the user listener runs, so isDismissed() already returns true
		// inside it.
		clearDialog();
		cancelNotification();

		if (userListener != null) {
			userListener.onClick(dialog, which);
		}
	}

}
