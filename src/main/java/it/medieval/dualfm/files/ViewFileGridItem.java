/*
 * Grid cell that shows a file's name on a checkbox, a thumbnail or file icon, and a busy spinner.
 * Thumbnails come from the ThumbnailManager cache and are registered with BitmapCache so they can
 * be released later. Check changes restyle the cell and go on to the listener from the
 * constructor, unless setCheckState makes them. The item is stored as the tag of both the cell and
 * its checkbox, and later calls read it back from there.
 */
package it.medieval.dualfm.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import it.medieval.dualfm.FileIcons;
import it.medieval.dualfm.R;
import it.medieval.dualfm.media.BitmapCache;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.FsItem;

public final class ViewFileGridItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener, ThumbnailItem {

	private final CompoundButton.OnCheckedChangeListener checkListener;
	private final ThumbnailManager iconLoader;

	private final ImageView thumbnailView;
	private final ProgressBar busyIndicator;
	private final CheckBox checkBox;

	private boolean checked;
	private final int checkPaddingLeft;

	/**
	 * -1 marks the colors as not yet loaded; loadColors fills all three once for every instance.
	 */
	private static int checkedTextColor = -1;
	private static int uncheckedTextColor = -1;
	private static int checkedBackgroundColor = -1;

	public ViewFileGridItem(Context context, CompoundButton.OnCheckedChangeListener listener, ThumbnailManager iconLoader) {
		super(context);

		this.iconLoader = iconLoader;
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, this);

		busyIndicator = (ProgressBar)findViewById(R.grid_item_id.busy);
		thumbnailView = (ImageView)findViewById(R.grid_item_id.image);
		checkBox = (CheckBox)findViewById(R.grid_item_id.check);
		checkBox.setOnCheckedChangeListener(this);
		checkPaddingLeft = checkBox.getPaddingLeft();
		// Mirrors the checkbox so applyCheckedStyle restyles only on a real change.
		checked = checkBox.isChecked();
		checkListener = listener;

		loadColors(context);
	}

	private static final synchronized void loadColors(Context context) {
		if((checkedBackgroundColor == -1) || (checkedTextColor == -1) || (uncheckedTextColor == -1)) {
			final Resources res = context.getResources();
			uncheckedTextColor = res.getColor(android.R.color.primary_text_dark);
			checkedTextColor = res.getColor(android.R.color.primary_text_light);
			// Keeps the light background's RGB and forces alpha to 0xAA; for example, 0xFFFFFFFF
			// becomes 0xAAFFFFFF.
			checkedBackgroundColor = (0xAA000000 | (0x00FFFFFF & res.getColor(android.R.color.background_light)));
		}
	}

	private final void updateThumbnail(FsItem item, boolean force) {
		// With no loader the cell always shows the file icon. The spinner shows only when no
		// thumbnail is cached and the loader reports the item as current.
		final Drawable thumb = (iconLoader == null) ? null : ThumbnailManager.getCachedThumbnail(item, force);
		busyIndicator.setVisibility((thumb == null) && (iconLoader != null) && (iconLoader.isCurrent(item)) ? VISIBLE : GONE);
		thumbnailView.setImageDrawable(thumb != null ? thumb : FileIcons.iconFor(item.asItem()));
		// A cached thumbnail must be a BitmapDrawable; null is registered when the icon is shown.
		BitmapCache.register(this, thumb != null ? ((BitmapDrawable)thumb).getBitmap() : null);
	}

	private final void applyCheckedStyle(boolean checkedNew) {
		if(checked != checkedNew) {
			checked = checkedNew;

			if(checkedNew) {
				setBackgroundColor(checkedBackgroundColor);
				checkBox.setTextColor(checkedTextColor);
			} else {
				checkBox.setTextColor(uncheckedTextColor);
				setBackgroundDrawable(null);
			}
		}
	}

	@Override
	public final void setThumbnail(Drawable thumb) {
		// A null drawable is ignored, leaving the current image and spinner as they are.
		if(thumb != null) {
			thumbnailView.setImageDrawable(thumb);
			BitmapCache.register(this, thumb != null ? ((BitmapDrawable)thumb).getBitmap() : null);
			busyIndicator.setVisibility(GONE);
		}
	}

	@Override
	public final void bindItem(FsItem item, Boolean checked) {
		if(item != null) {
			// The tag is set first because refreshThumbnail and restoreRecycledThumbnail read the
			// item from it. A null checked value counts as unchecked.
			setTag(item);
			checkBox.setText(item.toString());
			updateThumbnail(item, false);
			setCheckState((checked != null) && checked.booleanValue());
		}
	}

	@Override
	public final void setCheckVisible(boolean visible) {
		// Clickability doubles as the visibility flag. Hiding swaps in the clear drawable and
		// removes the left padding; showing restores the padding saved in the constructor.
		if(checkBox.isClickable() != visible) {
			checkBox.setClickable(visible);
			checkBox.setButtonDrawable(visible ? R.drawable.thumb_check : R.drawable.thumb_clear);
			checkBox.setPadding(visible ? checkPaddingLeft : 0, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
		}
	}

	@Override
	public final boolean isChecked() {
		return checkBox.isChecked();
	}

	public final void refreshThumbnail() {
		final FsItem key = (FsItem)getTag();
		// force is true here, unlike bindItem, so a cell that is already bound asks the cache
		// again.
		if(key != null)
			updateThumbnail(key, true);
	}

	@Override
	public final void setBusy(boolean busy) {
		busyIndicator.setVisibility(busy ? VISIBLE : GONE);
	}

	final void restoreRecycledThumbnail() {
		// The image must be a BitmapDrawable, including icons. A recycled bitmap is replaced by
		// the tagged item's file icon.
		final BitmapDrawable frame = (BitmapDrawable)thumbnailView.getDrawable();
		if(frame != null) {
			final Bitmap bitmap = frame.getBitmap();
			if((bitmap != null) && bitmap.isRecycled())
				thumbnailView.setImageDrawable(FileIcons.iconFor((FsItem)getTag()));
		}
	}

	@Override
	public final synchronized Object getTag() {
		return super.getTag();
	}

	@Override
	public final void onCheckedChanged(CompoundButton view, boolean checked) {
		applyCheckedStyle(checked);
		if(checkListener != null)
			checkListener.onCheckedChanged(view, checked);
	}

	@Override
	public final void setCheckState(boolean checked) {
		// The listener is removed during setChecked, so checks set in code restyle the cell
		// without reaching checkListener.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		applyCheckedStyle(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	public final synchronized void setTag(Object key) {
		// The checkbox shares the tag, so a listener given the checkbox by onCheckedChanged can
		// read the item from it.
		checkBox.setTag(key);
		super.setTag(key);
	}

}
