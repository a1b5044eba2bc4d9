/*
 * Renders one row of the file list: bindItem fills name, date, permission flags, size, icon and
 * check state from an FsItem and tags the row and its check box with that item. User taps on the
 * box highlight the row and are forwarded to the listener given at construction, while
 * setCheckState changes the box silently. Thumbnails come from the shared cache at bind time,
 * later through setThumbnail and setBusy, and reloadIcon and restoreRecycledIcon refresh the icon
 * using the tag.
 */
package it.medieval.dualfm.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.medieval.dualfm.AppResources;
import it.medieval.dualfm.FileIcons;
import it.medieval.dualfm.R;
import it.medieval.dualfm.cache.FileSizes;
import it.medieval.dualfm.media.BitmapCache;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.FsItem;

import java.util.Date;
import java.util.Locale;

public final class ViewFileListItem extends RelativeLayout
		implements CompoundButton.OnCheckedChangeListener, ThumbnailItem {
	/**
	 * Colors shared by every row, loaded once by loadColors; -1 means not loaded yet.
	 */
	private static int selectedBackground = -1;
	private static int lightTextColor = -1;
	private static int darkTextColor = -1;
	private final ImageView icon;
	private final ProgressBar busyIndicator;
	private final ThumbnailManager iconLoader;
	private final CheckBox checkBox;
	private final CompoundButton.OnCheckedChangeListener checkListener;
	private final TextView nameView, dateView, flagsView, sizeView;
	/**
	 * Mirrors the highlight currently applied, so setHighlighted only restyles when the state
	 * really changes.
	 */
	private boolean checked;
	// formatter
	private Locale loc;
	/**
	 * Date-time formatter rebuilt by bindItem whenever the default Locale object differs from loc;
	 * loc starts null, so the first dated item builds it.
	 */
	private java.text.DateFormat format;
	
	private final void bindIcon(final FsItem item,
			final boolean file, final boolean folder, final boolean reload) {
		Drawable drw = null;
		
		// Without a thumbnail manager no cached thumbnail is looked up, the busy indicator stays
		// hidden and the type icon is shown.
		drw = (iconLoader != null?
			ThumbnailManager.getCachedThumbnail(item, reload):
			null);
		
		// The spinner shows only while no thumbnail is cached and the manager reports this item as
		// the one being loaded.
		busyIndicator.setVisibility((drw == null) && (iconLoader != null) &&
			iconLoader.isCurrent(item)? View.VISIBLE: View.GONE);
		icon.setImageDrawable(drw != null? drw:
			FileIcons.iconForState(item.asItem(), file, folder));
		
		// Registers the shown bitmap, or null when the type icon is used, against this row in
		// BitmapCache.
		BitmapCache.register(this, (drw != null? ((BitmapDrawable) drw).getBitmap(): null));
	}
	
	/**
	 * Attiva o disattiva il colore di sfondo.
	 * @param on is the state to set
	 */
	private final void setHighlighted(final boolean on) {
		if (checked != on) {
			checked = on;
			
			if (checked) {
				setBackgroundColor(selectedBackground);
				dateView.setTextColor(lightTextColor);
				flagsView.setTextColor(lightTextColor);
				sizeView.setTextColor(lightTextColor);
				nameView.setTextColor(lightTextColor);
			} else {
				dateView.setTextColor(darkTextColor);
				flagsView.setTextColor(darkTextColor);
				sizeView.setTextColor(darkTextColor);
				nameView.setTextColor(darkTextColor);
				setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Ottiene i riferimenti agli colori utilizzati.
	 * @param ctx is the context
	 */
	private static final synchronized void loadColors(final Context ctx) {
		// Synchronized and static so rows built at the same time fill the shared fields once.
		if ((selectedBackground == -1) || (lightTextColor == -1) || (darkTextColor == -1)) {
			final Resources res = ctx.getResources();
			
			darkTextColor = res.getColor(android.R.color.secondary_text_dark);
			lightTextColor = res.getColor(android.R.color.secondary_text_light);
			// Keeps the RGB of the light background and forces alpha to 0xAA: for example
			// 0xFFF0F0F0 becomes 0xAAF0F0F0, about two thirds opaque.
			selectedBackground = (res.getColor(android.R.color.background_light) & 0xFFFFFF) | 0xAA000000;
		}
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.ThumbnailItem#setThumbnail(android.graphics.drawable.Drawable)
	 */
	@Override
	public final void setThumbnail(final Drawable thumb) {
		if (thumb != null) {
			icon.setImageDrawable(thumb);
			BitmapCache.register(this, (thumb != null? ((BitmapDrawable) thumb).getBitmap(): null));
			busyIndicator.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Costruttore.
	 * @param ctx is the context
	 * @param listener is the listener to check changes
	 * @param iconLoader is the thumbnail manager
	 */
	public ViewFileListItem(final Context ctx, 
			final CompoundButton.OnCheckedChangeListener listener,
			final ThumbnailManager iconLoader) {
		super(ctx);

		this.iconLoader = iconLoader;
		
		setPadding(getPaddingLeft(),
			(int) AppResources.getDimension(R.dimen.file_item_pad_top),
			getPaddingRight(),
			(int) AppResources.getDimension(R.dimen.file_item_pad_bottom));
		((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_item, this);

		
		busyIndicator = (ProgressBar) findViewById(R.file_item_id.busy);
		icon = (ImageView) findViewById(R.file_item_id.icon);
		nameView = (TextView) findViewById(R.file_item_id.name);
		dateView = (TextView) findViewById(R.file_item_id.info1);
		flagsView = (TextView) findViewById(R.file_item_id.info2);
		sizeView = (TextView) findViewById(R.file_item_id.info3);
		
		checkBox = (CheckBox) findViewById(R.file_item_id.check);
		// The row listens to its own box first; the outer listener is reached only through
		// onCheckedChanged.
		checkBox.setOnCheckedChangeListener(this);
		// Seeds the highlight mirror from the inflated box, so the first setHighlighted call
		// compares against the real state.
		checked = checkBox.isChecked();

		checkListener = listener;
		loadColors(ctx);
	}

	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.ThumbnailItem#setBusy(boolean)
	 */
	@Override
	public final void setBusy(final boolean on) {
		busyIndicator.setVisibility(on? View.VISIBLE: View.GONE);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.FileItem#bindItem(it.medieval.library.fs.FsItem, java.lang.Boolean)
	 */
	@Override
	public final void bindItem(final FsItem item, final Boolean checked) {
		if (item != null) {
			final boolean file, folder;
			long value;
			
			// Tags both the row and its check box with the item, which onCheckedChanged passes on
			// and reloadIcon reads back.
			setTag(item);
			file = item.isFile();
			folder = item.isFolder();
			
			nameView.setText(item.toString());
			bindIcon(item, file, folder, false);
			value = item.getLastModified();
			
			if (value > 0) {
				if (loc != Locale.getDefault()) {
					format = java.text.DateFormat.getDateTimeInstance(
						java.text.DateFormat.SHORT,
						java.text.DateFormat.SHORT);
					loc = Locale.getDefault();
				}
				
				dateView.setText(format.format(new Date(value)));
			} else {
				dateView.setText("");
			}
			
			// Five letters, each replaced by a dash when false: a readable, writable, deletable,
			// not hidden, not executable item shows -RWD-.
			flagsView.setText(new StringBuilder(item.isHidden()? "H": "-").
				append(item.canRead()? "R": "-").
				append(item.canWrite()? "W": "-").
				append(item.canDelete()? "D": "-").
				append(item.isExecutable()? "X": "-").toString());
			
			value = item.getSize();
			
			// Files show a size even when it is 0. Folders show one only when it is positive.
			// Everything else shows none.
			if ((file && (value >= 0)) || (folder && (value > 0))) {
				sizeView.setText(FileSizes.formatSize(value));
			} else {
				sizeView.setText("");
			}
			
			// A null or false state from the adapter's map both leave the row unchecked.
			setCheckState((checked != null) && checked.booleanValue());
		}
	}

	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.FileItem#setCheckVisible(boolean)
	 */
	@Override
	public final void setCheckVisible(final boolean visible) {
		checkBox.setVisibility(visible? View.VISIBLE: View.GONE);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.FileItem#setCheckState(boolean)
	 */
	@Override
	public final void setCheckState(final boolean on) {
		// Detaching the listener first keeps programmatic changes, from binding or check all, away
		// from onCheckedChanged, so the outer listener is not called back.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(on);
		setHighlighted(on);
		checkBox.setOnCheckedChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see it.medieval.dualfm.files.FileItem#isChecked()
	 */
	@Override
	public final boolean isChecked() {
		return checkBox.isChecked();
	}

	/**
	 * Ricarica la miniatura della voce.
	 */
	public final void reloadIcon() {
		FsItem item;
		
		// Does nothing for a row that was never bound; otherwise repeats bindIcon with reload set.
		if ((item = (FsItem) getTag()) != null) {
			bindIcon(item, item.isFile(), item.isFolder(), true);
		}
	}	

	/* (non-Javadoc)
	 * @see android.view.View#setTag(java.lang.Object)
	 */
	@Override
	public final synchronized void setTag(final Object tag) {
		// The adapter's listener receives the check box, not the row, and reads the item from its
		// tag.
		checkBox.setTag(tag);
		super.setTag(tag);
	}

	/* (non-Javadoc)
	 * @see android.view.View#getTag()
	 */
	@Override
	public final synchronized Object getTag() {
		return super.getTag();
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public final void onCheckedChanged(final CompoundButton view, final boolean on) {
		// Reached only while the listener is attached, that is for changes not made through
		// setCheckState.
		setHighlighted(on);
		
		if (checkListener != null) {
			checkListener.onCheckedChanged(view, on);
		}
	}

	
	/**
	 * Se la bitmap dell'icona attuale è stata riciclata,
	 * mostra l'icona standard del tipo di voce.
	 */
	final void restoreRecycledIcon() {
		BitmapDrawable drw;
		Bitmap bmp;
		
		// Assumes the icon is a BitmapDrawable. The fallback uses iconFor without the file and
		// folder flags that bindIcon passes.
		if ((drw = ((BitmapDrawable) icon.getDrawable())) != null) {
			// A recycled bitmap can no longer be drawn, so the type icon replaces it.
			if (((bmp = drw.getBitmap()) != null) && bmp.isRecycled()) {
				icon.setImageDrawable(FileIcons.iconFor(((FsItem) getTag())));
			}
		}
	}
}
