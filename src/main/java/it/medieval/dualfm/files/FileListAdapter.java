package it.medieval.dualfm.files;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import it.medieval.dualfm.Prefs;
import it.medieval.dualfm.SelectionItem;
import it.medieval.dualfm.SelectionSet;
import it.medieval.dualfm.files.sort.ComparatorFactory;
import it.medieval.dualfm.media.ThumbnailListener;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FileSystem;
import it.medieval.library.fs.FolderNavigator;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Gestore specializzato per i dati su file.
 */
public final class FileListAdapter extends BaseAdapter
		implements CompoundButton.OnCheckedChangeListener, ThumbnailListener {
	/**
	 * Compared by reference in applyFilter. A new listing object clears all checks at the next
	 * swap.
	 */
	private final AtomicReference lastListing;
	private final String hiddenKey;
	private final FolderNavigator fileProvider;
	final ViewFile viewFile;
	// Cambia la visibilita', predefinita, della casella di spunta
	private final AtomicBoolean checkVisible;
	// Lista dati corrente, lista in preparazione, filtro
	private final AtomicReference allItems, visibleItems, filter;
	private final ArrayList observers;
	private final ItemUpdateHandler updateHandler;
	private final ThumbnailManager iconLoader;
	/**
	 * Keyed by FsItem, so lookups rely on its equals and hashCode. Unchecking stores FALSE rather
	 * than removing the entry.
	 */
	private final Hashtable checkedItems;
	private final Context context;
		// Ultima posizione comunicata al caricamento delle icone
	private final AtomicInteger lastPosition;
		// Per resettare le caselle di spunta in modo gestito
	private final AtomicBoolean resetChecks;
	
	/**
	 * Costruttore.
	 * @param ctx is the context
	 * @param provider is the directory manager
	 * @param files is the files view
	 * @param hiddenKey is the preference key of the show hidden files setting
	 */
	public FileListAdapter(final Context ctx,
			final FolderNavigator provider,
			final ViewFile files,
			final String hiddenKey) {
		super();
		
		context = ctx;
		fileProvider = provider;
		viewFile = files;
		this.hiddenKey = hiddenKey;
		iconLoader = ThumbnailManager.getOrCreate(this);
		checkedItems = new Hashtable();
		// allItems is what the adapter serves. applyFilter fills visibleItems, which becomes
		// allItems only in swapLists, run by the notify methods.
		allItems = new AtomicReference(new ArrayList());
		visibleItems = new AtomicReference(new ArrayList());
		observers = new ArrayList();
		updateHandler = new ItemUpdateHandler(this);
		filter = new AtomicReference();
		lastListing = new AtomicReference();
		lastPosition = new AtomicInteger(-1);
		checkVisible = new AtomicBoolean(true);
		resetChecks = new AtomicBoolean(false); 
	}

	/**
	 * Interscambia le due liste di elementi.
	 */
	private final void swapLists() {
		// Both lists then point to the same ArrayList until the next applyFilter.
		allItems.set((ArrayList) visibleItems.get());
		
		// The reset requested by applyFilter is applied here, so checks are cleared together with
		// the list switch. A position of -1 forces the next getView to seek the loader.
		if (resetChecks.getAndSet(false)) {
			checkedItems.clear();
			lastPosition.set(-1);
		}
	}
	
	private final void updateFastScroll() {
		try {
			boolean fast;
			View[] views;

			// Fast scroll turns on from 200 items. Any failure, such as a view that is not an
			// AbsListView, is silently ignored.
			fast = (getCount() >= 200);
			views = viewFile.getViews();

			for (View view: views) {
				((AbsListView) view).setFastScrollEnabled(fast);
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Ricerca l'indice dell'elemento indicato per nome.
	 * @param nameFrag is the name
	 * @return position or -1 if not found
	 */
	public final int indexOfName(final String nameFrag) {
		// Exact, case-sensitive match against the served list; the first match wins.
		final ArrayList list = ((ArrayList) allItems.get());
		
		if (nameFrag != null) {
			for (int i = 0; i < list.size(); i++) {
				if (nameFrag.equals(((FsItem) list.get(i)).getName())) {
					return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Costruisce un'elenco delle voci di lista spuntate.
	 * @param fs is the file system
	 * @param path is the path of the listing
	 * @return the listing of checked items
	 */
	public final DirectoryListing buildSelection(final FileSystem fs, final VfsPath path) {
		final Hashtable checks;
		final DirectoryListing listing;
		
		// Iterates a clone so puts from check callbacks can't disturb the loop. Order follows the
		// Hashtable, not the list.
		checks = (Hashtable) checkedItems.clone();
		listing = new DirectoryListing(fs, path);

		for (Map.Entry entry: (Set<Map.Entry>) checks.entrySet()) {
			if (((Boolean) entry.getValue()).booleanValue()) {
				listing.addItem((FsItem) entry.getKey());
			}
		}
		
		return listing;
	}
	
	/**
	 * Nasconde tutte le caselle di spunta.
	 */
	public final void hideChecks() {
		checkVisible.set(false);
	}

	/**
	 * Imposta il filtro di selezione per i nomi file.
	 * @param filter is the filter object
	 */
	public final void setFilter(final SelectionSet filter) {
		this.filter.set(filter);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.dualfm.media.ThumbnailListener#onLoaded(it.medieval.library.fs.FsItem, android.graphics.drawable.Drawable)
	 */
	@Override
	public final void onLoaded(final FsItem item, final Drawable thumbnail) {
		// Hands off to updateHandler, so views are touched only on its looper. Null items or
		// thumbnails are dropped.
		if ((item != null) && (thumbnail != null)) {
			updateHandler.sendMessage(Message.obtain(updateHandler,
				0, new Object[] {item, thumbnail}));
		}
	}

	/* (non-Javadoc)
	 * @see it.medieval.dualfm.media.ThumbnailListener#onCurrentChanged(it.medieval.library.fs.FsItem, boolean)
	 */
	@Override
	public final void onCurrentChanged(FsItem item, boolean current) {
		if (item != null) {
			// Sent as what 1, which ItemUpdateHandler applies with setBusy.
			updateHandler.sendMessage(Message.obtain(updateHandler,
				1, new Object[] {item, new Boolean(current)}));
		}
	}	
	
	/**
	 * Legge lo stato della voce indicata.
	 * @param item is the item to test
	 * @return true if checked
	 */
	public final boolean isItemChecked(final FsItem item) {
		final Boolean result = (Boolean) checkedItems.get(item);
		return (result != null? result.booleanValue(): false);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public final boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Legge il filtro di selezione per i nomi file.
	 */
	public final SelectionSet getFilter() {
		return (SelectionSet) filter.get();
	}
	
	/**
	 * Interroga il gestore del file system per ordinare
	 * la nuova lista degli elementi.
	 * @param keepName is the name of the item to keep visible
	 */
	public final void applyFilter(final String keepName) {
		final DirectoryListing listing;
		SelectionItem[] selections;
		final SelectionSet filter;
		DirectoryListing lastListing;
		final boolean mixed;
		ArrayList result;
		
		// get directory listing
		if ((listing = fileProvider.getListing()) == null) {
			// With no listing, nothing is staged and the previous lists stay as they are.
			return;
		} else {
			filter = getFilter();
			selections = (filter != null? filter.getSelections(): null);
			mixed = (filter != null? filter.isMix(): false);
			
			// An empty selection array is handled the same as no filter.
			if ((selections != null) && (selections.length <= 0)) {
				selections = null;
			}
			
			// sorting...
			result = new ArrayList(listing.getItems().size());

			if (selections != null) {
				// When isMix is false, folders stay ahead of files and each group is sorted on its
				// own. Otherwise all items are sorted together.
				if (!mixed) {
					final ArrayList folders = new ArrayList(listing.getFolders());
					final ArrayList files = new ArrayList(listing.getFiles());
					Comparator comparator;
					
					// Sorts run from the last selection to the first. Collections.sort is stable,
					// so selections[0] is the primary key and later ones break ties. With [name,
					// size], the list ends ordered by name, with size deciding among equal names.
					for (int i = selections.length - 1; i >= 0; i--) {
						comparator = ComparatorFactory.comparatorFor(selections[i]);
						Collections.sort(folders, comparator);
						Collections.sort(files, comparator);
					}
					
					result.addAll(folders);
					result.addAll(files);
				} else {
					result.addAll(new ArrayList(listing.getItems()));
					
					for (int i = selections.length - 1; i >= 0; i--) {
						Collections.sort(result, ComparatorFactory.comparatorFor(selections[i]));
					}
				}
			} else {
				if (!mixed) {
					result.addAll(listing.getFolders());
					result.addAll(listing.getFiles());
				} else {
					result.addAll(listing.getItems());
				}
			}
			
			// remove flagged items, except the one named keepName
			if ((hiddenKey == null) || (fileProvider.isInArchive()) || Prefs.getBoolean(hiddenKey)) {
				// no action
			} else {
				// The item whose name matches keepName, ignoring case, is never removed. remove
				// uses equals and drops the first equal entry.
				for (FsItem item: (Vector<FsItem>) listing.getItems()) { // read list and delete from "result"
					if (item.isHidden() && ((keepName == null) || !keepName.equalsIgnoreCase(item.getName()))) {
						result.remove(item);
					}
				}
			}

			// replace last listing
			lastListing = (DirectoryListing) this.lastListing.getAndSet(listing);
			// last listing changed?
			resetChecks.set(lastListing != listing);
			// update visible list
			visibleItems.set(result);
		}
	}
	
	/**
	 * Copia degli elementi illustrati dal gestore della lista.
	 * @return copy of all elements
	 */
	public final ArrayList getItems() {
		return new ArrayList((ArrayList) allItems.get());
	}
	
	/**
	 * Copia degli elementi illustrati dal gestore della lista
	 * che soddisfano i filtri di visualizzazione stabiliti.
	 * @return copy of visible elements
	 */
	public final ArrayList getVisibleItems() {
		return new ArrayList((ArrayList) visibleItems.get());
	}
	
	/**
	 * Spunta tutti gli elementi della lista corrente.
	 */
	public final void checkAll() {
		final AbsListView list;
		View view;
		
		// Marks only items in the served list. Visible rows are set directly because setCheckState
		// does not report back here.
		for (FsItem item: (ArrayList<FsItem>) allItems.get()) {
			if (item != null) {
				checkedItems.put(item, Boolean.TRUE);
			}
		}
		
		list = viewFile.getActiveAbsListView();
		
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				view = list.getChildAt(i);
				
				if (view instanceof FileItem) {
					((FileItem) view).setCheckState(true);
				}
			}
		}
	}

	/**
	 * Toglie la spunta a tutti gli elementi della lista corrente.
	 */
	public final void uncheckAll() {
		final AbsListView list;
		View view;
		
		checkedItems.clear();
		list = viewFile.getActiveAbsListView();
		
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				view = list.getChildAt(i);
				
				if (view instanceof FileItem) {
					((FileItem) view).setCheckState(false);
				}
			}
		}
	}
	
	/**
	 * Inverte le spunte degli elementi della lista corrente.
	 */
	public final void invertChecks() {
		final AbsListView list;
		Boolean mark;
		View view;
		
		for (FsItem item: (ArrayList<FsItem>) allItems.get()) {
			if (item != null) {
				// A missing entry counts as unchecked and becomes TRUE. Visible rows flip from
				// their own current box state.
				if ((mark = (Boolean) checkedItems.get(item)) != null) {
					checkedItems.put(item, (mark.booleanValue()? Boolean.FALSE: Boolean.TRUE));
				} else {
					checkedItems.put(item, Boolean.TRUE);
				}
			}
		}
		
		list = viewFile.getActiveAbsListView();
		
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				view = list.getChildAt(i);
				
				if (view instanceof FileItem) {
					((FileItem) view).setCheckState(!((FileItem) view).isChecked());
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public final int getCount() {
		return ((ArrayList) allItems.get()).size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public final Object getItem(final int position) {
		if ((position >= 0) && (position < getCount())) {
			return (FsItem) ((ArrayList) allItems.get()).get(position);
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public final long getItemId(final int position) {
		// Ids are positions, which is why hasStableIds returns false.
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public final int getItemViewType(final int position) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(final int position, View convertView, final ViewGroup parent) {
		int pos;
		final FileItem item;
		final FsItem fsItem;
		
		// A recycled view that viewFile does not contain is not reused; a new row is created.
		if ((convertView == null) || !viewFile.containsView(convertView)) {
			item = viewFile.createItemView(context, this);
		} else {
			item = (FileItem) convertView;
		}
		
		fsItem = (FsItem) getItem(position);
		item.setCheckVisible(checkVisible.get());
		
		if (fsItem != null) {
			// No entry in checkedItems is passed as null, which the row treats as unchecked.
			item.bindItem(fsItem, (Boolean) checkedItems.get(fsItem));
		}
		
		if (viewFile.isThumbnailRequired()) {
			// Seeks the loader only when the first visible position changed since the last seek.
			if ((pos = viewFile.getFirstVisiblePosition()) != lastPosition.get()) {
				lastPosition.set(pos);
				iconLoader.seekTo(pos);
			}
		}

		return (View) item;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public final int getViewTypeCount() {
		return 1;
	}

	/**
	 * Legge il numero delle voci di lista spuntate.
	 * @return number of found items
	 */
	public final int countChecked() {
		final Hashtable checks;
		
		// Counts over a clone for the same reason as buildSelection.
		checks = (Hashtable) checkedItems.clone();
		int result = 0;

		for (Boolean check: (Collection<Boolean>) checks.values()) {
			if (check.booleanValue()) {
				result++;
			}
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public final boolean hasStableIds() {
		return false;
	}

	@Override
	public final void onRefresh() {
	}

	/**
	 * Ricostruzione della lista attuale dei file.
	 */
	public final void reload() {
		applyFilter(null);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	@Override
	public final boolean isEmpty() {
		return ((ArrayList) allItems.get()).isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public final boolean isEnabled(final int position) {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public final void notifyDataSetChanged() {
		// swap lists, update fast scroll and then notify data set
		swapLists();
		// Runs after swapLists, so getCount already reflects the new list.
		updateFastScroll();
		
		// Observers run last, so they see the swapped list and the new fast scroll setting.
		synchronized (observers) {
			for (DataSetObserver observer: (ArrayList<DataSetObserver>) observers) {
				observer.onChanged();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetInvalidated()
	 */
	@Override
	public final void notifyDataSetInvalidated() {
		// swap lists, update fast scroll and then notify data set
		swapLists();
		updateFastScroll();

		synchronized (observers) {
			for (DataSetObserver observer: (ArrayList<DataSetObserver>) observers) {
				observer.onInvalidated();
			}
		}		
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public final void onCheckedChanged(final CompoundButton view, final boolean on) {
		final FsItem item;

		// The tag is the FsItem the row was bound to. Buttons without a tag are ignored.
		if ((item = (FsItem) view.getTag()) != null) {
			checkedItems.put(item, Boolean.valueOf(on));
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public final void registerDataSetObserver(final DataSetObserver observer) {
		// Null and duplicate observers are ignored. The list is guarded by its own lock, shared
		// with the notify methods.
		synchronized (observers) {
			if ((observer != null) && !observers.contains(observer)) {
				observers.add(observer);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.BaseAdapter#unregisterDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public final void unregisterDataSetObserver(final DataSetObserver observer) {
		synchronized (observers) {
			if (observer != null) {
				observers.remove(observer);
			}
		}
	}	
}
