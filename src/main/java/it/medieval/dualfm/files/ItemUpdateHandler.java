/*
 * Applies the adapter's thumbnail messages on this handler's looper thread: what 0 sets a row's
 * thumbnail and what 1 its busy state, with args[1] as the value.
 */
package it.medieval.dualfm.files;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

final class ItemUpdateHandler extends Handler {
	private FileListAdapter adapter;

	ItemUpdateHandler(final FileListAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		final AbsListView list = adapter.viewFile.getActiveAbsListView();

		try {
			View view;
			Object[] args;

			if (list != null) {
				args = (Object[]) msg.obj;
				// Tag lookup finds only a row currently bound to args[0]; a row reused for another
				// item is skipped.
				view = list.findViewWithTag(args[0]);
				
				if (view instanceof ThumbnailItem) {
					switch (msg.what) {
						case 0:
							((ThumbnailItem) view).setThumbnail((Drawable) args[1]);
							break;
						case 1:
							((ThumbnailItem) view).setBusy((Boolean) args[1]);
							break;
					}
				}
			}
		} catch (Throwable t) {} // ignore any exception
	}
}
