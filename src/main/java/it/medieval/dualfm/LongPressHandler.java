package it.medieval.dualfm;

import android.content.Context;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import it.medieval.dualfm.files.ViewFile;

/**
 * Gestisce il menu contestuale di pressione prolungata su un'area vuota 
 * delle viste di {@link AMain}.
 */
final class LongPressHandler implements GestureDetector.OnGestureListener, View.OnTouchListener {

	// Vista matrice o lineare del pannello relativo alla gestione.
	private AbsListView listView;

	// Attività per cui e' utilizzata la gestione.
	private AMain main;
	
	// Vista di riferimento per il menu contestuale.
	private final View view;
	
	// Rilevatore di eventi.
	private final GestureDetector detector;
    
    // Ultima posizione premuta oppure INVALID_POSITION se nessuna voce e' 
	// stata premuta.
    private int pressedPosition;

    /**
     * Inizializza l'istanza per il pannello specificato.
     * 
     * @param main      Attività dell'applicazione.
     * @param context   Contesto dell'applicazione.
     * @param pane      Pannello per cui è gestita la selezione.
     * @param view      Vista di riferimento per il menu contestuale.
     */
    public LongPressHandler(final AMain main, final Context context, final ViewFile pane, final View view) { 
    	final View[] views;
    	this.main = main; 
    	this.view = view;
    	// Registration is needed for openContextMenu in onLongPress to show this view's menu.
    	main.registerForContextMenu(this.view);
    	detector = new GestureDetector(context, this);
    	views = pane.getViews();
    	// Every view of the pane shares this handler and one detector. listView tracks whichever
    	// view was touched last.
    	for (View paneView : views) 
    		paneView.setOnTouchListener(this);
    }
    
    /**
     * Non usato. 
     * 
     * @param event  Non utilizzato.
     * @return       Non utilizzato.
     */
	@Override
	public final boolean onDown(final MotionEvent event) {
		// Returning false lets the list keep handling its own taps and scrolling.
		return false;
	}
	
	/**
	 * Non usato.
     *
	 * @param e1           Non usato.
	 * @param e2           Non usato.
	 * @param velocityX    Non usato.
	 * @param velocityY    Non usato.
	 * @return             Non usato.
	 */
	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		return false;
	}

	/**
	 * Apre il menu contestuale se la pressione prolungata avviene fuori 
	 * dalle voci della lista.
	 * 
	 * @param event  Informazioni sull'evento.
	 */
	@Override
	public final void onLongPress(final MotionEvent event) {
		final int x, y;
		// The menu opens only when the press began on empty space and the point is still off every
		// item.
		if (pressedPosition == AdapterView.INVALID_POSITION && listView != null) {
			x = (int)event.getX();
			y = (int)event.getY();
			if (listView.pointToPosition(x, y) == AdapterView.INVALID_POSITION) {
				main.openContextMenu(view);
				// Haptic feedback follows the menu, to mark that the long press was taken.
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
		}
	}

	/**
	 * Non usato.
     *
	 * @param e1          Non usato.
	 * @param e2          Non usato.
	 * @param distanceX   Non usato.
	 * @param distanceY   Non usato.
	 * @return            Non usato.
	 */
	@Override
	public final boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	/**
	 * Non usato.
     *
	 * @param event  Non usato.
	 */
	@Override
	public final void onShowPress(final MotionEvent event) {
		// Nulla da fare.
	}

	/**
	 * Non usato.
     *
	 * @param event  Non usato.
	 * @return       Non usato.
	 */
	@Override
	public final boolean onSingleTapUp(final MotionEvent event) {
		return false;
	}

	/**
     * Notifica l'interazione con la vista in base all'evento sollevato.
     *
	 * @param view   Vista sorgente dell'evento.
	 * @param event  Informazioni sull'evento.
	 * @return       Vero se l'evento è stato gestito.
	 */
	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		try {
			if (view == null || event == null)
				return false;
			// Position is recorded before the detector runs, because onLongPress is raised from
			// the detector and reads it. A touched view that is not an AbsListView raises
			// ClassCastException, which is caught below so the event is passed on.
			listView = (AbsListView)view;
			pressedPosition = listView.pointToPosition((int)event.getX(), (int)event.getY());
			return detector.onTouchEvent(event);
		} catch (final Throwable th) {
			return false;
		}
	}
}
