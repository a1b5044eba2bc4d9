package it.medieval.dualfm;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

/**
 * Fornisce le icone selezionabili in uno spinner.
 */
final class IconSpinnerAdapter implements SpinnerAdapter {

	// Contesto per la creazione delle viste.
	private final Context context;

	// Osservatori registrati.
	private final ArrayList observers;

	/**
	 * Inizializza l'istanza per il contesto specificato.
	 * 
	 * @param context  Contesto dell'applicazione.
	 */
	public IconSpinnerAdapter(final Context context) {
		this.context = context;
		// Observers are only collected here; no method of this class notifies them.
		this.observers = new ArrayList();
	}

	/**
	 * Restituisce vero se la posizione e' corretta.
	 * 
	 * @param position  Posizione di una risorsa icona.
	 * @return  Vero se la posizione e' valida.
	 */
	private static final boolean isValidPosition(final int position) {
		// Every position lookup is bounded by iconIds. Out-of-range positions give an empty view
		// and a null item.
		return position >= 0 && position < LiveFolderOptionsDialog.iconIds.length;
	}
	
	/**
	 * Restituisce il numero di icone disponibili.
     *
	 * @return  Numero di icone.
     */
	@Override
	public final int getCount() {
		return LiveFolderOptionsDialog.iconIds.length;
	}

	/**
	 * Restituisce la vista della voce a una determinata posizione.
     *
	 * @param position  Posizione della voce.
	 * @param view      Vista da aggiornare oppure null.
	 * @param parent    Vista genitore oppure null.
	 * @return  Vista selezionata.
	 */
	@Override
	public final View getDropDownView(final int position, final View view, final ViewGroup parent) {
		final ImageView imageView;
		// A recycled view is cast to ImageView. This holds because getViewTypeCount is 1, so every
		// view this adapter hands out is an ImageView.
		if (view != null) 
			imageView = (ImageView)view;
		else
			imageView = new ImageView(context);
		if (isValidPosition(position)) 
			imageView.setImageResource(LiveFolderOptionsDialog.iconIds[position]);
		return imageView;
	}

	/**
	 * Restituisce una voce associata a una determinata posizione.
	 * 
	 * @param position  Posizione della voce.
	 * @return          Voce selezionata o null.
	 */
	@Override
	public final Object getItem(final int position) {
		return isValidPosition(position) ?
			Integer.valueOf(LiveFolderOptionsDialog.iconIds[position]) : 
			null;
	}

	/**
	 * Restituisce l'identificativo della voce a una determinata posizione.
	 * 
	 * @param position  Posizione della voce.
	 * @return          Identificativo della voce.
	 */
	@Override
	public final long getItemId(final int position) {
		// The position doubles as id. hasStableIds relies on each position always mapping to the
		// same iconIds entry.
		return position;
	}

	/**
	 * Restituisce il tipo di voce alla posizione specificata.
	 * 
	 * @param position      Posizione della voce.
	 * @return              Tipo della voce.
	 */
	@Override
	public final int getItemViewType(final int position) {
		return 0;
	}
	
	/**
	 * Restituisce la vista da utilizzare all'interno del riquadro.
	 * 
	 * @param position  Posizione della voce.
	 * @param view      Vista da aggiornare oppure null.
	 * @param parent    Vista genitore.
	 * @return          Vista richiesta.
	 */
	@Override
	public final View getView(final int position, final View view, final ViewGroup parent) {
		final ImageView imageView = (ImageView)getDropDownView(position, view, parent);
		// Extra padding (5 left, top and bottom, 0 right) is added only to the closed spinner
		// view, not to the drop-down rows.
		imageView.setPadding(5, 5, 0, 5);
		return imageView;
	}
	
	/**
	 * Restituisce il numero di tipi di vista.
     *
	 * @return  Numero di tipi concessi.
	 */
	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	/**
	 * Notifica se gli identificativi delle voci sono stabili.
	 * 
	 * @return  Sempre vero.
	 */
	@Override
	public final boolean hasStableIds() {
		return true;
	}

	/**
	 * Notifica se l'adattatore e' vuoto o se contiene elementi da mostrare.
     *
	 * @return  Vero se l'adattatore e' vuoto.
	 */
	@Override
	public final boolean isEmpty() {
		return LiveFolderOptionsDialog.iconIds.length == 0;
	}

	/**
	 * Aggiunge l'osservatore specificato.
     *
	 * @param observer  Osservatore aggiunto.
	 */
	@Override
	public final void registerDataSetObserver(final DataSetObserver observer) {
		synchronized (observers) {
			// Null and duplicate observers are ignored, so each observer is stored at most once.
			if (observer != null && !observers.contains(observer)) 
				observers.add(observer);
		}
	}

	/**
	 * Rimuove l'osservatore specificato.
     *
	 * @param observer  Osservatore da rimuovere.
	 */
	@Override
	public final void unregisterDataSetObserver(final DataSetObserver observer) {
		synchronized (observers) {
			if (observer != null) 
				observers.remove(observer);
		}
	}
}
