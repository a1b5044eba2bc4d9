/*
 * Grid of file items that reloads thumbnails once scrolling settles, and repairs items whose
 * bitmaps have been recycled on every draw and scroll callback. The scrollState and
 * lastScrollPosition fields decide when each visible child is reloaded. resetScrollState, also
 * called from ViewFile.setZoom, re-arms that reload. When the adapter has no items, a centred
 * empty message is drawn. setPreciseSelection positions rows through private list-view fields
 * found by reflection in the static initializer.
 */
package it.medieval.dualfm.files;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;

import it.medieval.dualfm.AppResources;
import it.medieval.dualfm.R;
import it.medieval.dualfm.media.ThumbnailManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class ViewFileGrid extends GridView implements AbsListView.OnScrollListener, FileListView {

	/**
	 * Shared by all instances; initTextPaint creates it when the first grid is constructed.
	 */
	private static TextPaint sTextPaint = null;

	private int emptyMessageRes = R.string.worker_empty_message;

	/**
	 * Holds what ThumbnailManager.get returned for the last FileListAdapter. Any other
	 * adapter leaves the previous value in place.
	 */
	private final AtomicReference managerRef = new AtomicReference();
	/**
	 * Last scroll state reported. The starting value of -1 is not idle, so a first change to idle
	 * triggers a reload, while onScroll does nothing until a reset or idle state.
	 */
	private final AtomicInteger scrollState = new AtomicInteger(-1);
	/**
	 * First visible position of the last reload. A value of -1 makes the next idle onScroll reload
	 * whatever position it reports.
	 */
	private final AtomicInteger lastScrollPosition = new AtomicInteger(-1);

	private static final Field resurrectToPositionField, layoutModeField, specificTopField,
		needSyncField, syncPositionField, syncRowIdField;
	private static final int layoutSpecific;
	private static final boolean reflectionAvailable;

	public ViewFileGrid(Context context) {
		super(context);
		setOnScrollListener(this);
		initTextPaint();
	}

	public ViewFileGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
		initTextPaint();
	}

	public ViewFileGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnScrollListener(this);
		initTextPaint();
	}

	/**
	 * Casts every child to ViewFileGridItem, so the adapter must supply only those. Each item
	 * swaps a recycled bitmap for its file icon.
	 */
	private final void refreshChildren() {
		final int size = getChildCount();

		for(int i = 0; i < size; ++i) {
			final ViewFileGridItem item = (ViewFileGridItem)getChildAt(i);
			if(item != null)
				item.restoreRecycledThumbnail();
		}
	}

	private static final void initTextPaint() {
		if(sTextPaint == null) {
			sTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			sTextPaint.setTypeface(Typeface.DEFAULT);
			sTextPaint.setColor(AppResources.getSecondaryTextColor());
			sTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, AppResources.getResources().getDisplayMetrics()));
		}
	}

	private final synchronized int getEmptyMessageRes() {
		return emptyMessageRes;
	}

	/**
	 * Sets the idle state and -1 so the next onScroll reloads children at its position.
	 */
	protected final void resetScrollState() {
		scrollState.set(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		lastScrollPosition.set(-1);
	}

	@Override
	public final FileItem createItemView(Context context, CompoundButton.OnCheckedChangeListener listener) {
		// managerRef stays null until a FileListAdapter is set. Items created before that get a
		// null loader and show only file icons.
		return new ViewFileGridItem(context, listener, (ThumbnailManager)managerRef.get());
	}

	@Override
	public final void restoreState(Parcelable state) {
		onRestoreInstanceState(state);
	}

	@Override
	public final boolean isItemView(Object obj) {
		return obj instanceof ViewFileGridItem;
	}

	@Override
	public final Parcelable saveState() {
		return onSaveInstanceState();
	}

	/**
	 * Forces every attached item to ask the thumbnail cache again.
	 */
	@Override
	public final void reloadChildren() {
		final int size = getChildCount();

		for(int i = 0; i < size; ++i) {
			final ViewFileGridItem item = (ViewFileGridItem)getChildAt(i);
			if(item != null)
				item.refreshThumbnail();
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Runs before super.onDraw so recycled bitmaps are replaced before they are drawn.
		refreshChildren();
		super.onDraw(canvas);
		if(getCount() <= 0) {
			final StaticLayout sl = new StaticLayout(AppResources.getString(getEmptyMessageRes()),
				sTextPaint, getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, false);
			// Subtraction binds tighter than the shift, so this is (height - text height) / 2. For
			// a height of 800 and a text height of 40, the text starts at 380.
			canvas.translate(0.0F, getMeasuredHeight() - sl.getHeight() >> 1);
			sl.draw(canvas);
		}
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		refreshChildren();
		// Reloads only while idle and only for a new first position. After a reset, onScroll at 0
		// reloads and records 0, and further onScroll calls at 0 do nothing.
		if((scrollState.get() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (lastScrollPosition.get() != firstVisibleItem)) {
			lastScrollPosition.set(firstVisibleItem);
			reloadChildren();
		}
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		refreshChildren();
		// getAndSet stores the new state and returns the old one. Children reload only on a move
		// into idle from any other state, including the starting -1.
		if((this.scrollState.getAndSet(scrollState) != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) &&
			(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
			lastScrollPosition.set(getFirstVisiblePosition());
			reloadChildren();
		}
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first layout, with an old height of 0, does not reset; later height changes make the
		// next onScroll reload.
		if((oldh > 0) && (h != oldh))
			resetScrollState();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public final void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// A null adapter leaves the scroll state as it was.
		if(adapter != null)
			resetScrollState();
		// Any other adapter type leaves the previous manager in managerRef.
		if(adapter instanceof FileListAdapter)
			managerRef.set(ThumbnailManager.get((FileListAdapter)adapter));
	}

	@Override
	public final synchronized void setMex(int res) {
		emptyMessageRes = res;
	}

	/**
	 * Selects the position with its top at the list padding, using the
	 * private AbsListView/AdapterView fields when they are reachable in
	 * touch mode, otherwise falling back to a plain selection.
	 */
	@Override
	public final void setPreciseSelection(int position) {
		if(getAdapter() != null) {
			// Reflection is used only in touch mode and when every field was found; other cases
			// fall back to setSelection.
			if(reflectionAvailable && isInTouchMode()) {
				try {
					// Written even for negative positions, though the layout fields below are set
					// only for non-negative ones.
					resurrectToPositionField.setInt(this, position);
					if(position >= 0) {
						layoutModeField.setInt(this, layoutSpecific);
						specificTopField.setInt(this, getListPaddingTop());
						// When a data sync is pending, its position and row id are moved to the
						// target so the next layout does not restore the old spot.
						if(needSyncField.getBoolean(this)) {
							syncPositionField.setInt(this, position);
							syncRowIdField.setLong(this, getAdapter().getItemId(position));
						}
						requestLayout();
					}
				} catch(Throwable t) {
				}
			} else {
				super.setSelection(position);
			}
		}
	}

	// Looks up the private list view fields used by setPreciseSelection
	static {
		// LAYOUT_SPECIFIC is read last, so any failed lookup leaves spec at -1 and disables
		// reflection, even if some fields were found.
		Field res, mode, top, need, posi, row;
		int spec;

		spec = -1;
		res = mode = top = need = posi = row = null;

		try {
			final Class absClass = Class.forName("android.widget.AbsListView");
			res = absClass.getDeclaredField("mResurrectToPosition");
			mode = absClass.getDeclaredField("mLayoutMode");
			final Field layout = absClass.getDeclaredField("LAYOUT_SPECIFIC");
			res.setAccessible(true);
			mode.setAccessible(true);
			layout.setAccessible(true);

			final Class adpClass = Class.forName("android.widget.AdapterView");
			top = adpClass.getDeclaredField("mSpecificTop");
			need = adpClass.getDeclaredField("mNeedSync");
			posi = adpClass.getDeclaredField("mSyncPosition");
			row = adpClass.getDeclaredField("mSyncRowId");
			top.setAccessible(true);
			need.setAccessible(true);
			posi.setAccessible(true);
			row.setAccessible(true);

			spec = layout.getInt(null);
		} catch(Throwable t) {
		}

		layoutSpecific = spec;
		resurrectToPositionField = res;
		layoutModeField = mode;
		specificTopField = top;
		needSyncField = need;
		syncPositionField = posi;
		syncRowIdField = row;
		
		// Every field must be present and spec set for setPreciseSelection to use them.
		reflectionAvailable = (layoutSpecific != -1) && (resurrectToPositionField != null) &&
			(layoutModeField != null) && (specificTopField != null) && (needSyncField != null) &&
			(syncPositionField != null) && (syncRowIdField != null);
	}

}
