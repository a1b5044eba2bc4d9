/*
 * Declares what a file list widget offers its adapter and owner: adapter and click wiring, the
 * empty message, item-view creation, saved state, child reload and exact selection.
 */
package it.medieval.dualfm.files;

import android.content.Context;
import android.os.Parcelable;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

public interface FileListView {
	void setOnItemClickListener(final AdapterView.OnItemClickListener listener);
	void setAdapter(final ListAdapter adapter);
	void setMex(final int message);
	FileItem createItemView(final Context ctx, final CompoundButton.OnCheckedChangeListener listener);
	void restoreState(final Parcelable cfg);
	boolean isItemView(final Object obj);
	Parcelable saveState();
	void reloadChildren();
	void setPreciseSelection(final int position);
	int getFirstVisiblePosition();
}
