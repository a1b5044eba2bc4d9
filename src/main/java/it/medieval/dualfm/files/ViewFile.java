/*
 * Hosts a list view and a grid view in one animator, shows the one matching the current ViewMode
 * and forwards FileListView calls to it. The views and thumbnail flags sit in arrays indexed by
 * mode ordinal, and viewMode, modeIndex and zoom are guarded by the object's lock. Switching modes
 * carries the adapter and the first visible position over to the newly shown view. Zoom, which is
 * the grid's column count, and mode can be saved to and restored from SharedPreferences.
 */
package it.medieval.dualfm.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ViewAnimator;

import it.medieval.dualfm.R;
import it.medieval.dualfm.media.BitmapCache;

public final class ViewFile extends ViewAnimator implements FileListView {

	private ListAdapter adapter;

	private final FileListView[] views;
	private final boolean[] requireThumbnail;

	private final ViewFileList listView;
	private final ViewFileGrid gridView;

	private ViewMode viewMode = ViewMode.List;
	/**
	 * Cached ordinal of viewMode that indexes views and requireThumbnail; setViewMode updates both
	 * together.
	 */
	private int modeIndex = viewMode.ordinal();

	/**
	 * Grid column count; setZoom and loadPreferences keep it within 1 to 7.
	 */
	private int zoom = 4;

	/**
	 * Inflates the layout into this animator and finds both child views. The grid starts at the
	 * default 4 columns, and both modes start with thumbnails required.
	 */
	public ViewFile(Context context) {
		super(context);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_file, this);

		listView = (ViewFileList)findViewById(R.view_file_id.list);

		gridView = (ViewFileGrid)findViewById(R.view_file_id.grid);
		gridView.setNumColumns(zoom);

		views = new FileListView[ViewMode.values().length];
		views[ViewMode.List.ordinal()] = listView;
		views[ViewMode.Grid.ordinal()] = gridView;

