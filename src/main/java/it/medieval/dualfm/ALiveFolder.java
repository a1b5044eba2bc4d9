/*
 * Lets the user pick a local folder and turns it into a live folder result for the launcher.
 * onCreate builds the file view from the "pref_local" preferences and a browsing session sorted by
 * "sort_livef". Folder clicks and BACK move the session's location and then call refresh. The
 * create button opens the options dialog, and its onSelected or onCancel sets the activity result
 * and finishes.
 */
package it.medieval.dualfm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.LiveFolders;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ZoomControls;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.files.ViewMode;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

/**
 * Activity started for {@link LiveFolders#ACTION_CREATE_LIVE_FOLDER}: the user browses the local
 * folders to the one to show, then chooses name, icon, display mode and sort in
 * {@link LiveFolderOptionsDialog}. The result is the live folder's extras and the URI
 * content://it.medieval.dualfm.live_folder/&lt;sort&gt;/&lt;folder&gt; that {@link LiveFolderProvider} answers.
 */
public final class ALiveFolder extends Activity
		implements AdapterView.OnItemClickListener, View.OnClickListener, LiveFolderOptionsListener {

	/**
	 * The list or grid of the current folder; onCreate sets its click listener and its zoom
	 * buttons.
	 */
	ViewFile viewFile;
	ZoomControls zoomControls;
	/**
	 * The browsing session: location holds the current folder, and adapter holds the items shown
	 * and the filter passed to the options dialog.
	 */
	FileBrowser browser;

	/** Called when the activity is started. */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppResources.init(this);
		Prefs.init(this);
		setContentView(R.layout.live_folder);
		// shown as the first page of AMain is (list or grid, zoom)
		viewFile = (ViewFile) findViewById(R.live_folder_id.files);
		viewFile.loadPreferences("pref_local");
		viewFile.setOnItemClickListener(this);
		// zoom controls only for the grid, as in AMain
		zoomControls = (ZoomControls) findViewById(R.live_folder_id.zoom);
		// Zoom-in lowers the level by one and zoom-out raises it, so zoom-in needs a level above 1
		// and zoom-out a level below 7.
		zoomControls.setOnZoomInClickListener(new ZoomClickListener(this, -1));
		zoomControls.setOnZoomOutClickListener(new ZoomClickListener(this, +1));
		zoomControls.setVisibility((viewFile.getViewMode() == ViewMode.Grid) ? View.VISIBLE : View.GONE);
		zoomControls.setIsZoomInEnabled(viewFile.getZoom() > 1);
		zoomControls.setIsZoomOutEnabled(viewFile.getZoom() < 7);
		findViewById(R.live_folder_id.create).setOnClickListener(this);
		// a local page, sorted as the last live folder was
		browser = LocaleSettings.createFileSession(this, viewFile, LocalFileSystem.getInstance(),
				new VfsPath(PaneFactory.defaultPath()), "sort_livef", null);
		// Reads and shows the start folder before the first user action.
		refresh();
	}

	/** Reads the current folder again and shows it. */
	final void refresh() {
		// The listing is read again first, so the adapter reloads from fresh contents. After that
		// the view is told to redraw and the title shows the new folder.
		browser.location.refreshListing();
		browser.adapter.reload();
		browser.adapter.notifyDataSetChanged();
		setTitle(browser.location.getDescription());
	}

	/** A click on a folder enters it. */
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// A null view, or an item that is not a folder, is ignored, so clicking a file does
		// nothing here.
		FsItem current = (view == null) ? null : (FsItem) view.getTag();
		if ((current != null) && current.isFolder()) {
			try {
				// Entering a folder can fail; the error is dropped and refresh shows whatever
				// folder the location is still in.
				browser.location.enterFolder(current.getName());
			} catch (Throwable ex) {
			}
			refresh();
		}
	}

	/** BACK goes up one folder; at the root it leaves (RESULT_CANCELED). */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !browser.location.isAtRoot()) {
			browser.location.goUp();
			refresh();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** The create button asks for the live folder's options. */
	@Override
	public final void onClick(View view) {
		// The dialog gets the filter of the items shown and reports back through onSelected or
		// onCancel.
		LiveFolderOptionsDialog.show(this, browser.adapter.getFilter(), this);
	}

	/** Returns the live folder for the current folder. */
	@Override
	public final void onSelected(String name, int iconRes, boolean list, SelectionSet sort) {
		// saves the sort as "sort_livef"
		new LiveFolderSortListener(this).onSelectionChanged(sort);
		Intent intent = new Intent();
		// The sort's string form is joined directly to the current path, with no separator added
		// here.
		intent.setData(Uri.parse("content://it.medieval.dualfm.live_folder/" + sort + browser.location.getPath()));
		intent.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_NAME, name);
		// The icon is given as a resource reference within this package, not as a bitmap.
		intent.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_ICON, Intent.ShortcutIconResource.fromContext(this, iconRes));
		intent.putExtra(LiveFolders.EXTRA_LIVE_FOLDER_DISPLAY_MODE,
				list ? LiveFolders.DISPLAY_MODE_LIST : LiveFolders.DISPLAY_MODE_GRID);
		// The result is set before finish so the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
	}

	/** The options were cancelled. */
	@Override
	public final void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
