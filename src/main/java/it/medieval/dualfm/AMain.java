package it.medieval.dualfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import it.medieval.dualfm.cache.KeyDecoder;
import it.medieval.dualfm.cache.PathChecker;
import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.files.ViewMode;
import it.medieval.dualfm.media.DisplayScale;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.dualfm.server.StreamServer;
import it.medieval.library.fs.DirectoryListing;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.fs.local.LocalItem;
import it.medieval.library.fs.search.SearchFileSystem;
import it.medieval.library.fs.search.SearchItem;
import it.medieval.library.task.ArchiveVerifier;
import it.medieval.library.task.ChecksumTask;
import it.medieval.library.task.ConflictListener;
import it.medieval.library.task.ConflictQuery;
import it.medieval.library.task.CopyJob;
import it.medieval.library.task.CompressTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Main activity, which ties together the two file browser pages and their menus. */
public final class AMain extends TabActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
													TabHost.OnTabChangeListener, ResultCallback, OperationCallback, LocaleListener,
													ConflictListener {
	//=================================================================================================================================
	// Application constants

	/** Left file browser page identifier. */
	private static final int PAGE_LOCAL					=	1;

	/** Right file browser page identifier. */
	private static final int PAGE_REMOTE				=	2;

	/** Local side tab. */
	private static final int TAB_LOCAL					=	0;

	/** Remote side tab. */
	private static final int TAB_REMOTE					=	1;

	/** Group used for the local item context menu. */
	private static final int GROUPS_LOCAL				=	1;

	/** Group used for local menu items which can be customized. */
	private static final int GROUPS_COMMON_LOCAL_ITEMS	=	11;

	/** Group used for the select submenu items. */
	private static final int GROUPS_COMMON_LOCAL		=	12;

	/** Group used for the edit submenu items. */
	private static final int GROUPS_COMMON_LOCAL_EDIT	=	13;

	/** Group used for the create submenu items. */
	private static final int GROUPS_COMMON_LOCAL_CREATE	=	14;

	/** Group used for the view submenu items. */
	private static final int GROUPS_COMMON_LOCAL_VIEW	=	15;

	/** Group used for the "paste here" context item of the local page. */
	private static final int GROUPS_LOCAL_PASTE			=	16;

	/** Group used for the "paste here" context item of the remote page. */
	private static final int GROUPS_REMOTE_PASTE		=	17;

	/** Group used for context menu items which act like the options menu items. */
	private static final int GROUPS_ALL					=	18;

	/** Group used for common menu items. */
	private static final int GROUPS_COMMON				=	21;

	/** Group used for open method items in the context menu. */
	private static final int GROUPS_OPEN				=	31;

	/** Group used for remote pane items in the context menu. */
	private static final int GROUPS_REMOTE				=	GROUPS_LOCAL + 1;

	/** Group used for the "open as" submenu of the local page. */
	private static final int GROUPS_OPENAS_LOCAL		=	42;

	/** Group used for the "open as" submenu of the remote page. */
	private static final int GROUPS_OPENAS_REMOTE		=	43;

	// open method menu items

	/** Open method identifier, open a local temporary copy. */
	private static final int OPEN_METHOD_LOCAL			=	0x100;

	/** Open method identifier, open through the embedded HTTP server. */
	private static final int OPEN_METHOD_HTTP			=	0x200;

	// open as menu items

	/** Open as menu identifier, open as automatically selected MIME type. */
	private static final int MENU_OPEN_ASAUTO			=	0x100;

	/** Open as menu identifier, open as image. */
	private static final int MENU_OPEN_ASIMAGE			=	0x200;

	/** Open as menu identifier, open as audio. */
	private static final int MENU_OPEN_ASAUDIO			=	0x300;

	/** Open as menu identifier, open as video. */
	private static final int MENU_OPEN_ASVIDEO			=	0x400;

	/** Open as menu identifier, open as text. */
	private static final int MENU_OPEN_ASTEXT			=	0x500;

	/** Open as menu identifier, open as user-selected MIME type. */
	private static final int MENU_OPEN_ASUSER			=	0x600;

	// menu items

	/** Menu identifier, select items. */
	private static final int MENU_SELECT				=	0x100;

	/** Menu identifier, edit files. */
	private static final int MENU_EDIT					=	0x200;

	/** Menu identifier, create an object. */
	private static final int MENU_CREATE				=	0x300;

	/** Menu identifier, change visual parameters of the active pane. */
	private static final int MENU_VIEW					=	0x400;

	/** Menu identifier, find files on the active pane. */
	private static final int MENU_FIND					=	0x500;

	/** Menu identifier, refresh the active pane. */
	private static final int MENU_REFRESH				=	0x600;

	/** Menu identifier, run a full archive integrity check. */
	private static final int MENU_TEST					=	0x700;

	/** Menu identifier, share current selection. */
	private static final int MENU_SHARE					=	0x800;

	/** Menu identifier, select all items. */
	private static final int MENU_SELECT_ALL			=	0;

	/** Menu identifier, deselect all items. */
	private static final int MENU_SELECT_NONE			=	1;

	/** Menu identifier, invert current selection. */
	private static final int MENU_SELECT_INVERT			=	2;

	/** Menu identifier, delete files. */
	private static final int MENU_EDIT_DELETE			=	0;

	/** Menu identifier, move files to the clipboard. */
	private static final int MENU_EDIT_MOVE				=	1;

	/** Menu identifier, copy files to the clipboard. */
	private static final int MENU_EDIT_COPY				=	2;

	/** Menu identifier, move the current selection to the other pane's current path. */
	private static final int MENU_EDIT_MOVETO			=	3;

	/** Menu identifier, copy the current selection to the other pane's current path. */
	private static final int MENU_EDIT_COPYTO			=	4;

	/** Menu identifier, paste files from the clipboard. */
	private static final int MENU_EDIT_PASTE			=	5;

	/** Menu identifier, create a folder. */
	private static final int MENU_CREATE_FOLDER			=	0;

	/** Menu identifier, create a ZIP archive. */
	private static final int MENU_CREATE_ZIP			=	1;

	/** Menu identifier, create a GZIP compressed file. */
	private static final int MENU_CREATE_GZIP			=	2;

	/** Menu identifier, create a TAR archive. */
	private static final int MENU_CREATE_TAR			=	3;

	/** Menu identifier, switch between grid and list view modes. */
	private static final int MENU_VIEW_SWITCH			=	0;

	/** Menu identifier, change sorting properties. */
	private static final int MENU_VIEW_SORT				=	1;

	/** Menu identifier, open program settings. */
	private static final int MENU_COMMON_SETTINGS		=	0x900;

	/** Menu identifier, show program information. */
	private static final int MENU_COMMON_ABOUT			=	0xA00;

	/** Menu identifier, exit the program. */
	private static final int MENU_COMMON_EXIT			=	0xB00;

	// context menu items

	/** Menu identifier, context menu item: paste into the selected folder. */
	private static final int CTXMENU_PASTE_TARGET		=	0x100;

	/** Menu identifier, context menu item: paste into the current folder. */
	private static final int CTXMENU_PASTE_CWD			=	0x200;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_OPEN_AS			=	0x1300;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_ARCHIVE_EXTRACT	=	0x300;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_ARCHIVE_BROWSE		=	0x400;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_RENAME				=	0x500;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_DELETE				=	0x600;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_CUT				=	0x700;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_COPY				=	0x800;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_MOVETO				=	0x900;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_COPYTO				=	0xA00;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_GOTO				=	0xB00;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_INFO				=	0xC00;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_ZIP				=	0xD00 + 0x000;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_GZIP				=	0xD00 + 0x100;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_TAR				=	0xD00 + 0x200;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_SHARE				=	0x1000;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_BOOKMARK			=	0x1100;

	/** Menu identifier, context menu item. */
	private static final int CTXMENU_HOME				=	0x1200;

	/** Menu identifier, context menu item: create a folder. */
	private static final int CTXMENU_CREATE_FOLDER		=	0x1400;

	//=================================================================================================================================
	// Utility methods & resolvers

	/** Returns the other page if the argument is a valid FileBrowser, null otherwise. */
	final FileBrowser otherPage(FileBrowser page) {
		return ((page == localPage) ? remotePage : ((page == remotePage) ? localPage : null));
	}

	/**
	 * Returns the other page as the page to refresh after a transfer from the supplied one. During a pending move the other page is
	 * returned when it shows the clipboard source; null is returned when both pages are local and show different paths.
	 */
	final FileBrowser resolveRefreshPage(FileBrowser page, boolean paste) {
		// Returns null when page is neither of the two pages.
		FileBrowser other = otherPage(page);
		if (other == null) {
			return null;
		}
		// the other page shows the source of a pending move
		DirectoryListing listing;
		// During a pending move, files leave the clipboard's source folder. The other page is
		// therefore returned when it shows that folder, before the local path check below can
		// exclude it.
		if (paste && PendingTransfer.hasPending() && (PendingTransfer.getMode() == TransferMode.MOVE)) {
			listing = PendingTransfer.getCurrent();
			if ((other.location.getFileSystem() == listing.getFileSystem()) && other.location.getPath().equals(listing.getPath())) {
				return other;
			}
		}
		// Two local pages on different paths are not touched by the transfer and need no refresh.
		// In every other case (same path, or a non-local file system) the other page is returned.
		if ((page.location.getFileSystem() instanceof LocalFileSystem) && (other.location.getFileSystem() instanceof LocalFileSystem) &&
			!page.location.getPath().equals(other.location.getPath())) {
			return null;
		}
		return other;
	}

	/** Extracts FsItem object references from the supplied ContextMenuInfo object. */
	private static FsItem getSelectedFile(ContextMenu.ContextMenuInfo menuInfo) {
		FsItem file = null;
		if ((menuInfo != null) && (menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (aInfo.targetView != null) {
				Object tag = aInfo.targetView.getTag();
				if (tag instanceof FsItem) {
					// The result is null unless the menu came from an adapter view whose row
					// carries an FsItem tag.
					file = (FsItem) tag;
				}
			}
		}
		return file;
	}

	/** Returns the start path of a page: the last path if it is remembered and valid, the home path otherwise. */
	private static String resolveStartPath(boolean local, String homeKey, String lastKey) {
		String path;
		// The remembered path is used only when remembering is on for this side and PathChecker
		// accepts it; otherwise the home path is used.
		if (Prefs.isLastFsys(local)) {
			path = Prefs.readString(lastKey);
			if ((path == null) || !PathChecker.isValid(path)) {
				path = Prefs.getPathOrDefault(homeKey);
			}
		} else {
			path = Prefs.getPathOrDefault(homeKey);
		}
		return path;
	}

	/** Sets the title of a tab indicator. */
	private final void setTabTitle(int index, int resId) {
		// Any failure (missing tab or missing title view) leaves the title unchanged.
		try {
			((TextView) getTabWidget().getChildAt(index).findViewById(android.R.id.title)).setText(resId);
		} catch (Throwable ex) {
		}
	}

	/** Builds and shows a page-specific search dialog. */
	private final void showSearchDialog(int code, FileBrowser page) {
		// The second argument tells the search whether the page is on a real file system rather
		// than a virtual one.
		SearchDialog.show(this, !page.location.isInArchive(), new SearchCallback(this, page, code), code);
	}

	/** Builds and performs a task which transfers the supplied listing to the other pane's path. */
	private final void pasteToPage(int code, DirectoryListing listing, boolean move) {
		// The transfer always targets the page opposite to code.
		final FileBrowser page = getPage((code == PAGE_LOCAL) ? PAGE_REMOTE : PAGE_LOCAL);
		if (page != null) {
			// A read-only target makes the user pick a folder. Thumbnail loading is stopped while
			// the picker is open, and whether it was running goes to the callback.
			if (!page.location.canWrite()) {
				boolean active = page.thumbnails.isStarted();
				if (active) {
					page.thumbnails.stop();
				}
				ChooserDialog.show(this, R.string.dialog_targetf_title, R.drawable.path_none, page.location.getRootFileSystem(),
					page.location.getRootPath(), page.hiddenKey, true, new PasteCallback(this, listing, page, move, code, active));
			} else {
				// create and start a transfer task
				startTask(code, FileAction.PASTE, new CopyJob(this, listing, page.location.getFileSystem(), page.location.getPath(), move),
					page);
			}
		}
	}

	//=================================================================================================================================
	// Application data

	// options menu

	/** Top-level select submenu. */
	private SubMenu selectMenu;

	/** Select all items menu entry. */
	private MenuItem selectAllItem;

	/** Deselect all items menu entry. */
	private MenuItem selectNoneItem;

	/** Invert the current selection menu entry. */
	private MenuItem selectInvertItem;

	/** Top-level edit submenu. */
	private SubMenu editMenu;

	/** Delete the selection menu entry. */
	private MenuItem deleteItem;

	/** Puts the selected files into the clipboard for a move. */
	private MenuItem moveItem;

	/** Puts the selected files into the clipboard for a copy. */
	private MenuItem copyItem;

	/** Moves the selected files to the other page's path. */
	private MenuItem moveToItem;

	/** Copies the selected files to the other page's path. */
	private MenuItem copyToItem;

	/** Indicates if the options menu should be rebuilt when it is next prepared. */
	private boolean menuStale;

	/** Paste the clipboard files to the current path. */
	private MenuItem pasteItem;

	/** Top-level create submenu. */
	private SubMenu createMenu;

	/** Create [sub]folder menu entry. */
	private MenuItem createFolderItem;

	/** Create ZIP archive menu entry. */
	private MenuItem zipItem;

	/** Create GZIP archive menu entry. */
	private MenuItem gzipItem;

	/** Create TAR archive menu entry. */
	private MenuItem tarItem;

	/** Top-level view submenu. */
	private SubMenu viewMenu;

	/** Switch between list and grid view modes. */
	private MenuItem switchViewItem;

	/** Sort pane contents by some criteria menu entry. */
	private MenuItem sortItem;

	/** Find files on the currently selected pane. */
	private MenuItem findItem;

	/** Refresh the listing of the active pane. */
	private MenuItem refreshItem;

	/** Full archive check. */
	private MenuItem testItem;

	/** Share current selection. */
	private MenuItem shareItem;

	/** Open the settings menu. */
	private MenuItem settingsItem;

	/** Open the "About..." menu. */
	private MenuItem aboutItem;

	/** Application exit menu entry. */
	private MenuItem exitItem;

	/** Keeps a reference to the "more" item in the compatibility menu. */
	private TextView moreItemView;

	// models, tasks, helpers

	/** Applies locale changes. */
	private LocaleSettings localeSettings;

	/** Embedded server streaming files to external applications. */
	private StreamServer streamServer;

	/** Queue of pending open requests. */
	private StreamHandler streamHandler;

	/** Handles file conflict requests. */
	private MainHandler conflictHandler;

	/** Extracted selection for a one-shot context menu. */
	DirectoryListing contextSelection;

	/** Last known hidden-files settings of both pages. */
	private boolean remoteHidden, localHidden;

	/** Original tab heights for programmatic layout resizing. */
	private int[] tabHeights;

	/** TabHost containers for local and remote panes, if available. */
	private RelativeLayout[] tabLayouts;

	/** Last known compact tab setting. */
	private boolean compactTabs;

	/** Last known tab scale. */
	private float textScale;

	/** Last known main menu ordering setting. */
	private boolean mainMenuOrdering;

	/** Zoom controls for the grid view. */
	BlendZoomControls zoomControls;

	/** Advertising panel. */
	private AdView adView;

	/** Open request waiting for the user's choice of open method. */
	private PendingStream pendingOpen;

	/** Set to "true" when a delayed "open method context menu" request has been issued. */
	private boolean openMethodPending;

	/** Temporary local copy to delete after viewing. */
	private FsItem tempCopy;

	/** Intent to launch once pending work has ended. */
	private Intent pendingIntent;

	//=================================================================================================================================
	// Dynamic menu generation

	/** Builds the main options menu. */
	private final void buildMenu(Menu menu) {
		// Top-level positions come from the user ordering, which is enabled only while the
		// main-menu setting is on.
		EntryList order = mainMenuOrder;
		order.setEnabled(Prefs.isMainMenu());
		// create pane submenus
		selectMenu = menu.addSubMenu(GROUPS_COMMON_LOCAL_ITEMS, MENU_SELECT, order.computeValue(MENU_SELECT), R.string.menu_both_select)
				.setIcon(R.drawable.menu_select).setHeaderIcon(R.drawable.menu_select);
		editMenu = menu.addSubMenu(GROUPS_COMMON_LOCAL_ITEMS, MENU_EDIT, order.computeValue(MENU_EDIT), R.string.menu_both_edit)
				.setIcon(R.drawable.menu_edit).setHeaderIcon(R.drawable.menu_edit);
		createMenu = menu.addSubMenu(GROUPS_COMMON_LOCAL_ITEMS, MENU_CREATE, order.computeValue(MENU_CREATE), R.string.menu_both_create)
				.setIcon(R.drawable.menu_create).setHeaderIcon(R.drawable.menu_create);
		viewMenu = menu.addSubMenu(GROUPS_COMMON_LOCAL_ITEMS, MENU_VIEW, order.computeValue(MENU_VIEW), R.string.menu_both_view)
				.setIcon(R.drawable.menu_view).setHeaderIcon(R.drawable.menu_view);
		findItem = menu.add(GROUPS_COMMON_LOCAL_ITEMS, MENU_FIND, order.computeValue(MENU_FIND), R.string.menu_both_find)
				.setIcon(R.drawable.menu_find);
		refreshItem = menu.add(GROUPS_COMMON_LOCAL_ITEMS, MENU_REFRESH, order.computeValue(MENU_REFRESH), R.string.menu_both_refresh)
				.setIcon(R.drawable.menu_refresh);
		testItem = menu.add(GROUPS_COMMON_LOCAL_ITEMS, MENU_TEST, order.computeValue(MENU_TEST), R.string.menu_local_test)
				.setIcon(R.drawable.menu_test);
		shareItem = menu.add(GROUPS_COMMON_LOCAL_ITEMS, MENU_SHARE, order.computeValue(MENU_SHARE), R.string.menu_local_share)
				.setIcon(R.drawable.menu_share);
		// submenu items
		selectAllItem = selectMenu.add(GROUPS_COMMON_LOCAL, MENU_SELECT_ALL, 0, R.string.menu_select_all);
		selectNoneItem = selectMenu.add(GROUPS_COMMON_LOCAL, MENU_SELECT_NONE, 0, R.string.menu_select_none);
		selectInvertItem = selectMenu.add(GROUPS_COMMON_LOCAL, MENU_SELECT_INVERT, 0, R.string.menu_select_invert);
		deleteItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_DELETE, 0, R.string.menu_both_edit_delete);
		moveItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_MOVE, 0, R.string.menu_both_edit_move);
		copyItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_COPY, 0, R.string.menu_both_edit_copy);
		moveToItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_MOVETO, 0, R.string.menu_both_edit_moveto);
		copyToItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_COPYTO, 0, R.string.menu_both_edit_copyto);
		pasteItem = editMenu.add(GROUPS_COMMON_LOCAL_EDIT, MENU_EDIT_PASTE, 0, R.string.menu_both_edit_paste);
		createFolderItem = createMenu.add(GROUPS_COMMON_LOCAL_CREATE, MENU_CREATE_FOLDER, 0, R.string.menu_both_create_folder);
		// Archive type names serve as titles as they are; onPrepareOptionsMenu later adds the
		// selected count.
		zipItem = createMenu.add(GROUPS_COMMON_LOCAL_CREATE, MENU_CREATE_ZIP, 0, ArchiveType.Zip.toString());
		gzipItem = createMenu.add(GROUPS_COMMON_LOCAL_CREATE, MENU_CREATE_GZIP, 0, ArchiveType.GZip.toString());
		tarItem = createMenu.add(GROUPS_COMMON_LOCAL_CREATE, MENU_CREATE_TAR, 0, ArchiveType.Tar.toString());
		switchViewItem = viewMenu.add(GROUPS_COMMON_LOCAL_VIEW, MENU_VIEW_SWITCH, 0, R.string.menu_both_view_switch_grid);
		sortItem = viewMenu.add(GROUPS_COMMON_LOCAL_VIEW, MENU_VIEW_SORT, 0, R.string.menu_both_view_sort);
		// menu bar, common items
		settingsItem = menu.add(GROUPS_COMMON, MENU_COMMON_SETTINGS, order.computeValue(MENU_COMMON_SETTINGS), R.string.menu_common_settings)
				.setIcon(R.drawable.menu_settings);
		aboutItem = menu.add(GROUPS_COMMON, MENU_COMMON_ABOUT, order.computeValue(MENU_COMMON_ABOUT), R.string.menu_common_about)
				.setIcon(R.drawable.menu_about);
		exitItem = menu.add(GROUPS_COMMON, MENU_COMMON_EXIT, order.computeValue(MENU_COMMON_EXIT), R.string.menu_common_exit)
				.setIcon(R.drawable.menu_exit);
		// compatibility
		updateMoreLabel(menu);
		// Cleared so onPrepareOptionsMenu rebuilds only after the order or a setting changes
		// again.
		menuStale = false;
	}

	//=================================================================================================================================
	// Generic file management (open/paste/move/copy/delete/zip)

	/** Any item selected on one of the pages is opened by this method. */
	final void openFile(boolean browseArchives, int code, FsItem current, FileBrowser page, String openAs) {
		if ((current == null) || (page == null)) {
			return;
		}
		boolean local = ((current != null) && (current.asItem().getFileSystem() == LocalFileSystem.getInstance()));
		String ext = current.getFileName().getExtension(true).toLowerCase();
		// actions: archive browsing from a local filesystem if the archive is in compatible format, MIME resolution from extension
		if (!"apk".equals(ext) && browseArchives && local && (page != null) && !page.location.isInArchive()) {
			ArchiveType type = ArchiveReader.typeForExtension(ext);
			if (type != null) {
				startTask(code, FileAction.O_ARCHIVE, new Object[] { current, type }, null);
				return;
			}
		}
		String mime = ((openAs == null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : openAs);
		if (mime == null) {
			MessageBox.showToast(this, R.string.open_mime_title, R.string.open_mime_message, R.drawable.mbox_warn);
			mime = "*/*";
		}
		// from an archive or from network (embedded HTTP server)
		if (!local) {
			LocalItem localCopy = null;
			// try to create local copy in the temp dir
			try {
				// The temp file starts empty; the TEMPORARY copy task later writes the item under
				// the same name. tempCopy is set before the open method is known, so onResume
				// deletes this file once no intent is pending, whichever method was used.
				File newFile = File.createTempFile("dualfm_view_", current.getFileName().getExtension(false), getTempDir());
				localCopy = new LocalItem(LocalFileSystem.getInstance(), null, new VfsPath(newFile.getParent()), newFile.getName(), newFile);
				newFile.deleteOnExit();
				tempCopy = localCopy;
			} catch (Throwable ex) {
			}
			// create actions; first on the local copy, if any, second on the embedded HTTP server
			Intent localIntent = new Intent(Intent.ACTION_VIEW), httpIntent = new Intent(Intent.ACTION_VIEW);
			if (localCopy != null) {
				localIntent.setDataAndType(toUri(localCopy), mime);
			}
			// The viewer fetches the item from the embedded server on this device at the fixed
			// port. The path part comes from ThumbnailManager.keyFor for the item.
			httpIntent.setDataAndType(Uri.parse("http://localhost:" + Integer.toString(65215) + "/" +
								ThumbnailManager.keyFor(current)), mime);
			// check which intents can be handled
			boolean localApp = (localCopy != null) && canHandleIntent(localIntent);
			boolean httpApp = (streamServer != null) && canHandleIntent(httpIntent);
			// Handle possible "app not found" messages
			if (!localApp && !httpApp) {
				MessageBox.showToast(this, R.string.open_app_title, R.string.open_app_message, R.drawable.mbox_warn);
			} else if (localApp && httpApp) {
				// both methods available: let the user choose
				pendingOpen = new PendingStream(code, mime, current, localCopy, localIntent, httpIntent);
				openMethodPending = true;
				// The flag makes the next onCreateContextMenu build the open-method menu instead
				// of the item menu. It is cleared there and in onContextMenuClosed, so the request
				// lasts for one menu only.
				openContextMenu(page.fileView.getCurrentView());
			} else {
				// Neither-true and both-true are handled above, so exactly one of localApp and
				// httpApp is true here and only one open runs.
				if (localApp) {
					openWithLocalApp(new PendingStream(code, mime, current, localCopy, localIntent, httpIntent));
				}
				if (httpApp) {
					openWithEmbeddedApp(new PendingStream(code, mime, current, localCopy, localIntent, httpIntent));
				}
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(toUri(current), mime);
			if (!canHandleIntent(intent)) {
				MessageBox.showToast(this, R.string.open_app_title, R.string.open_app_message, R.drawable.mbox_warn);
			} else {
				pendingIntent = intent;
				// Cleared because a file opened in place has no temporary copy for onResume to
				// delete.
				tempCopy = null;
				launchPendingIntent();
			}
		}
	}

	/** Generates a standard "start task" request. */
	@SuppressWarnings("boxing")
	final boolean startTask(int code, FileAction action, Object data, FileBrowser refreshPage) {
		boolean result = false;
		// avoid multiple tasks for the same pane
		if (isPageBusy(code)) {
			return false;
		}
		// Codes other than PAGE_LOCAL and PAGE_REMOTE, or a page not yet created, report false.
		switch (code) {
			case PAGE_LOCAL:
				FileOperationTask task;
				if (localPage == null) {
					break;
				}
				task = new FileOperationTask(this, localPage, action, data, this, PAGE_LOCAL, refreshPage);
				// Assigned under the same lock as isPageBusy, so that check sees the new task.
				synchronized (this) {
					localTask = task;
				}
				// If execute throws, the task is not running and the request reports false.
				try {
					task.execute((Void[]) null);
					result = true;
				} catch (Exception ex) {
				}
				break;
			case PAGE_REMOTE:
				if (remotePage == null) {
					break;
				}
				task = new FileOperationTask(this, remotePage, action, data, this, PAGE_REMOTE, refreshPage);
				synchronized (this) {
					remoteTask = task;
				}
				try {
					task.execute((Void[]) null);
					result = true;
				} catch (Exception ex) {
				}
				break;
		}
		return result;
	}

	/** Returns false only when the decoded id matches the ad id and the ad view is visible, enabled and clickable. */
	private static boolean checkLicense(Context context, AdView adView) {
		// Any exception also yields true. So do a differing id and a missing, hidden, disabled or
		// non-clickable ad view; every caller stops setup or finishes on true.
		try {
			byte[] buf = KeyDecoder.decode("YTE0YzY4MWUzNjRjM2M3".getBytes());
			return !(new String(buf).equals(com.admob.android.ads.az.d(context)) && (adView != null)
					&& (adView.getVisibility() == View.VISIBLE)
					&& adView.isEnabled() && adView.isClickable());
		} catch (Throwable ex) {
		}
		return true;
	}

	/** Checks if the supplied Intent can be handled by an installed activity. */
	private boolean canHandleIntent(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		return (list != null) && !list.isEmpty();
	}

	//=================================================================================================================================
	// Handling of menu events & other relevant user actions

	/** Executes a menu event. */
	@SuppressWarnings("boxing")
	private boolean handleMenuItem(MenuItem item) {
		int code = getActivePage();
		FileBrowser page = getPage(code);
		// An unknown active tab leaves the item unhandled.
		if (page == null) {
			return false;
		} else if (selectAllItem == item) {
			page.adapter.checkAll();
		} else if (selectNoneItem == item) {
			page.adapter.uncheckAll();
		} else if (selectInvertItem == item) {
			page.adapter.invertChecks();
		} else if (deleteItem == item) {
			// delete all selected files
			DirectoryListing current = page.currentListing();
			showConfirmDialog(buildDeleteMessage(current), new DeleteClickListener(this, current, code, page));
		} else if (moveItem == item) {
			// add selected files to clipboard
			PendingTransfer.setCurrent(page.currentListing(), TransferMode.MOVE);
		} else if (copyItem == item) {
			// add selected files to clipboard
			PendingTransfer.setCurrent(page.currentListing(), TransferMode.COPY);
		} else if (moveToItem == item) {
			pasteToPage(code, page.currentListing(), true);
		} else if (copyToItem == item) {
			pasteToPage(code, page.currentListing(), false);
		} else if (pasteItem == item) {
			CopyJob job = new CopyJob(this, PendingTransfer.getCurrent(), page.location.getFileSystem(), page.location.getPath(),
					PendingTransfer.getMode() == TransferMode.MOVE);
			// The last argument is the other page to refresh afterwards, not the destination; the
			// destination is this page's path.
			startTask(code, FileAction.PASTE, job, resolveRefreshPage(page, true));
		} else if (createFolderItem == item) {
			// Creation requests are ignored while the page runs a task, as are the archive entries
			// below.
			if (!isPageBusy(code)) {
				InputDialog.showInputBox(this, R.string.dialog_createf_title, R.drawable.icon_createf, R.string.dialog_createf_prompt,
					Integer.valueOf(R.string.dialog_createf_value), new CreatePathCallback(this, code, page));
			}
		} else if (zipItem == item) {
			if (!isPageBusy(code)) {
				ArchiveDialog.show(this, this, ArchiveType.Zip, null, code, page.currentListing());
			}
		} else if (gzipItem == item) {
			if (!isPageBusy(code)) {
				ArchiveDialog.show(this, this, ArchiveType.GZip, null, code, page.currentListing());
			}
		} else if (tarItem == item) {
			if (!isPageBusy(code)) {
				ArchiveDialog.show(this, this, ArchiveType.Tar, null, code, page.currentListing());
			}
		} else if (switchViewItem == item) {
			// newMode stays null for any view mode other than List and Grid.
			ViewMode newMode = null;
			switch (page.fileView.getViewMode()) {
				case List: { newMode = ViewMode.Grid; break; }
				case Grid: { newMode = ViewMode.List; break; }
			}
			page.history.clear();
			page.fileView.setViewMode(newMode);
			updateZoomControls(code);
			// start or stop thumbnail loading
			if (!isPageBusy(code) && page.fileView.isThumbnailRequired() && !page.thumbnails.isStarted()) {
				page.thumbnails.setItems(page.adapter.getItems());
				page.thumbnails.start(this, Prefs.isCacheSys());
			}
			if (!page.fileView.isThumbnailRequired() && page.thumbnails.isStarted()) {
				page.thumbnails.stop();
			}
		} else if (sortItem == item) {
			SortDialog.show(this, page.adapter.getFilter(), new SortCallback(this, page, code));
		} else if (findItem == item) {
			showSearchDialog(code, page);
		} else if (shareItem == item) {
			try {
				shareSelection(page.currentListing());
			} catch (Throwable ex) {
			}
		} else if (refreshItem == item) {
			startTask(code, FileAction.REFRESH, null, null);
		} else if (testItem == item) {
			// Reached only on archive pages, since testItem is visible and enabled only for a
			// virtual location, where the inner file system is an ArchiveReader.
			ArchiveVerifier verifier = new ArchiveVerifier((ArchiveReader) page.location.getFileSystem().getFileSystem());
			startTask(code, FileAction.T_ARCHIVE, verifier, null);
		} else if (settingsItem == item) {
			startActivity(new Intent(this, ASettings.class));
		} else if (aboutItem == item) {
			startActivity(new Intent(this, AAbout.class));
		} else if (exitItem == item) {
			confirmExit();
		} else {
			return false;
		}
		return true;
	}

	/** Returns a file Uri for the supplied item. */
	private static final Uri toUri(FsItem current) {
		// A null item gives a null Uri. The file path is built from the item's folder path and
		// name, so it points at a real file only for local items.
		return (current == null) ? null : Uri.fromFile(new File(current.asItem().getPath().toString(), current.asItem().getName()));
	}

	/** Returns a File object associated with the temporary directory, creating it if necessary. */
	private static synchronized File getTempDir() {
		File temp = new File(Environment.getExternalStorageDirectory(), ".example_vendor/.DualFM_temp/");
		try {
			// move an old temp folder into the vendor folder
			File newTemp = new File(Environment.getExternalStorageDirectory(), ".example_vendor/");
			// The vendor folder must exist before the rename into it and before the mkdir below,
			// which creates only one level.
			if (!newTemp.exists()) {
				newTemp.mkdir();
			}
			newTemp = new File(Environment.getExternalStorageDirectory(), ".DualFM_temp/");
			if (newTemp.exists()) {
				// An older temp folder at the storage root is moved into the vendor folder;
				// failures here are ignored and the temp folder is still created below.
				newTemp.renameTo(temp);
			}
		} catch (Throwable ex) { }
		if (!temp.exists()) {
			temp.mkdir();
		}
		return temp;
	}

	/** Builds an human-readable deletion message. */
	@SuppressWarnings("boxing")
	private static String buildDeleteMessage(DirectoryListing listing) {
		StringBuilder builder = new StringBuilder(AppResources.getString(R.string.dialog_delete_message));
		if (listing != null) {
			int count = listing.getItems().size();
			// With no items, only the prompt is shown.
			if (count > 0) {
				builder.append("\n\n");
				builder.append(formatItemCount(count));
				builder.append(":\n");
				for (FsItem item : listing.getFolders()) {
					builder.append(item.toString());
					builder.append(", ");
				}
				for (FsItem item : listing.getFiles()) {
					builder.append(item.toString());
					builder.append(", ");
				}
				// Drops the trailing ", " after the last name. For items a and b the tail reads
				// "a, b.".
				builder.delete(builder.length() - 2, builder.length());
				builder.append('.');
			}
		}
		return builder.toString();
	}

	/** Shows the zoom controls for grid views and enables them by the current zoom level. */
	private final void updateZoomControls(int code) {
		int visible = View.GONE;
		// The controls are visible only for a page in grid mode; a missing remote page or an
		// unknown code hides them.
		if (((code == PAGE_LOCAL) && (localPage.fileView.getViewMode() == ViewMode.Grid)) ||
			((code == PAGE_REMOTE) && (remotePage != null) && (remotePage.fileView.getViewMode() == ViewMode.Grid))) {
			visible = View.VISIBLE;
		}
		zoomControls.setVisibility(visible);
		if (visible == View.VISIBLE) {
			ViewFile view = (code == PAGE_LOCAL) ? localPage.fileView : remotePage.fileView;
			if (view != null) {
				int orig = view.getZoom();
				// Zoom values run from 1 to 7, and zooming in lowers the value, matching the -1
				// step of the zoom-in listener. At 1 zoom-in is disabled, at 7 zoom-out is.
				zoomControls.setIsZoomInEnabled(orig > 1);
				zoomControls.setIsZoomOutEnabled(orig < 7);
			}
		}
	}

	/**
	 * Finds the "more" label of the supplied menu, if any, and updates the last one found.
	 *
	 * @param menu Menu instance, or null to update the last label found.
	 */
	private final synchronized void updateMoreLabel(Menu menu) {
		// Passing null re-applies the label to the last "more" item found.
		if (menu != null) {
			moreItemView = MenuHelper.findMoreItem(menu);
		}
		MenuHelper.setMoreLabel(moreItemView);
	}

	/** Builds and shows a simple confirm dialog for destructive actions. */
	private final void showConfirmDialog(Object text, DialogInterface.OnClickListener listener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_confirm_title);
			builder.setIcon(R.drawable.mbox_warn);
			builder.setPositiveButton(R.string.common_ok, listener);
			builder.setNegativeButton(R.string.common_cancel, listener);
			// The message is either a String or an Integer resource id; any other type leaves the
			// dialog without a message. Both buttons share one listener, which must tell them
			// apart.
			if (text instanceof String) {
				builder.setMessage((String) text);
			}
			if (text instanceof Integer) {
				builder.setMessage(((Integer) text).intValue());
			}
			// If the dialog cannot be shown the action simply does not happen.
			builder.show();
		} catch (Throwable ex) {
		}
	}

	/** Sets a new title for the main page and shows or hides the progress indicator. */
	private final void setTitleAndProgress(String title, boolean showProgress) {
		// A null title keeps the current one; only the progress indicator changes.
		if (title != null) {
			setTitle(title);
			if (titleView != null) {
				// The title view must be selected for its marquee to scroll.
				titleView.setSelected(true);
			}
		}
		setProgressBarIndeterminateVisibility(showProgress);
	}

	/** Changes the local/remote tab height. */
	private final void applyTabHeights(boolean compact, float scale) {
		// tabLayouts and tabHeights are filled in onCreate in the same order. If they are missing,
		// the exception ends the method quietly.
		try {
			int i = 0;
			View text;
			ViewGroup.LayoutParams tabParams;
			for (RelativeLayout tab : tabLayouts) {
				// hide title
				text = tab.findViewById(android.R.id.title);
				if (text != null) {
					text.setVisibility(compact ? View.GONE : View.VISIBLE);
				}
				// center icons
				for (View item : new View[] { tab.findViewById(android.R.id.icon), tab.findViewById(R.main_id.home),
												tab.findViewById(R.main_id.book) }) {
					if (item != null) {
						ViewGroup.LayoutParams params = item.getLayoutParams();
						if (params instanceof RelativeLayout.LayoutParams) {
							((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_VERTICAL, compact ?
								RelativeLayout.TRUE : 0);	// implies -1
						}
					}
				}
				// switch tab's height
				tabParams = tab.getLayoutParams();
				// Compact mode scales only heights captured as positive pixel values: 64 at scale
				// 0.75 gives 48. Layout constants such as WRAP_CONTENT are negative and are left
				// as they are. Leaving compact mode restores the captured value.
				if ((tabParams != null) && (!compact || (compact && (tabHeights[i] > 0)))) {
					tabParams.height = compact ? ((int) (tabHeights[i] * scale)) : tabHeights[i];
					tab.setLayoutParams(tabParams);
				}
				++i;
			}
		} catch (Throwable ex) {
		}
	}

	//=================================================================================================================================
	// I/O based helpers

	/** Copies the file to a local temporary copy and opens it in an external viewer when the copy is done. */
	private final void openWithLocalApp(PendingStream fileEntry) {
		// A null request, as when no open is pending, does nothing.
		if (fileEntry != null) {
			DirectoryListing tempListing = new DirectoryListing(fileEntry.source.getFileSystem(), fileEntry.source.getPath());
			tempListing.addItem(fileEntry.source);
			// The viewer intent is held until the TEMPORARY task ends; onTaskFinished launches it then.
			pendingIntent = fileEntry.sourceIntent;
			// The target name is the temp file's name, so the copy lands on the file the intent
			// points to.
			CopyJob job = new CopyJob(this, tempListing, fileEntry.target.getFileSystem(), fileEntry.target.getPath(),
				fileEntry.target.getName(), false);
			startTask(fileEntry.id, FileAction.TEMPORARY, job, null);
		}
	}

	/** Publishes the file on the embedded server and opens its URL in an external viewer. */
	private final void openWithEmbeddedApp(PendingStream fileEntry) {
		// Does nothing without a running server. Publishing comes before the launch so the URL is
		// served when the viewer asks for it.
		if ((streamServer != null) && (fileEntry != null)) {
			pendingIntent = fileEntry.targetIntent;
			streamServer.publish(fileEntry);
			launchPendingIntent();
		}
	}

	/** Shares a list of files using Android standard share-with-app Intents. */
	private final void shareSelection(DirectoryListing listing) {
		if ((listing == null) || listing.isEmpty()) {
			return;
		}
		Vector<FsItem> items = listing.getItems();
		Intent intent;
		// multiple sharing if more than one file is selected on API >= 4
		if ((Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.DONUT) && (items.size() > 1)) {
			intent = new Intent("android.intent.action.SEND_MULTIPLE");
			ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
			String mime = null, current;
			for (FsItem item : items) {
				if (item != null) {
					uris.add(toUri(item));
					current = getMimeType(item);
					if (mime != null) {
						if (mime.startsWith("*/")) {
							continue;
						}
						String[] pMime = mime.split("/"), cMime = current.split("/");
						if (pMime[0].equalsIgnoreCase(cMime[0])) {
							if ((pMime.length != 1) && (cMime.length != 1) && pMime[1].equalsIgnoreCase(cMime[1])) {
								continue;
							}
							mime = pMime[0] + "/*";
						} else {
							mime = "*/*";
						}
					} else {
						mime = current;
					}
				}
			}	// end for
			intent.setType(mime);
			intent.putExtra("android.intent.extra.STREAM", uris);
		} else {
			// For a single item, or on an older platform, only the first item is shared.
			intent = new Intent("android.intent.action.SEND");
			FsItem item = items.firstElement();
			intent.setType(getMimeType(item));
			intent.putExtra("android.intent.extra.STREAM", toUri(item));
		}
		try {
			startActivity(intent);
		} catch (Throwable ex) {
			MessageBox.showToast(this, R.string.open_app_title, R.string.open_app_message, R.drawable.mbox_warn);
		}
	}

	//=================================================================================================================================
	// Other I/O methods

	/** Returns the MIME type for the extension of a file, or a wildcard type when it is unknown or the item is not a file. */
	private static final String getMimeType(FsItem file) {
		String ext = ((file == null) || !file.isFile()) ? null : file.getFileName().getExtension(true);
		if (ext != null) {
			ext = ext.toLowerCase();
		}
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mime == null) {
			mime = "*/*";
		}
		return mime;
	}

	//=================================================================================================================================
	// Page updates

	/** Notifies both page adapters of data changes. */
	private final void refreshPages() {
		try {
			localPage.adapter.notifyDataSetChanged();
			remotePage.adapter.notifyDataSetChanged();
		} catch (Throwable ex) {
		}
	}

	/** Sets home and bookmark buttons visibility. */
	private final void setHomeButtonsVisible(int code) {
		// INVISIBLE rather than GONE, so the hidden buttons keep their space in the tab layout.
		if (localHomeButton != null) {
			localHomeButton.setVisibility((code == PAGE_LOCAL) ? View.VISIBLE : View.INVISIBLE);
		}
		if (localBookButton != null) {
			localBookButton.setVisibility((code == PAGE_LOCAL) ? View.VISIBLE : View.INVISIBLE);
		}
		if (remoteHomeButton != null) {
			remoteHomeButton.setVisibility((code == PAGE_REMOTE) ? View.VISIBLE : View.INVISIBLE);
		}
		if (remoteBookButton != null) {
			remoteBookButton.setVisibility((code == PAGE_REMOTE) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	//=================================================================================================================================
	// Task/page finders

	/** Returns the active page identifier or -1 on unrecognized page views. */
	final int getActivePage() {
		int p;
		// Any tab other than the two pages gives -1.
		switch (getTabHost().getCurrentTab()) {
			case TAB_LOCAL: { p = PAGE_LOCAL; break; }
			case TAB_REMOTE: { p = PAGE_REMOTE; break; }
			default: { p = -1; }
		}
		return p;
	}

	/** Returns the page identifier for all allowed tabs, -1 otherwise. */
	private static int tabToPage(int index) {
		switch (index) {
			case TAB_LOCAL: return PAGE_LOCAL;
			case TAB_REMOTE: return PAGE_REMOTE;
		}
		return -1;
	}

	/** Returns the archive type of a file from its extension, or null. */
	static ArchiveType getArchiveType(FsItem file) {
		return ArchiveReader.typeForExtension(file.getFileName().getExtension(true).toLowerCase());
	}

	/** Launches the pending Intent, if any. */
	private final void launchPendingIntent() {
		if (pendingIntent != null) {
			try {
				startActivity(pendingIntent);
			} catch (Throwable ex) {
				MessageBox.showToast(this, R.string.open_app_title, R.string.open_app_message, R.drawable.mbox_warn);
			} finally {
				// Cleared whether or not the launch worked. Each intent is launched at most once,
				// and onResume may then delete the temporary copy.
				pendingIntent = null;
			}
		}
	}

	/** Returns if the supplied page is the active one. */
	private final boolean isPageActive(int code) {
		return getActivePage() == code;
	}

	/** Returns the associated page if one of the allowed values was supplied, null otherwise. */
	private final FileBrowser getPage(int code) {
		return (code == PAGE_LOCAL) ? localPage : ((code == PAGE_REMOTE) ? remotePage : null);
	}

	/** Builds and shows a confirm dialog for application exit. */
	private final void confirmExit() {
		DialogInterface.OnClickListener listener = new ExitConfirmListener(this);
		// With confirmations off, a positive click is simulated with a null dialog, so the
		// listener must accept null.
		if (Prefs.isConfirmDisabled()) {
			listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		} else {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.program_close_message);
				builder.setTitle(R.string.dialog_confirm_title);
				builder.setIcon(R.drawable.mbox_warn);
				builder.setPositiveButton(R.string.common_ok, listener);
				builder.setNegativeButton(R.string.common_cancel, listener);
				builder.show();
			} catch (Throwable ex) {
			}
		}
	}

	/** Formats a number of items. */
	@SuppressWarnings("boxing")
	private static final String formatItemCount(int count) {
		// Only a count of 1 uses the singular: 1 gives "1 " plus common_item, while 0 and 3 use
		// common_items.
		return Integer.toString(count) + " " + AppResources.getString((count == 1) ? R.string.common_item : R.string.common_items);
	}

	/** Saves settings and releases the resources of both pages. */
	final void saveState() {
		// Last paths are stored only when remembering is on for that side; otherwise null is
		// stored.
		Prefs.putString("last_local", Prefs.isLastFsys(true) ? localPage.location.getRootPath().toString() : null);
		Prefs.putString("last_remote", Prefs.isLastFsys(false) ? remotePage.location.getRootPath().toString() : null);
		Prefs.storeString("omenu_main", mainMenuOrder.toString());
		Prefs.storeString("omenu_both", contextMenuOrder.toString());
		savePreferences();
		ThumbnailManager.remove(localPage.adapter);
		ThumbnailManager.remove(remotePage.adapter);
		remotePage.thumbnails.stop();
		localPage.thumbnails.stop();
		try {
			localView.recycleAllViews();
			remoteView.recycleAllViews();
		} catch (Throwable ex) {
		}
		// Nulled so a second call, such as onDestroy after the GET_CONTENT finish, does not stop
		// the server again.
		if (streamServer != null) {
			streamServer.stop();
			streamServer = null;
		}
		try {
			BackgroundRunner.startOnceWithLimit(ThumbnailManager.getThumbnailPath(), Prefs.getCacheSize());
		} catch (Throwable ex) {
		}
	}

	/** Saves the view preferences of both file views. */
	private final void savePreferences() {
		localView.savePreferences("pref_local");
		remoteView.savePreferences("pref_remote");
	}

	//=================================================================================================================================
	// Activity subclass methods and other API inheritance

	/** Returns a formatted string telling that the destination is not writable. */
	private static final String getWritableNoString() {
		return AppResources.getString(R.string.file_info_writable) + " " + AppResources.getString(R.string.common_no);
	}

	/** A reference to the "title" text view, if available. */
	private TextView titleView;

	/** Tab specifications of both pages. */
	private TabHost.TabSpec localTab, remoteTab;

	/** Analyzes the incoming intent looking for an archive to open; returns the archive and its type, or null. */
	private final Object[] parseIncomingIntent() {
		Intent intent = getIntent();
		String path = null, mime = null;
		// read the file path and MIME type from a VIEW request
		if ((intent != null) && (intent.getAction() != null) && Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme != null) {
					// "content://" URI requested
					if ("content".equals(scheme)) {
						Cursor cursor = null;
						int column;
						try {
							// The provider is asked for the _data column holding the file path
							// behind the URI. A failing query leaves column at -1.
							cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
							column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						} catch (Throwable ex) {
							column = -1;
						}
						if ((cursor != null) && (column != -1)) {
							try {
								if (cursor.moveToFirst()) {
									// If several rows come back, the last non-null path wins.
									do {
										if (!cursor.isNull(column)) {
											path = cursor.getString(column);
										}
									} while (cursor.moveToNext());
								}
							} catch (Throwable ex) {
							}
						}
						if (cursor != null) {
							cursor.close();
						}
						if (path == null) {
							MessageBox.showMessage(this, AppResources.getString(R.string.worker_archive_status),
													"No file reference on _data column.", R.drawable.mbox_error);
							return null;
						}
					} else if ("file".equals(scheme)) {	// file URI
						// Only file URIs supply a MIME type; content URIs fall back to the
						// extension below.
						mime = intent.getType();
						path = uri.getPath();
					} else {	// some unsupported scheme
						MessageBox.showMessage(this, AppResources.getString(R.string.worker_archive_status),
												"Unsupported scheme \"" + scheme + "\".", R.drawable.mbox_error);
						return null;
					}
				}
			}
		}
		if (path != null) {
			File f = new File(path);
			if (!f.exists()) {
				MessageBox.showMessage(this, AppResources.getString(R.string.worker_archive_status), "File \"" + path + "\" does not exists.",
										R.drawable.mbox_error);
				return null;
			}
			LocalItem archive = new LocalItem(LocalFileSystem.getInstance(), null, new VfsPath(f.getParent()), f.getName(), f);
			ArchiveType type = ArchiveReader.typeForMimeType(mime);
			if (type == null) {
				type = ArchiveReader.typeForExtension(archive.getFileName().getExtension(true).toLowerCase());
			}
			if (type == null) {
				MessageBox.showMessage(this, AppResources.getString(R.string.worker_archive_status), "Can't find archive file type.",
										R.drawable.mbox_error);
				return null;
			}
			// This is the same [item, type] shape that O_ARCHIVE tasks take from openFile.
			return new Object[] { archive, type };
		} else {
			return null;
		}
	}

	/** Called when the activity is started. */
	@Override
	@SuppressWarnings("boxing")
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bookmarks, strings and preferences are set up first because everything below reads from
		// them.
		Bookmarks.init(this);
		AppResources.init(this);
		Prefs.init(this);
		getTempDir();	// initialize temp dir
		// setup
		localeSettings = new LocaleSettings(this);
		MediaScanner.connect(this);
		mainMenuOrder = EntryList.parseWithBase(Prefs.readString("omenu_main"), 0);
		contextMenuOrder = EntryList.parse(Prefs.readString("omenu_both"));
		// display metrics
		try {
			DisplayScale.setDisplayMetrics(AppResources.getResources().getDisplayMetrics());
		} catch (Throwable ex) {
		}
		// instantiate the embedded server, if available
		try {
			streamServer = new StreamServer(this);
		} catch (Throwable ex) {
			streamServer = null;
		}
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		// ad view; the rest of the setup runs only when the ad check passes
		adView = (AdView) findViewById(R.main_id.ad);
		// A true result ends setup here, leaving views, pages, tabs and menus unset. onStart,
		// onRestart and onResume repeat the check and finish the activity on true.
		if (checkLicense(this, adView)) {
			return;
		}
		// load UI
		zoomControls = (BlendZoomControls) findViewById(R.main_id.zoom);
		zoomControls.setOnZoomInClickListener(new PageZoomListener(this, -1));
		zoomControls.setOnZoomOutClickListener(new PageZoomListener(this, +1));
		titleView = (TextView) findViewById(android.R.id.title);
		if (titleView != null) {
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleView.setMarqueeRepeatLimit(-1);
		}
		// Handlers/callbacks
		streamHandler = new StreamHandler(this);
		conflictHandler = new MainHandler(this);
		// file views
		localView = (ViewFile) findViewById(R.main_id.page_local);
		localView.loadPreferences("pref_local");
		localView.setOnItemClickListener(this);
		localPage = PaneFactory.createPane(this, localView, "sort_local",
											resolveStartPath(true, "home_local", "last_local"), "fsys_lhidden");
		remoteView = (ViewFile) findViewById(R.main_id.page_remote);
		remoteView.loadPreferences("pref_remote");
		remoteView.setOnItemClickListener(this);
		remotePage = PaneFactory.createPane(this, remoteView, "sort_remote",
											resolveStartPath(false, "home_remote", "last_remote"), "fsys_rhidden");
		// tab host pages
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		localTab = tabHost.newTabSpec("page_local");
		localTab.setIndicator(AppResources.getString(R.string.page_local), AppResources.getDrawable(R.drawable.page_1));
		localTab.setContent(R.main_id.page_local);
		remoteTab = tabHost.newTabSpec("page_remote");
		remoteTab.setIndicator(AppResources.getString(R.string.page_remote), AppResources.getDrawable(R.drawable.page_2));
		remoteTab.setContent(R.main_id.page_remote);
		tabHost.addTab(localTab);
		tabHost.addTab(remoteTab);
		// both file views are available for context menus
		for (View view : localView.getViews()) {
			registerForContextMenu(view);
		}
		for (View view : remoteView.getViews()) {
			registerForContextMenu(view);
		}
		// edit menu views
		localContextView = findViewById(R.main_id.context_file_local);
		remoteContextView = findViewById(R.main_id.context_file_remote);
		// OS-independent long presser implementation
		new LongPressHandler(this, this, localView, localContextView);
		new LongPressHandler(this, this, remoteView, remoteContextView);
		// remember the original tab heights
		try {
			// Heights are captured before any compact resize, so applyTabHeights can scale from
			// and restore the originals.
			int i = 0;
			tabLayouts = new RelativeLayout[] { (RelativeLayout) getTabWidget().getChildAt(TAB_LOCAL), (RelativeLayout) getTabWidget().getChildAt(TAB_REMOTE) };
			tabHeights = new int[tabLayouts.length];
			for (RelativeLayout tab : tabLayouts) {
				ViewGroup.LayoutParams params = tab.getLayoutParams();
				if (params != null) {
					tabHeights[i] = params.height;
				}
				++i;
			}
		} catch (Throwable ex) {
		}
		// add bookmark buttons and implement callbacks
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The home and bookmark layout is inflated into each tab indicator. If this fails the
			// buttons stay null, and the handlers compare against them.
			View view = inflater.inflate(R.layout.tab_page, (RelativeLayout) getTabWidget().getChildAt(TAB_LOCAL), true);
			localHomeButton = (ImageButton) view.findViewById(R.main_id.home);
			localBookButton = (ImageButton) view.findViewById(R.main_id.book);
			localHomeButton.setOnLongClickListener(this);
			localBookButton.setOnLongClickListener(this);
			localHomeButton.setOnClickListener(this);
			localBookButton.setOnClickListener(this);
			view = inflater.inflate(R.layout.tab_page, (RelativeLayout) getTabWidget().getChildAt(TAB_REMOTE), true);
			remoteHomeButton = (ImageButton) view.findViewById(R.main_id.home);
			remoteBookButton = (ImageButton) view.findViewById(R.main_id.book);
			remoteHomeButton.setOnLongClickListener(this);
			remoteBookButton.setOnLongClickListener(this);
			remoteHomeButton.setOnClickListener(this);
			remoteBookButton.setOnClickListener(this);
		} catch (Throwable ex) {
		}
		// update current ui parameters
		if (Prefs.isCompactTabs()) {
			applyTabHeights(true, Prefs.getTextScale());
		}
		updateZoomControls(getActivePage());
		setHomeButtonsVisible(getActivePage());
		// acquire current fsys visibility and menu configuration
		remoteHidden = Prefs.getBoolean("fsys_rhidden");
		localHidden = Prefs.getBoolean("fsys_lhidden");
		mainMenuOrdering = Prefs.isMainMenu();
		// compact tab configuration
		compactTabs = Prefs.isCompactTabs();
		textScale = Prefs.getTextScale();
		// load both pages, opening an archive passed by intent
		startTask(PAGE_REMOTE, FileAction.REFRESH, null, null);
		Object[] start = parseIncomingIntent();
		if (start != null) {
			startTask(PAGE_LOCAL, FileAction.O_ARCHIVE, start, null);
		} else {
			startTask(PAGE_LOCAL, FileAction.REFRESH, null, null);
		}
	}

	/** Adds items to the context menu. */
	@Override
	@SuppressWarnings("boxing")
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (openMethodPending && (pendingOpen != null)) {
			menu.setHeaderTitle(R.string.open_method_title);
			menu.setHeaderIcon(R.drawable.icon_open);
			menu.add(GROUPS_OPEN, OPEN_METHOD_LOCAL, 0, R.string.open_method_mode1);
			menu.add(GROUPS_OPEN, OPEN_METHOD_HTTP, 0, R.string.open_method_mode2);
			openMethodPending = false;
			return;
		} else if ((localContextView == view) || (remoteContextView == view)) {	// edit menu
			menu.setHeaderTitle(R.string.menu_both_edit);
			menu.setHeaderIcon(R.drawable.menu_edit);
			int code = getActivePage(), other = (code == PAGE_LOCAL) ? PAGE_REMOTE : PAGE_LOCAL;
			FileBrowser page = getPage(code);
			// check for pending operations
			boolean pageBusy = isPageBusy(code);
			boolean writable = page.location.canWrite();
			boolean otherFree = !isPageBusy(other);
			int count = PendingTransfer.hasPending() ? PendingTransfer.getCurrent().getItems().size() : 0;
			CharSequence text = AppResources.getString(R.string.context_both_paste_here);
			// The paste label shows the item count unless the page is idle, the clipboard holds
			// items and the folder is read-only; then it says "not writable". Enabling also
			// requires the other page to be idle.
			menu.add((code == PAGE_LOCAL) ? GROUPS_LOCAL_PASTE : GROUPS_REMOTE_PASTE, CTXMENU_PASTE_CWD, 0,
					pageBusy || (count <= 0) || writable
						? text.toString().replace("%1", formatItemCount(count))
						: text.toString().replace("%1", getWritableNoString()))
					.setEnabled(!pageBusy && (count > 0) && writable && otherFree);
			text = AppResources.getString(R.string.dialog_createf_title);
			menu.add(GROUPS_ALL, CTXMENU_CREATE_FOLDER, 0, pageBusy || writable
					? text
					: text + " (" + getWritableNoString() + ")").setEnabled(!pageBusy && writable);
		} else {
			// A long press outside both file views builds no menu.
			int code = localView.containsView(view) ? PAGE_LOCAL : (remoteView.containsView(view) ? PAGE_REMOTE : -1);
			if (code == -1) {
				return;
			}
			FsItem current = getSelectedFile(menuInfo);
			if (current != null) {
				EntryList order = contextMenuOrder;
				order.setEnabled(Prefs.isOptionsMenu());
				boolean pageBusy = isPageBusy(code);
				boolean isArchive = current.asItem().getFileSystem() instanceof ArchiveReader;
				boolean otherBusy = isPageBusy((code == PAGE_LOCAL) ? PAGE_REMOTE : PAGE_LOCAL);
				// "create" label without its last three characters
				String create = AppResources.getString(R.string.menu_both_create);
				// The label must be at least three characters long; "Create..." would give "Create
				// ".
				String createPrefix = create.substring(0, create.length() - 3) + " ";
				FileBrowser page = getPage(code);
				// items depend on dynamic clipboard status
				if (PendingTransfer.hasPending()) {
					int count = PendingTransfer.getCurrent().getItems().size();
					String text = formatItemCount(count);
					CharSequence st;
					if (current.isFolder()) {
						// Paste-into checks the pressed folder's own writability, not that of the
						// current folder.
						boolean writable = current.getFileSystem().canWrite(current.getPathNamed());
						st = AppResources.getString(R.string.context_both_paste_into);
						if (!writable) {
							st = st.toString().replace("%1", getWritableNoString());
						} else {
							st = st.toString().replace("%1", text);
						}
						menu.add(code, CTXMENU_PASTE_TARGET, order.computeValue(CTXMENU_PASTE_TARGET), st)
						.setEnabled(!pageBusy && writable);
					}
					if (count > 0) {
						boolean cwd = page.location.canWrite();
						st = AppResources.getString(R.string.context_both_paste_here);
						if (!cwd) {
							st = st.toString().replace("%1", getWritableNoString());
						} else {
							st = st.toString().replace("%1", text);
						}
						menu.add((code == PAGE_LOCAL) ? GROUPS_LOCAL_PASTE : GROUPS_REMOTE_PASTE, CTXMENU_PASTE_CWD,
								order.computeValue(CTXMENU_PASTE_CWD), st).setEnabled(!pageBusy && cwd);
					}
				}
				// a selected item within a multiple selection acts on the whole selection
				int selected = -1;
				// copyID names the other page: "#2" from the local page, "#1" from the remote one.
				String copyID = (code == PAGE_LOCAL) ? "#2" : "#1";
				boolean isSelected = page.adapter.isItemChecked(current);
				// An item pressed inside a selection of two or more acts on the whole selection
				// through GROUPS_ALL entries, which reuse the options menu handlers.
				if (isSelected && ((selected = page.adapter.countChecked()) > 1)) {
					menu.setHeaderTitle(AppResources.getString(R.string.context_header_selected) + " (" + Integer.toString(selected) + ")");
					menu.setHeaderIcon(R.drawable.icon_selected);
					String text = formatItemCount(selected);
					menu.add(GROUPS_ALL, CTXMENU_DELETE, order.computeValue(CTXMENU_DELETE),
							AppResources.getString(R.string.menu_both_edit_delete).replace("%1", text)).setEnabled(!pageBusy && !isArchive);
					menu.add(GROUPS_ALL, CTXMENU_CUT, order.computeValue(CTXMENU_CUT),
							AppResources.getString(R.string.menu_both_edit_move).replace("%1", text)).setEnabled(!pageBusy && !isArchive);
					menu.add(GROUPS_ALL, CTXMENU_COPY, order.computeValue(CTXMENU_COPY),
							AppResources.getString(R.string.menu_both_edit_copy).replace("%1", text)).setEnabled(!pageBusy);
					menu.add(GROUPS_ALL, CTXMENU_MOVETO, order.computeValue(CTXMENU_MOVETO),
							String.format(AppResources.getString(R.string.menu_both_edit_moveto), copyID, text))
							.setEnabled(!pageBusy && !otherBusy && !isArchive);
					menu.add(GROUPS_ALL, CTXMENU_COPYTO, order.computeValue(CTXMENU_COPYTO),
							String.format(AppResources.getString(R.string.menu_both_edit_copyto), copyID, text))
							.setEnabled(!pageBusy && !otherBusy);
					menu.add(GROUPS_ALL, CTXMENU_ZIP, order.computeValue(CTXMENU_ZIP),
							createPrefix + ArchiveType.Zip.toString() + " (" + text + ")").setEnabled(!pageBusy);
					menu.add(GROUPS_ALL, CTXMENU_GZIP, order.computeValue(CTXMENU_GZIP),
							createPrefix + ArchiveType.GZip.toString() + " (" + text + ")")
							.setEnabled(!pageBusy && (selected == 1) && current.isFile());
					menu.add(GROUPS_ALL, CTXMENU_TAR, order.computeValue(CTXMENU_TAR),
							createPrefix + ArchiveType.Tar.toString() + " (" + text + ")").setEnabled(!pageBusy);
					menu.add(GROUPS_ALL, CTXMENU_SHARE, order.computeValue(CTXMENU_SHARE),
							AppResources.getString(R.string.menu_local_share).replace("%1", text)).setEnabled(!pageBusy && !isArchive);
					// A multiple selection gets no "open as" submenu.
					return;
				} else {	// single item
					if (current != null) {
						menu.setHeaderTitle(current.getName());
						menu.setHeaderIcon(FileIcons.iconFor(current.asItem()));
					}
					// Extract and browse are offered only for files outside archives whose
					// extension maps to an archive type.
					if (!isArchive && current.isFile() && (getArchiveType(current) != null)) {
						menu.add(code, CTXMENU_ARCHIVE_EXTRACT, order.computeValue(CTXMENU_ARCHIVE_EXTRACT),
								R.string.context_both_aextract).setEnabled(!pageBusy);
						menu.add(code, CTXMENU_ARCHIVE_BROWSE, order.computeValue(CTXMENU_ARCHIVE_BROWSE),
								R.string.context_both_abrowse).setEnabled(!pageBusy);
					}
					menu.add(code, CTXMENU_RENAME, order.computeValue(CTXMENU_RENAME), R.string.context_local_rename)
							.setEnabled(!pageBusy && !isArchive);
					menu.add(code, CTXMENU_DELETE, order.computeValue(CTXMENU_DELETE), R.string.context_both_delete)
							.setEnabled(!pageBusy && !isArchive);
					menu.add(code, CTXMENU_CUT, order.computeValue(CTXMENU_CUT), R.string.context_both_move)
							.setEnabled(!pageBusy && !isArchive);
					menu.add(code, CTXMENU_COPY, order.computeValue(CTXMENU_COPY), R.string.context_both_copy).setEnabled(!pageBusy);
					menu.add(code, CTXMENU_MOVETO, order.computeValue(CTXMENU_MOVETO),
							String.format(AppResources.getString(R.string.context_both_moveto), copyID))
							.setEnabled(!pageBusy && !otherBusy && !isArchive);
					menu.add(code, CTXMENU_COPYTO, order.computeValue(CTXMENU_COPYTO),
							String.format(AppResources.getString(R.string.context_both_copyto), copyID)).setEnabled(!pageBusy && !otherBusy);
					// "Go to" applies only to search results.
					if (current instanceof SearchItem) {
						menu.add(code, CTXMENU_GOTO, order.computeValue(CTXMENU_GOTO), R.string.context_both_goto).setEnabled(!pageBusy);
					}
					menu.add(code, CTXMENU_INFO, order.computeValue(CTXMENU_INFO), R.string.context_both_info);
					menu.add(code, CTXMENU_ZIP, order.computeValue(CTXMENU_ZIP), createPrefix +
							ArchiveType.Zip.toString()).setEnabled(!pageBusy);
					menu.add(code, CTXMENU_GZIP, order.computeValue(CTXMENU_GZIP), createPrefix +
							ArchiveType.GZip.toString()).setEnabled(!pageBusy && current.isFile());
					menu.add(code, CTXMENU_TAR, order.computeValue(CTXMENU_TAR), createPrefix +
							ArchiveType.Tar.toString()).setEnabled(!pageBusy);
					menu.add(code, CTXMENU_SHARE, order.computeValue(CTXMENU_SHARE), R.string.context_local_share)
							.setEnabled(!pageBusy && !isArchive);
					// Bookmark and home entries apply only to folders outside archives.
					if (!isArchive && current.isFolder()) {
						menu.add(code, CTXMENU_BOOKMARK, order.computeValue(CTXMENU_BOOKMARK), R.string.context_both_abook).setEnabled(!pageBusy);
						menu.add(code, CTXMENU_HOME, order.computeValue(CTXMENU_HOME), R.string.context_both_home).setEnabled(!pageBusy);
					}
				}
				if (current.isFile()) {
					int group = ((code == PAGE_LOCAL) ? GROUPS_OPENAS_LOCAL : GROUPS_OPENAS_REMOTE);
					// The submenu entry carries the page code as its group, so picking it fills
					// contextSelection; its items use the open-as groups.
					SubMenu openMenu = menu.addSubMenu(code, CTXMENU_OPEN_AS, order.computeValue(CTXMENU_OPEN_AS), R.string.context_both_openas);
					openMenu.add(group, MENU_OPEN_ASAUTO, 0, R.string.context_openas_auto);
					openMenu.add(group, MENU_OPEN_ASIMAGE, 0, R.string.type_full_image);
					openMenu.add(group, MENU_OPEN_ASAUDIO, 0, R.string.type_full_audio);
					openMenu.add(group, MENU_OPEN_ASVIDEO, 0, R.string.type_full_video);
					openMenu.add(group, MENU_OPEN_ASTEXT, 0, R.string.type_full_document);
					openMenu.add(group, MENU_OPEN_ASUSER, 0, R.string.context_openas_user);
				}
			}
		}
	}

	/** Builds the options menu. */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		if (!super.onCreateOptionsMenu(menu)) return false;
		buildMenu(menu);
		return true;
	}

	/** Saves state and disconnects the media scanner. */
	@Override
	protected final void onDestroy() {
		saveState();
		MediaScanner.disconnect();
		super.onDestroy();
	}

	/** Handles click events for files. */
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		if ((parent == null) || (view == null)) {
			return;
		}
		// Clicks from views outside both file views are ignored, as are clicks on a busy page.
		int code = localView.containsView(parent) ? PAGE_LOCAL : (remoteView.containsView(parent) ? PAGE_REMOTE : -1);
		if (code == -1) {
			return;
		}
		// enter requests
		if (!isPageBusy(code)) {
			FileBrowser page = getPage(code);
			if (page != null) {
				FsItem current = (FsItem) view.getTag();
				if (current != null) {
					// GET_CONTENT request: return a local file to the caller
					Intent i = getIntent();
					// When started for GET_CONTENT, a local file is returned to the caller instead
					// of opened. State is saved before finishing.
					boolean getContent = (i == null) ? false : Intent.ACTION_GET_CONTENT.equals(i.getAction());
					if (getContent && current.isFile() && (current.asItem() instanceof LocalItem)) {
						Intent data = new Intent();
						data.setData(toUri(current));
						setResult(Activity.RESULT_OK, data);
						saveState();
						finish();	// exit
					} else {
						// enter folders, open files
						if (current.isFolder()) {
							startTask(code, FileAction.ENTER, current, null);
						} else if (current.isFile()) {
							openFile(true, code, current, page, null);
						}
					}
				}
			}
		}
	}

	/** Back button detection for pages 1 and 2. */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		lastKeyCode = keyCode;
		// A copy of the down event is kept so onKeyUp can tell a single press from a repeat.
		lastKeyEvent = new KeyEvent(event);
		// Back goes to the parent folder until the page is at its root; at the root it asks to
		// exit.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && isPageActive(PAGE_LOCAL) && (localPage != null) && !localPage.location.isAtRoot()) {
			// goto parent
			startTask(PAGE_LOCAL, FileAction.BACK, null, null);
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && isPageActive(PAGE_REMOTE) && (remotePage != null) && !remotePage.location.isAtRoot()) {
			// goto parent
			startTask(PAGE_REMOTE, FileAction.BACK, null, null);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private int lastKeyCode;
	private KeyEvent lastKeyEvent;

	/** Search button detection for pages 1 and 2. */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// the search dialog opens on the key up of a single, unrepeated press
		if ((lastKeyEvent != null) && (lastKeyCode == keyCode) && (lastKeyEvent.getRepeatCount() == 0) && (event.getRepeatCount() == 0)) {
			// Search opens only on the active page when it is idle and has entries.
			if (isPageActive(PAGE_LOCAL) && (keyCode == KeyEvent.KEYCODE_SEARCH) && !isPageBusy(PAGE_LOCAL) &&
				(localPage != null) && !localPage.adapter.isEmpty()) {
				// locate file
				showSearchDialog(PAGE_LOCAL, localPage);
				return true;
			} else if (isPageActive(PAGE_REMOTE) && (keyCode == KeyEvent.KEYCODE_SEARCH) && !isPageBusy(PAGE_REMOTE) &&
						(remotePage != null) && !remotePage.adapter.isEmpty()) {
				// locate file
				showSearchDialog(PAGE_REMOTE, remotePage);
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/** Long click on home and bookmark buttons: sets the current folder as home or adds it to bookmarks. */
	@Override
	@SuppressWarnings("boxing")
	public final boolean onLongClick(View view) {
		// home button
		if ((view == localHomeButton) || (view == remoteHomeButton)) {
			String key = (view == localHomeButton) ? "home_local" : "home_remote";
			int code = (view == localHomeButton) ? PAGE_LOCAL : PAGE_REMOTE;
			FileBrowser page = getPage(code);
			// A busy page consumes the long click without acting.
			if (isPageBusy(code)) {
				return true;
			}
			// set current directory as home
			if (page.location.getFileSystem().getFileSystem() instanceof LocalFileSystem) {
				VfsPath realPath = page.location.getFileSystem().getRealPath(page.location.getPath());
				// Within a search file system, a missing or root real path is ignored.
				if ((page.location.getFileSystem() instanceof SearchFileSystem) && ((realPath == null) || realPath.isRoot())) {
					return true;
				}
				showConfirmDialog(R.string.confirm_set_home, new SetHomeListener(key, realPath));
			}
			return true;
		}
		// book button
		if ((view == localBookButton) || (view == remoteBookButton)) {
			int code = (view == localBookButton) ? PAGE_LOCAL : PAGE_REMOTE;
			FileBrowser page = getPage(code);
			if (isPageBusy(code)) {
				return true;
			}
			// add current directory to bookmarks
			if (page.location.getFileSystem().getFileSystem() instanceof LocalFileSystem) {
				VfsPath realPath = page.location.getFileSystem().getRealPath(page.location.getPath());
				if ((page.location.getFileSystem() instanceof SearchFileSystem) && ((realPath == null) || realPath.isRoot())) {
					return true;
				}
				showConfirmDialog(R.string.confirm_add_book, new AddBookmarkListener(realPath));
			}
			return true;
		}
		return false;
	}

	/** Updates the main menu order and executes the selected item. */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// only top-level entries are reordered
		if ((item.getItemId() > 153) && (mainMenuOrder.bump(item.getItemId())) && Prefs.isMainMenu()) {
			menuStale = true;
		}
		return handleMenuItem(item);
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	/** Controls if menu actions are available depending on the page status and clipboard contents. */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		if (!super.onPrepareOptionsMenu(menu)) return false;
		// if the menu ordering or shown items have changed, the menu should be destroyed and recreated
		if (menuStale) {
			// Clearing and rebuilding reassigns every menu field.
			menu.clear();
			buildMenu(menu);
		}
		int code = getActivePage(), other = (code == PAGE_LOCAL) ? PAGE_REMOTE : PAGE_LOCAL;
		if ((code == PAGE_LOCAL) || (code == PAGE_REMOTE)) {
			FileBrowser page = getPage(code);
			if (page == null) {
				return false;
			}
			// compute data
			boolean pageBusy = isPageBusy(code);
			boolean writable = page.location.canWrite();
			boolean vfs = page.location.isInArchive();
			int visibles = page.adapter.getCount(), selected = page.adapter.countChecked(),
					count = PendingTransfer.hasPending() ? PendingTransfer.getCurrent().getItems().size() : 0;
			String sCount = formatItemCount(selected), tCount = formatItemCount(count);
			// singleFile is true only for exactly one selected file, the only case GZip accepts.
			boolean singleFile = (selected == 1) && page.adapter.buildSelection(null, null).getItems().firstElement().isFile();
			boolean otherFree = !isPageBusy(other);
			// copyID names the other page, as in the context menu.
			String copyID = (other == PAGE_LOCAL) ? "#1" : "#2";
			// enable items by page state
			findItem.setEnabled(!pageBusy && (visibles > 0));
			shareItem.setEnabled(!pageBusy && (selected > 0) && !vfs);
			refreshItem.setEnabled(!pageBusy);
			testItem.setEnabled(!pageBusy && vfs);
			testItem.setVisible(vfs);	// only on archive pages
			selectAllItem.setEnabled(!pageBusy && (visibles > 0));
			selectNoneItem.setEnabled(!pageBusy && (visibles > 0));
			selectInvertItem.setEnabled(!pageBusy && (visibles > 0));
			deleteItem.setEnabled(!pageBusy && (selected > 0) && !vfs);
			moveItem.setEnabled(!pageBusy && (selected > 0) && !vfs);
			copyItem.setEnabled(!pageBusy && (selected > 0));
			moveToItem.setEnabled(otherFree && !pageBusy && (selected > 0) && !vfs);
			copyToItem.setEnabled(otherFree && !pageBusy && (selected > 0));
			pasteItem.setEnabled(!pageBusy && (count > 0) && writable && otherFree);
			createFolderItem.setEnabled(!pageBusy && writable);
			zipItem.setEnabled(!pageBusy && (selected > 0));
			gzipItem.setEnabled(!pageBusy && singleFile);
			tarItem.setEnabled(!pageBusy && (selected > 0));
			switchViewItem.setEnabled(!pageBusy);
			sortItem.setEnabled(!pageBusy);
			// menu with selected items update
			shareItem.setTitle(AppResources.getString(R.string.menu_local_share).replace("%1", sCount));
			deleteItem.setTitle(AppResources.getString(R.string.menu_both_edit_delete).replace("%1", sCount));
			moveItem.setTitle(AppResources.getString(R.string.menu_both_edit_move).replace("%1", sCount));
			copyItem.setTitle(AppResources.getString(R.string.menu_both_edit_copy).replace("%1", sCount));
			moveToItem.setTitle(String.format(AppResources.getString(R.string.menu_both_edit_moveto), copyID, sCount));
			copyToItem.setTitle(String.format(AppResources.getString(R.string.menu_both_edit_copyto), copyID, sCount));
			// The paste title says "not writable" only when the page is idle, the clipboard holds
			// items and the folder is read-only; otherwise it shows the clipboard count.
			if (!pageBusy && (count > 0) && !writable) {
				pasteItem.setTitle(AppResources.getString(R.string.menu_both_edit_paste).replace("%1", getWritableNoString()));
			} else {
				pasteItem.setTitle(AppResources.getString(R.string.menu_both_edit_paste).replace("%1", tCount));
			}
			if (!pageBusy && !writable) {
				createFolderItem.setTitle(AppResources.getString(R.string.menu_both_create_folder) + " (" + getWritableNoString() + ")");
			} else {
				createFolderItem.setTitle(R.string.menu_both_create_folder);
			}
			zipItem.setTitle(ArchiveType.Zip.toString() + " (" + sCount + ")");
			gzipItem.setTitle(ArchiveType.GZip.toString() + " (" + sCount + ")");
			tarItem.setTitle(ArchiveType.Tar.toString() + " (" + sCount + ")");
			switchViewItem.setTitle((page.fileView.getViewMode() == ViewMode.List) ? R.string.menu_both_view_switch_grid : R.string.menu_both_view_switch_list);
		}
		// compatibility menu details
		updateMoreLabel(menu);
		return true;
	}

	@Override
	protected final void onRestart() {
		super.onRestart();
		// finish when the ad check fails
		if (checkLicense(this, adView)) {
			finish();
		}
	}

	/** Restores persistent data. */
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Deletes a viewed temporary copy and applies settings changed while the activity was paused. */
	@Override
	protected final void onResume() {
		super.onResume();
		if (checkLicense(this, adView)) {
			finish();
		}
		// clean-up temporary files
		if ((pendingIntent == null) && (tempCopy != null)) {
			try {
				tempCopy.getFileSystem().delete(tempCopy.getPath(), tempCopy.getName());
			} catch (Throwable ex) {
			} finally {
				tempCopy = null;
			}
		}
		// update file views
		try {
			localView.reloadChildren();
			remoteView.reloadChildren();
		} catch (Throwable ex) {
		}
		// recompute any localized string
		if (!localeSettings.applyLocale(this, this)) {
			refreshPages();
		}
		// dynamically update fsys visibility if the configuration was changed while this activity was paused
		boolean change = Prefs.getBoolean("fsys_lhidden");
		if (localHidden != change) {
			localHidden = change;
			if (!isPageBusy(PAGE_LOCAL)) {
				startTask(PAGE_LOCAL, FileAction.REFRESH, null, null);
			}
		}
		change = Prefs.getBoolean("fsys_rhidden");
		if (remoteHidden != change) {
			remoteHidden = change;
			if (!isPageBusy(PAGE_REMOTE)) {
				startTask(PAGE_REMOTE, FileAction.REFRESH, null, null);
			}
		}
		// check modified menu configuration
		change = Prefs.isMainMenu();
		if (mainMenuOrdering != change) {
			mainMenuOrdering = change;
			// The menu is rebuilt at the next prepare.
			menuStale = true;
		}
		// compact tab state
		change = Prefs.isCompactTabs();
		if (compactTabs != change) {
			compactTabs = change;
			applyTabHeights(compactTabs, Prefs.getTextScale());
		}
		float level = Prefs.getTextScale();
		if (textScale != level) {
			textScale = level;
			applyTabHeights(Prefs.isCompactTabs(), textScale);
		}
		// acquire current lock/wake configurations
		WakeLocks.setLockEnabled(Prefs.isPowerLock());
		WakeLocks.setWakeEnabled(Prefs.isPowerWake());
	}

	/** Saves persistent information on the activity state. */
	@Override
	protected final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/** Finishes the activity when the ad check fails. */
	@Override
	protected final void onStart() {
		super.onStart();
		if (checkLicense(this, adView)) {
			finish();
		}
	}

	/** Saves last paths, menu orderings and view preferences. */
	@Override
	protected final void onStop() {
		// This is the same saving as the start of saveState, without releasing views or the
		// server, since the activity may come back.
		Prefs.putString("last_local", Prefs.isLastFsys(true) ? localPage.location.getRootPath().toString() : null);
		Prefs.putString("last_remote", Prefs.isLastFsys(false) ? remotePage.location.getRootPath().toString() : null);
		// save current menu ordering
		Prefs.storeString("omenu_main", mainMenuOrder.toString());
		Prefs.storeString("omenu_both", contextMenuOrder.toString());
		savePreferences();
		super.onStop();
	}

	/** Invoked every time the active tab has changed. */
	@Override
	public final void onTabChanged(String tabID) {
		// The tag maps to a tab index, then to a page code; an unknown tag gives -1 and the
		// default branch.
		final int code = tabToPage("page_remote".equals(tabID) ? TAB_REMOTE : ("page_local".equals(tabID) ? TAB_LOCAL : -1));
		// show home button on the selected pane
		updateZoomControls(code);
		setHomeButtonsVisible(code);
		switch (code) {
			case PAGE_LOCAL: {
				String s;
				synchronized (this) {
					// A running task's status text is shown as the title with progress; it is read
					// under the task lock.
					s = (localTask != null) ? localTask.getStatusText() : null;
				}
				if (s == null) {
					setTitleAndProgress(localPage.location.getDescription(), false);
				} else {
					setTitleAndProgress(s, true);
				}
				break;
			}
			case PAGE_REMOTE: {
				if (remotePage != null) {
					String s;
					synchronized (this) {
						s = (remoteTask != null) ? remoteTask.getStatusText() : null;
					}
					if (s == null) {
						setTitleAndProgress(remotePage.location.getDescription(), false);
					} else {
						setTitleAndProgress(s, true);
					}
				}
				break;
			}
			default: {
				setTitle(R.string.device_title_enablebt);
				if (titleView != null) {
					titleView.setSelected(true);
				}
				setProgressBarIndeterminateVisibility(false);
				break;
			}
		}
	}

	//=================================================================================================================================
	// Main class body

	/** File browsers of both pages. */
	FileBrowser localPage, remotePage;

	/** FileView objects for local and remote contents. */
	private ViewFile localView, remoteView;

	// running tasks of both pages
	private FileOperationTask localTask, remoteTask;

	// views that open the edit context menu
	private View localContextView, remoteContextView;

	// user-defined menu orderings
	private EntryList mainMenuOrder, contextMenuOrder;

	// bookmark and home buttons
	private ImageButton localHomeButton, remoteHomeButton, localBookButton, remoteBookButton;

	//=================================================================================================================================
	// Programming interface & task exit handler

	/** Queues an open request for the given page. */
	public final void enqueue(int code, PendingStream fileEntry) {
		streamHandler.enqueue(code, fileEntry);
	}

	/** Updates tab titles and menu labels after a locale change. */
	@Override
	public final void onLocaleChanged() {
		setTabTitle(TAB_LOCAL, R.string.page_local);
		setTabTitle(TAB_REMOTE, R.string.page_remote);
		onTabChanged(getTabHost().getCurrentTabTag());
		refreshPages();
		if (selectMenu != null) {
			selectMenu.getItem().setTitle(R.string.menu_both_select);
		}
		if (selectAllItem != null) {
			selectAllItem.setTitle(R.string.menu_select_all);
		}
		if (selectNoneItem != null) {
			selectNoneItem.setTitle(R.string.menu_select_none);
		}
		if (selectInvertItem != null) {
			selectInvertItem.setTitle(R.string.menu_select_invert);
		}
		if (editMenu != null) {
			editMenu.getItem().setTitle(R.string.menu_both_edit);
		}
		if (createMenu != null) {
			createMenu.getItem().setTitle(R.string.menu_both_create);
		}
		if (createFolderItem != null) {
			createFolderItem.setTitle(R.string.menu_both_create_folder);
		}
		if (viewMenu != null) {
			viewMenu.getItem().setTitle(R.string.menu_both_view);
		}
		if (sortItem != null) {
			sortItem.setTitle(R.string.menu_both_view_sort);
		}
		if (findItem != null) {
			findItem.setTitle(R.string.menu_both_find);
		}
		if (refreshItem != null) {
			refreshItem.setTitle(R.string.menu_both_refresh);
		}
		if (testItem != null) {
			testItem.setTitle(R.string.menu_local_test);
		}
		if (settingsItem != null) {
			settingsItem.setTitle(R.string.menu_common_settings);
		}
		if (aboutItem != null) {
			aboutItem.setTitle(R.string.menu_common_about);
		}
		if (exitItem != null) {
			exitItem.setTitle(R.string.menu_common_exit);
		}
		updateMoreLabel(null);
		String tCount = "";
		try {
			tCount = formatItemCount(PendingTransfer.hasPending() ? PendingTransfer.getCurrent().getItems().size() : 0);
		} catch (Throwable ex) {
		}
		int code = getActivePage();
		FileBrowser page = getPage(code);
		if (page != null) {
			// copyID names the other page.
			String copyID = (code == PAGE_LOCAL) ? "#2" : "#1";
			String sCount = "";
			try {
				sCount = formatItemCount(page.adapter.countChecked());
			} catch (Throwable ex) {
			}
			if (shareItem != null) {
				shareItem.setTitle(AppResources.getString(R.string.menu_local_share).replace("%1", sCount));
			}
			if (deleteItem != null) {
				deleteItem.setTitle(AppResources.getString(R.string.menu_both_edit_delete).replace("%1", sCount));
			}
			if (moveItem != null) {
				moveItem.setTitle(AppResources.getString(R.string.menu_both_edit_move).replace("%1", sCount));
			}
			if (copyItem != null) {
				copyItem.setTitle(AppResources.getString(R.string.menu_both_edit_copy).replace("%1", sCount));
			}
			if (moveToItem != null) {
				moveToItem.setTitle(String.format(AppResources.getString(R.string.menu_both_edit_moveto), copyID, sCount));
			}
			if (copyToItem != null) {
				copyToItem.setTitle(String.format(AppResources.getString(R.string.menu_both_edit_copyto), copyID, sCount));
			}
			if (pasteItem != null) {
				pasteItem.setTitle(AppResources.getString(R.string.menu_both_edit_paste).replace("%1", tCount));
			}
			if (zipItem != null) {
				zipItem.setTitle(ArchiveType.Zip.toString() + " (" + sCount + ")");
			}
			if (gzipItem != null) {
				gzipItem.setTitle(ArchiveType.GZip.toString() + " (" + sCount + ")");
			}
			if (tarItem != null) {
				tarItem.setTitle(ArchiveType.Tar.toString() + " (" + sCount + ")");
			}
			if (switchViewItem != null) {
				switchViewItem.setTitle((page.fileView.getViewMode() == ViewMode.List) ? R.string.menu_both_view_switch_grid
					: R.string.menu_both_view_switch_list);
			}
		}
	}

	/** Processes status messages about active workers. */
	@Override
	public final void onStatus(int code, String status, boolean isActive) {
		if (code == getActivePage()) {
			setTitleAndProgress(status, isActive);
		}
	}

	/** Called when a task ends: launches the pending viewer after a temporary copy, clears the clipboard after a paste. */
	@Override
	public final void onTaskFinished(FileAction action) {
		if (action == FileAction.TEMPORARY) {
			// run the external viewer
			launchPendingIntent();
		} else if (action == FileAction.PASTE) {
			// The clipboard is cleared after any paste task ends, whether copy or move.
			PendingTransfer.clear();
		}
	}

	/** Called with the options chosen in the archive dialog; creates the archive in place or asks for a target folder first. */
	@Override
	public final void onResult(ArchiveRequest request, int code, Object data) {
		if ((request == null) || isPageBusy(code)) {
			return;
		}
		FileBrowser page = getPage(code);
		if (page != null) {
			boolean remote = page.location.getFileSystem().getFileSystem() != LocalFileSystem.getInstance();
			// Archives are written in place only on a writable local page. Otherwise the user
			// picks a target folder, with thumbnails paused as for transfers.
			if (!remote && page.location.canWrite()) {
				// send new task
				CompressTask task = new CompressTask((DirectoryListing) data, request, page.location.getFileSystem(), page.location.getPath());
				// The refresh target is the other page when it may show the same folder.
				startTask(code, FileAction.N_ARCHIVE, task, resolveRefreshPage(page, false));
			} else {
				boolean active = page.thumbnails.isStarted();
				if (active) {
					page.thumbnails.stop();
				}
				ChooserDialog.show(this, R.string.dialog_targetf_title, R.drawable.path_none, page.location.getRootFileSystem(),
					page.location.getRootPath(), page.hiddenKey, true, new ArchiveCallback(this, data, request, code, page, active));
			}
		}
	}

	/** Forwards a pending file conflict request to the conflict handler. */
	@Override
	public final void onConflict(ConflictQuery conflict) {
		conflictHandler.postConflict(conflict);
	}

	/** Returns if a task is currently running on the corresponding page. */
	public final synchronized boolean isPageBusy(int code) {
		// Synchronized with the task assignment in startTask. A finished task that is still stored
		// counts as idle.
		if (code == PAGE_REMOTE) {
			return (remoteTask != null) && remoteTask.isRunning();
		} else if (code == PAGE_LOCAL) {
			return (localTask != null) && localTask.isRunning();
		}
		return false;
	}

	//=================================================================================================================================
	// Programming interface & OS-independent event handlers

	/** Short click on home goes to the home path, on bookmarks shows the bookmark list. */
	@Override
	public final void onClick(View view) {
		if ((view == localHomeButton) || (view == remoteHomeButton)) {
			String key = (view == localHomeButton) ? "home_local" : "home_remote";
			int code = (view == localHomeButton) ? PAGE_LOCAL : PAGE_REMOTE;
			FileBrowser page = getPage(code);
			if (isPageBusy(code)) {
				return;
			}
			String homePath = Prefs.getPathOrDefault(key);
			// Nothing happens when the page is already on the local file system at the home path;
			// otherwise the page switches to it first.
			if ((homePath != null) && ((page.location.getFileSystem() != LocalFileSystem.getInstance()) || !page.location.getPath().equals(homePath))) {
				page.location.switchFileSystem(LocalFileSystem.getInstance());
				startTask(code, FileAction.HOME, homePath, null);
			}
		} else if ((view == localBookButton) || (view == remoteBookButton)) {
			int code = (view == localBookButton) ? PAGE_LOCAL : PAGE_REMOTE;
			FileBrowser page = getPage(code);
			if (!isPageBusy(code)) {
				Bookmarks.showBookmarks(this, new BookmarkCallback(this, code, page));
			}
		}
	}

	/** Implementation; global locale change. */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// reload all localized strings
		if (!localeSettings.applyLocale(this, this)) {
			refreshPages();
		}
	}

	/** Execute a context menu event. */
	@Override
	@SuppressWarnings("boxing")
	public final boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		int groupID = item.getGroupId();
		// Only context groups feed the context ordering; open-method and open-as picks do not.
		if ((groupID == GROUPS_LOCAL) || (groupID == GROUPS_REMOTE) || (groupID == GROUPS_LOCAL_PASTE) || (groupID == GROUPS_REMOTE_PASTE) ||
			(groupID == GROUPS_ALL)) {
			contextMenuOrder.bump(item.getItemId());
		}
		// open method
		if (groupID == GROUPS_OPEN) {
			switch (item.getItemId()) {
				case OPEN_METHOD_LOCAL: { openWithLocalApp(pendingOpen); break; }
				case OPEN_METHOD_HTTP: { openWithEmbeddedApp(pendingOpen); break; }
			}
			// The pending request is dropped whichever method was picked.
			pendingOpen = null;
			return true;
		}
		// pane management
		if ((groupID == GROUPS_LOCAL) || (groupID == GROUPS_REMOTE)) {
			// Group ids double as page codes here. GROUPS_LOCAL is 1 like PAGE_LOCAL and
			// GROUPS_REMOTE is 2 like PAGE_REMOTE. Single-item entries are added with the page
			// code as their group, so getPage maps the group straight to its page; renumbering
			// either set breaks this lookup.
			FileBrowser page = getPage(groupID);
			if (page == null) {
				return true;
			}
			FsItem current = getSelectedFile(item.getMenuInfo());
			if (current != null) {
				// contextSelection holds just the pressed item; the open-as branch reuses it
				// later.
				contextSelection = new DirectoryListing(current.getFileSystem(), current.getPath());
				contextSelection.addItem(current);
			} else {
				contextSelection = null;
			}
			if (contextSelection == null) {
				return true;
			}
			switch (item.getItemId()) {
				case CTXMENU_PASTE_TARGET: {
					FsItem folder = contextSelection.getItems().firstElement();
					if (folder.isFolder()) {
						FileBrowser other = otherPage(page);
						CopyJob job = new CopyJob(this, PendingTransfer.getCurrent(), folder.getFileSystem(), folder.getPathNamed(),
							PendingTransfer.getMode() == TransferMode.MOVE);
						// The other page is refreshed when it shows the target folder.
						startTask(groupID, FileAction.PASTE, job, ((other != null) && (other.location.getFileSystem() == folder.getFileSystem()) &&
							other.location.getPath().equals(folder.getPathNamed())) ? other : null);
					}
					break;
				}
				case CTXMENU_ARCHIVE_EXTRACT: {
					boolean active = page.thumbnails.isStarted();
					if (active) {
						page.thumbnails.stop();
					}
					ChooserDialog.show(this, R.string.dialog_targetf_title, R.drawable.path_none, page.location.getRootFileSystem(),
						page.location.getRootPath(), page.hiddenKey, true, new ArchiveEntryCallback(this, page, groupID, active));
					break;
				}
				case CTXMENU_ARCHIVE_BROWSE: {
					FsItem archive = contextSelection.getItems().firstElement();
					ArchiveType type = getArchiveType(archive);
					if (type != null) {
						startTask(groupID, FileAction.O_ARCHIVE, new Object[] { archive, type }, null);
					}
					break;
				}
				case CTXMENU_RENAME: {
					InputDialog.showInputBox(this, R.string.context_local_rename, R.drawable.icon_rename, R.string.dialog_rename_prompt,
							contextSelection.getItems().firstElement().asItem(), new RenameCallback(this, groupID, page));
					break;
				}
				case CTXMENU_DELETE: {
					showConfirmDialog(buildDeleteMessage(contextSelection), new DeleteListener(this, groupID, page));
					break;
				}
				case CTXMENU_CUT: {
					PendingTransfer.setCurrent(contextSelection, TransferMode.MOVE);
					break;
				}
				case CTXMENU_COPY: {
					PendingTransfer.setCurrent(contextSelection, TransferMode.COPY);
					break;
				}
				case CTXMENU_MOVETO: {
					pasteToPage(groupID, contextSelection, true);
					break;
				}
				case CTXMENU_COPYTO: {
					pasteToPage(groupID, contextSelection, false);
					break;
				}
				case CTXMENU_GOTO: {
					showConfirmDialog(Integer.valueOf(R.string.dialog_goto_message), new GotoListener(this, page, groupID));
					break;
				}
				case CTXMENU_INFO: {
					ChecksumTask task = new ChecksumTask(contextSelection.getItems().firstElement());
					startTask(groupID, FileAction.INFO, task, null);
					break;
				}
				case CTXMENU_ZIP: {
					ArchiveDialog.show(this, this, ArchiveType.Zip, contextSelection.getItems().firstElement().toString(), groupID,
										contextSelection);
					break;
				}
				case CTXMENU_GZIP: {
					ArchiveDialog.show(this, this, ArchiveType.GZip, contextSelection.getItems().firstElement().toString(), groupID,
										contextSelection);
					break;
				}
				case CTXMENU_TAR: {
					ArchiveDialog.show(this, this, ArchiveType.Tar, contextSelection.getItems().firstElement().toString(), groupID,
										contextSelection);
					break;
				}
				case CTXMENU_SHARE: {
					try {
						shareSelection(contextSelection);
					} catch (Throwable ex) {
					}
					break;
				}
				case CTXMENU_BOOKMARK: {
					try {
						FsItem folder = contextSelection.getItems().firstElement().asItem();
						if (folder.isFolder()) {
							Bookmarks.add(folder.getPathNamed().toString());
						}
					} catch (Throwable ex) {
					}
					break;
				}
				case CTXMENU_HOME: {
					try {
						FsItem folder = contextSelection.getItems().firstElement().asItem();
						if (folder.isFolder()) {
							Prefs.putString((groupID == PAGE_LOCAL) ? "home_local" : "home_remote",
											folder.getPathNamed().toString());
						}
					} catch (Throwable ex) {
					}
					break;
				}
			}
			return true;
		}
		// paste into the current folder of a page
		if (groupID == GROUPS_LOCAL_PASTE) {
			switch (item.getItemId()) {
				case CTXMENU_PASTE_CWD: {
					CopyJob job = new CopyJob(this, PendingTransfer.getCurrent(), localPage.location.getFileSystem(),
						localPage.location.getPath(), PendingTransfer.getMode() == TransferMode.MOVE);
					startTask(PAGE_LOCAL, FileAction.PASTE, job, resolveRefreshPage(localPage, true));
					break;
				}
			}
			return true;
		}
		if (groupID == GROUPS_REMOTE_PASTE) {
			switch (item.getItemId()) {
				case CTXMENU_PASTE_CWD: {
					CopyJob job = new CopyJob(this, PendingTransfer.getCurrent(), remotePage.location.getFileSystem(),
						remotePage.location.getPath(), PendingTransfer.getMode() == TransferMode.MOVE);
					startTask(PAGE_REMOTE, FileAction.PASTE, job, resolveRefreshPage(remotePage, true));
					break;
				}
			}
			return true;
		}
		// items acting like the options menu items
		if (groupID == GROUPS_ALL) {
			switch (item.getItemId()) {
				// handleMenuItem matches items by identity. Each field is therefore swapped for
				// its wrapper, that same reference is passed in, and the field is restored
				// afterwards. The handler then acts on the page's current selection, not only on
				// the pressed item.
				case CTXMENU_DELETE: { deleteItem = NullMenuItem.wrap(deleteItem); handleMenuItem(deleteItem); deleteItem = NullMenuItem.unwrap(deleteItem); break; }
				case CTXMENU_CUT: { moveItem = NullMenuItem.wrap(moveItem); handleMenuItem(moveItem); moveItem = NullMenuItem.unwrap(moveItem); break; }
				case CTXMENU_COPY: { copyItem = NullMenuItem.wrap(copyItem); handleMenuItem(copyItem); copyItem = NullMenuItem.unwrap(copyItem); break; }
				case CTXMENU_MOVETO: { moveToItem = NullMenuItem.wrap(moveToItem); handleMenuItem(moveToItem); moveToItem = NullMenuItem.unwrap(moveToItem); break; }
				case CTXMENU_COPYTO: { copyToItem = NullMenuItem.wrap(copyToItem); handleMenuItem(copyToItem); copyToItem = NullMenuItem.unwrap(copyToItem); break; }
				case CTXMENU_ZIP: { zipItem = NullMenuItem.wrap(zipItem); handleMenuItem(zipItem); zipItem = NullMenuItem.unwrap(zipItem); break; }
				case CTXMENU_GZIP: { gzipItem = NullMenuItem.wrap(gzipItem); handleMenuItem(gzipItem); gzipItem = NullMenuItem.unwrap(gzipItem); break; }
				case CTXMENU_TAR: { tarItem = NullMenuItem.wrap(tarItem); handleMenuItem(tarItem); tarItem = NullMenuItem.unwrap(tarItem); break; }
				case CTXMENU_SHARE: { shareItem = NullMenuItem.wrap(shareItem); handleMenuItem(shareItem); shareItem = NullMenuItem.unwrap(shareItem); break; }
				case CTXMENU_CREATE_FOLDER: { createFolderItem = NullMenuItem.wrap(createFolderItem); handleMenuItem(createFolderItem); createFolderItem = NullMenuItem.unwrap(createFolderItem); break; }
			}
			return true;
		}
		// open as
		if ((groupID == GROUPS_OPENAS_LOCAL) || (groupID == GROUPS_OPENAS_REMOTE)) {
			int code = (groupID == GROUPS_OPENAS_LOCAL) ? PAGE_LOCAL : PAGE_REMOTE;
			FileBrowser page = getPage(code);
			if (isPageBusy(code) || (contextSelection == null) || contextSelection.getFiles().isEmpty()) {
				return true;
			}
			// contextSelection is not rebuilt here. It was set by the pane branch above when the
			// "open as" entry itself was picked, since that entry carries the page code as its
			// group, so it holds the pressed file.
			FsItem current = contextSelection.getFiles().firstElement();
			switch (item.getItemId()) {
				case MENU_OPEN_ASAUTO: { openFile(false, code, current, page, null); break; }
				case MENU_OPEN_ASIMAGE: { openFile(false, code, current, page, "image/*"); break; }
				case MENU_OPEN_ASAUDIO: { openFile(false, code, current, page, "audio/*"); break; }
				case MENU_OPEN_ASVIDEO: { openFile(false, code, current, page, "video/*"); break; }
				case MENU_OPEN_ASTEXT: { openFile(false, code, current, page, "text/*"); break; }
				case MENU_OPEN_ASUSER: {
					MimeTypeInputDialog.show(this, "*/*", new PaneFactory(this, code, current, page));
					break;
				}
			}
			return true;
		}
		return false;
	}

	/** Remove the pending open request. */
	@Override
	public final void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		// Closing a submenu keeps the pending open; only closing the top-level menu drops it.
		if (!(menu instanceof SubMenu)) {
			openMethodPending = false;
			pendingOpen = null;
		}
	}
}