		requireThumbnail = new boolean[ViewMode.values().length];
		requireThumbnail[ViewMode.List.ordinal()] = true;
		requireThumbnail[ViewMode.Grid.ordinal()] = true;
	}

	/**
	 * Same setup as the one-argument constructor, used when the view is inflated from XML with
	 * attributes.
	 */
	public ViewFile(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_file, this);

		listView = (ViewFileList)findViewById(R.view_file_id.list);

		gridView = (ViewFileGrid)findViewById(R.view_file_id.grid);
		gridView.setNumColumns(zoom);

		views = new FileListView[ViewMode.values().length];
		views[ViewMode.List.ordinal()] = listView;
		views[ViewMode.Grid.ordinal()] = gridView;

		requireThumbnail = new boolean[ViewMode.values().length];
		requireThumbnail[ViewMode.List.ordinal()] = true;
		requireThumbnail[ViewMode.Grid.ordinal()] = true;
	}

	/**
	 * Calls BitmapCache.forget on each child currently attached to the given view; rows that are
	 * not laid out are not visited.
	 */
	private static final void recycleChildren(AbsListView view) {
		final int size = view.getChildCount();
		for(int i = 0; i < size; ++i)
			BitmapCache.forget(view.getChildAt(i));
	}

	private final synchronized FileListView currentView() {
		return views[modeIndex];
	}

	public final synchronized int getZoom() {
		return zoom;
	}

	@Override
	public final FileItem createItemView(Context context, CompoundButton.OnCheckedChangeListener listener) {
		return currentView().createItemView(context, listener);
	}

	@Override
	public final synchronized void restoreState(Parcelable state) {
		views[modeIndex].restoreState(state);
	}

	/**
	 * Only a changed value from 1 to 7 is applied. With zoom at 4, setZoom(4) and setZoom(8)
	 * return false and setZoom(3) returns true. The first visible position is read before the
	 * columns change and restored afterwards. Resetting the scroll state makes the grid's next
	 * scroll event reload thumbnails.
	 */
	public final synchronized boolean setZoom(int columns) {
		if((columns != zoom) && (columns > 0) && (columns <= 7)) {
			final int first = gridView.getFirstVisiblePosition();
			gridView.resetScrollState();
			zoom = columns;
			gridView.setNumColumns(columns);
			gridView.setSelection(first);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares by identity, so only the exact list or grid instance matches.
	 */
	public final boolean containsView(View view) {
		for(FileListView v : views)
			if(v == view)
				return true;
		return false;
	}

	@Override
	public final boolean isItemView(Object obj) {
		return currentView().isItemView(obj);
	}

	/**
	 * Both keys must be present and both values in range, otherwise nothing changes. Mode is
	 * applied before zoom. The method returns true even when setZoom leaves an equal zoom
	 * unchanged, and any exception gives false.
	 */
	public final boolean loadPreferences(String prefsName) {
		if((prefsName != null) && (prefsName.length() > 0)) {
			try {
				final SharedPreferences prefs = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				if(prefs.contains("zoom") && prefs.contains("mode")) {
					final int iZoom = prefs.getInt("zoom", 4);
					final int iMode = prefs.getInt("mode", ViewMode.List.ordinal());
					final ViewMode[] modes = ViewMode.values();
					if((iZoom > 0) && (iZoom <= 7) && (iMode >= 0) && (iMode < modes.length)) {
						setViewMode(modes[iMode]);
						setZoom(iZoom);
						return true;
					}
				}
			} catch(Throwable t) {
			}
		}
		return false;
	}

	public final synchronized boolean isThumbnailRequired() {
		return requireThumbnail[modeIndex];
	}

	public final boolean savePreferences(String prefsName) {
		if((prefsName != null) && (prefsName.length() > 0)) {
			try {
				final SharedPreferences.Editor editor = getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
				final int iZoom, iMode;
				// Reads zoom and mode under one lock so the saved pair is consistent with each
				// other.
				synchronized(this) {
					iZoom = zoom;
					iMode = modeIndex;
				}
				editor.putInt("mode", iMode);
				editor.putInt("zoom", iZoom);
				// commit writes synchronously, so the values are stored by the time true is
				// returned.
				editor.commit();
				return true;
			} catch(Throwable t) {
			}
		}
		return false;
	}

	/**
	 * Casts each view to AbsListView, so both children must be list views.
	 */
	public final void recycleAllViews() {
		for(View v : getViews())
			recycleChildren((AbsListView)v);
	}

	public final View[] getViews() {
		return new View[] {
			listView,
			gridView,
		};
	}

	public final synchronized ViewMode getViewMode() {
		return viewMode;
	}

	@Override
	public final synchronized Parcelable saveState() {
		return views[modeIndex].saveState();
	}

	@Override
	public final void reloadChildren() {
		currentView().reloadChildren();
	}

	@Override
	public final synchronized int getFirstVisiblePosition() {
		return views[modeIndex].getFirstVisiblePosition();
	}

	/**
	 * Gives null for any mode other than List and Grid.
	 */
	final AbsListView getActiveAbsListView() {
		final AbsListView out;

		switch(getViewMode()) {
		case List:
			out = listView;
		break;
		case Grid:
			out = gridView;
		break;
		default:
			out = null;
		break;
		}

		return out;
	}

	@Override
	public final synchronized void setAdapter(ListAdapter adapter) {
		// Kept so setViewMode can hand it to the view that becomes active; only the active view
		// receives it here.
		this.adapter = adapter;
		views[modeIndex].setAdapter(adapter);
	}

	@Override
	public final void setMex(int mex) {
		// Set on every view, not only the active one, so a view that becomes active later already
		// has it.
		for(FileListView view : views)
			view.setMex(mex);
	}

	@Override
	public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		for(FileListView view : views)
			view.setOnItemClickListener(listener);
	}

	@Override
	public final synchronized void setPreciseSelection(int position) {
		views[modeIndex].setPreciseSelection(position);
	}

	/**
	 * A null mode is ignored.
	 */
	public final synchronized void setRequireThumbnail(ViewMode mode, boolean required) {
		if(mode != null)
			requireThumbnail[mode.ordinal()] = required;
	}

	/**
	 * Does nothing if the mode is unchanged. It reads the old view's first visible position and
	 * forgets its children's bitmaps. It then clears the adapter on all views so only the new
	 * active one holds it. setDisplayedChild needs the animator's child order to match the mode
	 * ordinals.
	 */
	public final synchronized void setViewMode(ViewMode mode) {
		if(mode != viewMode) {
			final int firstItem = views[modeIndex].getFirstVisiblePosition();
			recycleChildren((AbsListView)views[modeIndex]);

			for(FileListView view : views)
				view.setAdapter(null);

			setDisplayedChild(mode.ordinal());

			viewMode = mode;
			modeIndex = viewMode.ordinal();

			// Reattaches the stored adapter before restoring the position, because setSelection
			// needs items to select.
			views[modeIndex].setAdapter(adapter);
			((AbsListView)views[modeIndex]).setSelection(firstItem);
		}
	}

}
