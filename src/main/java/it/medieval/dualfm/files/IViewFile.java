package it.medieval.dualfm.files;

import android.content.Context;
import android.os.Parcelable;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

/**
 * The Interface IViewFile.
 */
public interface IViewFile {
	/**
	 * Sets the mex.
	 *
	 * @param command
	 *            the command.
	 */
	void setMex(final int command);
	
	/**
	 * Sets the adapter.
	 *
	 * @param adapter
	 *            the new adapter.
	 */
	void setAdapter(final ListAdapter adapter);
	
	/**
	 * Sets the selection.
	 *
	 * @param position
	 *            the new selection.
	 */
	void setSelection(final int position);
	
	/**
	 * Sets the on item click listener.
	 *
	 * @param listener
	 *            the new on item click listener.
	 */
	void setOnItemClickListener(final AdapterView.OnItemClickListener listener);
	
	/**
	 * On save state.
	 *
	 * @return the parcelable.
	 */
	Parcelable onSaveState();
	
	/**
	 * On restore state.
	 *
	 * @param state
	 *            the state.
	 */
	void onRestoreState(final Parcelable state);
	
	/**
	 * Creates the item.
	 *
	 * @param context
	 *            the context.
	 * @param listener
	 *            the listener.
	 * @return the i view file item.
	 */
	IViewFileItem createItem(final Context context, final CompoundButton.OnCheckedChangeListener listener);
	
	/**
	 * Checks if is my item.
	 *
	 * @param object
	 *            the object.
	 * @return true, if is my item.
	 */
	boolean isMyItem(final Object object);
	
	/**
	 * Refresh icons.
	 */
	void refreshIcons();
	
	/**
	 * Gets the first visible position.
	 *
	 * @return the first visible position.
	 */
	int getFirstVisiblePosition();
}
