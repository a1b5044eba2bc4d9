package it.medieval.dualfm.files;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.medieval.dualfm.AppResources;
import it.medieval.dualfm.R;
import it.medieval.dualfm.media.ThumbnailManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * List view that listens to its own scrolling. It reloads the icons of the visible rows only once
 * scrolling has stopped, and draws a centred message when the adapter is empty.
 */
public final class ViewFileList extends ListView
		implements AbsListView.OnScrollListener, FileListView {
	/**
	 * Shared by every instance and built only once, by the first constructor call. Its colour and
	 * size are fixed at that moment.
	 */
	private static TextPaint paint = null;
			
	// Messaggio da mostrare alla lista vuota
	private int emptyMessage = R.string.worker_empty_message;
	private final AtomicReference managerRef = new AtomicReference();
	
	// Per ottimizzare la caricamento per scroll
	private final AtomicInteger scrollState = new AtomicInteger(-1);
	/**
	 * -1 is never a real position, so the first idle onScroll after a reset always reloads.
	 */
	private final AtomicInteger firstVisible = new AtomicInteger(-1);
	
	/**
	 * Makes the next onScroll reload the visible rows, whatever the position is.
	 */
	private final void resetScrollState() {
		scrollState.set(OnScrollListener.SCROLL_STATE_IDLE);
		firstVisible.set(-1);
	}
	
	/**
	 * Every child is cast to ViewFileListItem, so a child of any other type throws
	 * ClassCastException here.
	 */
	private  final void restoreRecycledIcons() {
		ViewFileListItem view;
		
		for (int i = 0; i < getChildCount(); i++) {
			view = (ViewFileListItem) getChildAt(i);
			
			if (view != null) {
				view.restoreRecycledIcon();
			}
		}
	}
	
	/**
	 * Crea il pennello per il testo centrale.
	 */
	private static final void initPaint() {
		if (paint == null) {
			paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setColor(AppResources.getSecondaryTextColor());
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, AppResources.getResources().getDisplayMetrics()));
		}
	}
	
	/**
	 * Legge il messaggio mostrato al posto degli elementi
	 * della lista, quando questa risulta vuota.
	 * @return is the empty message
	 */
	private final synchronized int getEmptyMessage() {
		// setMex and this getter both synchronize on this list, so onDraw reads the last value
		// set.
		return emptyMessage;
	}
	
	/**
	 * Crea una nuova vista alla lista degli elementi.
	 * @param ctx is the context
	 * @param listener is the listener to check changes
	 * @return the new item view
	 */
	@Override
	public final FileItem createItemView(final Context ctx,
			final CompoundButton.OnCheckedChangeListener listener) {
		return new ViewFileListItem(ctx, listener, (ThumbnailManager) managerRef.get());
	}

	/**
	 * Ripristina lo stato della lista degli elementi
	 * @param parcelable is the saved state
	 */
	@Override
	public final void restoreState(final Parcelable parcelable) {
		onRestoreInstanceState(parcelable);
	}

	/**
	 * Indica se l'oggetto è o non è una vista agli elementi
	 * @param obj is the object to compare
	 * @return true if it is
	 */
	@Override
	public final boolean isItemView(final Object obj) {
		return (obj instanceof ViewFileListItem);
	}

	/**
	 * Salva la situazione alla lista degli elementi
	 * @return is the saved state
	 */
	@Override
	public final Parcelable saveState() {
		return onSaveInstanceState();
	}
	
	/**
	 * Costruttore
	 * @param ctx is the context
	 */
	public ViewFileList(final Context ctx) {
		super(ctx);
		
		setOnScrollListener(this);
		initPaint();
	}
	
	/**
	 * Costruttore
	 * @param ctx is the context
	 * @param attrs are the attributes to apply
	 */
	public ViewFileList(final Context ctx, final AttributeSet attrs) {
		super(ctx, attrs);
		
		setOnScrollListener(this);
		initPaint();
	}
	
	/**
	 * Costruttore
	 * @param ctx is the context
	 * @param attrs are the attributes to apply
	 * @param defStyle is the default style
	 */
	public ViewFileList(final Context ctx, final AttributeSet attrs, final int defStyle) {
		super(ctx, attrs, defStyle);
		
		setOnScrollListener(this);
		initPaint();
	}

	/**
	 * Ricarica gli elementi della lista visibili sullo schermo.
	 */
	@Override
	public final void reloadChildren() {
		ViewFileListItem view;
		
		for (int i = 0; i < getChildCount(); i++) {
			view = (ViewFileListItem) getChildAt(i);
			
			if (view != null) {
				view.reloadIcon();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected final void onDraw(final Canvas canvas) {
		StaticLayout text;
		
		// Runs before super.onDraw, so a row whose bitmap was recycled gets its default icon
		// before it is drawn.
		restoreRecycledIcons();
		super.onDraw(canvas);
		
		// The message uses the full measured width and is drawn only when the adapter reports no
		// items.
		if (getCount() <= 0) {
			text = new StaticLayout(
					AppResources.getString(getEmptyMessage()),
					paint, getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
			// Shifts down by half the free height to centre the text. With a height of 800 and
			// text 40 high, the shift is 380.
			canvas.translate(0, (getMeasuredHeight() - text.getHeight()) >> 1);
			text.draw(canvas);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
	 */
	@Override
	public final void onScroll(final AbsListView view,
			final int firstVisibleItem,
			final int visibleItemCount,
			final int totalItemCount) {
		restoreRecycledIcons();

		// Reloads only while idle and only when the first visible row has moved. Scroll callbacks
		// during a drag or fling never reload.
		if ((scrollState.get() == OnScrollListener.SCROLL_STATE_IDLE) &&
			(firstVisible.get() != firstVisibleItem)) {
			
			firstVisible.set(firstVisibleItem);
			reloadChildren();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		restoreRecycledIcons();
		
		// getAndSet stores the new state. A reload happens only on a transition from a non-idle
		// state into idle. The parameter hides the field, hence this.
		if ((this.scrollState.getAndSet(scrollState) != OnScrollListener.SCROLL_STATE_IDLE) &&
			(scrollState == OnScrollListener.SCROLL_STATE_IDLE)) {
			
			firstVisible.set(getFirstVisiblePosition());
			reloadChildren();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// oldh > 0 skips the first layout. After a real height change the next onScroll reloads.
		if ((oldh > 0) && (h != oldh)) {
			resetScrollState();
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ListView#setAdapter(android.widget.ListAdapter)
	 */
	@Override
	public final void setAdapter(final ListAdapter adapter) {
		super.setAdapter(adapter);
		
		// A null adapter leaves the scroll state unchanged.
		if (adapter != null) {
			resetScrollState();
		}
		
		// Only a FileListAdapter replaces managerRef. With other adapters createItemView keeps
		// passing the previous ThumbnailManager, or null if none was ever set.
		if (adapter instanceof FileListAdapter) {
			managerRef.set(ThumbnailManager.get((FileListAdapter) adapter));
		}
	}

	/**
	 * Modifica il messaggio mostrato al posto degli elementi
	 * della lista, quando questa risulta vuota.
	 * @param msg is the empty message resource
	 */
	@Override
	public final synchronized void setMex(final int msg) {
		emptyMessage = msg;
	}
	
	/**
	 * Selezione diretta della voce di indice indicato.
	 * @param position is the new position
	 */
	@Override
	public final void setPreciseSelection(final int position) {
		super.setSelection(position);
	}
}
