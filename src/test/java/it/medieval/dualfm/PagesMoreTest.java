/*
 * Robolectric tests that drive AMain through its options menu, context menus, dialogs and row
 * clicks, then check the files on disk, the page listings, started intents, results and toasts.
 * The start helper makes fresh local and remote folders, creates the named entries and launches
 * AMain. Restart launches a new controller on the same folders and stored preferences, so settings
 * that must survive a relaunch can be checked. Menu entries are found by group and id because ids
 * repeat across groups; context menus are driven by item title.
 */
package it.medieval.dualfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.files.ViewMode;
import it.medieval.library.fs.FsItem;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9 (part): folders, rename, sort, view mode, open, share, GET_CONTENT, exit and the hidden files, run from AMain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class PagesMoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File local, remote;
	private ActivityController<AMain> controller;
	private AMain main;

	@After
	public void close() {
		TestApp.close();
	}

	//==============================================================================================
	// How a user drives AMain

	private AMain start(Intent intent, String... files) throws Exception {
		local = tmp.newFolder("local");
		remote = tmp.newFolder("remote");
		for (String name : files) {
			File file = new File(local, name);
			// A trailing slash marks a folder to create; any other name becomes an empty file.
			if (name.endsWith("/")) {
				file.mkdir();
			} else {
				file.createNewFile();
			}
		}
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		return restart(intent);
	}

	private AMain restart(Intent intent) {
		controller = TestApp.startController(intent);
		main = controller.get();
		return main;
	}

	private static void prefs(String key, boolean value) {
		// Writes straight into the preferences file AMain reads, so a change takes effect at the
		// next start or resume.
		RuntimeEnvironment.getApplication().getSharedPreferences("it.medieval.dualfm_preferences", 0).edit().putBoolean(key, value).commit();
	}

	private static void mime(String ext, String type) {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(ext, type);
	}

	/** Installs a viewer for VIEW intents of the supplied type. */
	private void viewer(String type) throws Exception {
		ComponentName name = new ComponentName("test.viewer", "test.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType(type);
		// The viewer is registered for VIEW intents of just this type, so a file of another type
		// finds no application.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(name);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(name, filter);
	}

	private AbsListView list(int page) {
		return TestApp.list(main, (page == 1) ? R.main_id.page_local : R.main_id.page_remote);
	}

	private List<String> names(int page) {
		return TestApp.names(main, (page == 1) ? R.main_id.page_local : R.main_id.page_remote);
	}

	private View row(int page, String name) {
		return TestApp.row(list(page), name);
	}

	private void click(String name) {
		View row = row(1, name);
		// The list position comes from the row view itself, so the click carries the same position
		// and id a real tap would.
		int position = list(1).getPositionForView(row);
		list(1).performItemClick(row, position, list(1).getItemIdAtPosition(position));
		TestApp.idle(main);
	}

	/** Opens the options menu and picks the entry with these group and id (the ids repeat across groups). */
	private void menu(int group, int id) {
		// Closing first makes openOptionsMenu rebuild the menu, so enabled states reflect the
		// current selection.
		main.closeOptionsMenu();
		main.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadow().getOptionsMenu();
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(menu, group, id));
		TestApp.idle(main);
	}

	private static MenuItem find(Menu menu, int group, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// A match that is disabled fails here, so a test cannot pick an entry the user could
			// not press.
			if ((item.getGroupId() == group) && (item.getItemId() == id)) {
				assertTrue(item.isEnabled());
				return item;
			}
			// A failed search of a submenu throws AssertionError, which is swallowed so the outer
			// loop goes on; a disabled match inside a submenu therefore ends in no menu item as
			// well.
			if (item.hasSubMenu()) {
				try {
					return find(item.getSubMenu(), group, id);
				} catch (AssertionError ex) {
				}
			}
		}
		throw new AssertionError("no menu item " + group + "/" + id);
	}

	/** Long press on a row, then the entries of the context menu (and its submenus) whose titles are given. */
	private void context(String name, String... titles) {
		assertTrue(list(1).showContextMenuForChild(row(1, name)));
		for (String title : titles) {
			// Each context menu level shows as a new dialog, so the looper is idled before its
			// list is read.
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = dialog().getListView();
			int i = 0;
			// Entries are matched by their title text; a missing title runs i past the end and the
			// adapter throws.
			while (!list.getAdapter().getItem(i).toString().equals(title)) {
				i++;
			}
			list.performItemClick(null, i, list.getItemIdAtPosition(i));
		}
		TestApp.idle(main);
	}

	private ShadowActivity shadow() {
		return (ShadowActivity) Shadow.extract(main);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the text into the input box on top and presses the button. */
	private void input(String text, int button) {
		EditText value = (EditText) dialog().findViewById(R.inputbox_id.value);
		value.setText(text);
		press(button);
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		TestApp.idle(main);
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.mbox_id.message)).getText().toString();
	}

	//==============================================================================================
	// Jobs

	@Test
	public void createFolder() throws Exception {
		start(TestApp.launcher(), "b/", "a.txt");
		menu(14, 0);	// Create > Folder
		// The box opens holding the default folder name from the resources.
		assertEquals(main.getString(R.string.dialog_createf_value), ((EditText) dialog().findViewById(R.inputbox_id.value)).getText().toString());
		input("docs", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(local, "docs").isDirectory());
		// Folders list before files, so the new folder lands between b and a.txt, and it becomes
		// the selected row.
		assertEquals(Arrays.asList("b", "docs", "a.txt"), names(1));
		assertEquals("docs", ((FsItem) list(1).getSelectedItem()).getName());

		// the task makes nothing where a file has the name
		menu(14, 0);
		// A folder named like an existing file is not created, and a.txt stays a file.
		input("a.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(local, "a.txt").isFile());
		assertEquals(Arrays.asList("b", "docs", "a.txt"), names(1));
	}

	@Test
	public void rename() throws Exception {
		start(TestApp.launcher(), "a.txt");
		context("a.txt", "Rename");
		EditText value = (EditText) dialog().findViewById(R.inputbox_id.value);
		assertEquals("a.txt", value.getText().toString());
		// The selection covers only a, the name before its extension, so typing replaces the name
		// but not .txt.
		assertEquals("a", value.getText().subSequence(value.getSelectionStart(), value.getSelectionEnd()).toString());
		input("b.txt", DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(local, "b.txt").isFile());
		assertEquals(Arrays.asList("b.txt"), names(1));
	}

	@Test
	public void sortIsStoredPerPage() throws Exception {
		start(TestApp.launcher(), "a/", "b.txt", "c.txt");
		new File(remote, "z/").mkdir();
		new File(remote, "y.txt").createNewFile();
		menu(15, 1);	// View > Sort
		// The first tap on name flips it from ascending to descending; the check button mixes
		// folders with files, giving c.txt, b.txt, a.
		dialog().findViewById(R.dialog_sort_id.txt_name).performClick();	// name: ascending -> descending
		dialog().findViewById(R.dialog_sort_id.check).performClick();		// folders and files mixed
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("c.txt", "b.txt", "a"), names(1));

		restart(TestApp.launcher());
		assertEquals(Arrays.asList("c.txt", "b.txt", "a"), names(1));
		// Page 2 was not changed, so after the restart it keeps the default order, folder z before
		// y.txt, while page 1 keeps its own sort.
		assertEquals(Arrays.asList("z", "y.txt"), names(2));
	}

	@Test
	public void switchListAndGrid() throws Exception {
		start(TestApp.launcher(), "a.txt", "b.txt");
		ViewFile view = (ViewFile) main.findViewById(R.main_id.page_local);
		// The same menu entry switches between list and grid, and the zoom controls appear only in
		// grid.
		menu(15, 0);	// View > Show as grid
		assertEquals(ViewMode.Grid, view.getViewMode());
		assertTrue(view.getCurrentView() instanceof GridView);
		assertEquals(Arrays.asList("a.txt", "b.txt"), names(1));
		assertEquals(View.VISIBLE, main.findViewById(R.main_id.zoom).getVisibility());
		menu(15, 0);	// View > Show as list
		assertEquals(ViewMode.List, view.getViewMode());
		assertEquals(View.GONE, main.findViewById(R.main_id.zoom).getVisibility());
	}

	@Test
	public void clickOpensFileInViewer() throws Exception {
		start(TestApp.launcher(), "a.txt", "b.png");
		mime("txt", "text/plain");
		mime("png", "image/png");
		viewer("text/plain");
		click("a.txt");
		Intent intent = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(local, "a.txt")), intent.getData());
		assertEquals("text/plain", intent.getType());

		click("b.png");
		// b.png has a known type but no registered viewer, so no activity starts and a toast says
		// so.
		assertNull(shadow().getNextStartedActivity());
		assertEquals(main.getString(R.string.open_app_message), toast());
	}

	@Test
	public void openAs() throws Exception {
		start(TestApp.launcher(), "a.txt");
		viewer("*/*");
		context("a.txt", "Open as", "Image");
		assertEquals("image/*", shadow().getNextStartedActivity().getType());

		context("a.txt", "Open as", "Other type...");
		assertEquals("*/*", ((TextView) dialog().findViewById(R.inputbox_id.value)).getText().toString());
		input("application/x-test", DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadow().getNextStartedActivity();
		assertEquals("application/x-test", intent.getType());
		assertEquals(Uri.fromFile(new File(local, "a.txt")), intent.getData());
	}

	@Test
	public void share() throws Exception {
		start(TestApp.launcher(), "a.txt", "b.html");
		mime("txt", "text/plain");
		mime("html", "text/html");
		context("a.txt", "Share");
		Intent intent = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(Uri.fromFile(new File(local, "a.txt")), intent.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(12, 0);	// Select > All
		menu(11, 0x800);	// Share (2 items)
		intent = shadow().getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
		assertEquals("text/*", intent.getType());
		assertEquals(new HashSet<Object>(Arrays.asList(Uri.fromFile(new File(local, "a.txt")), Uri.fromFile(new File(local, "b.html")))),
			new HashSet<Object>(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));

		// no application takes it
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(11, 0x800);
		assertEquals(main.getString(R.string.open_app_message), toast());
	}

	@Test
	public void getContentReturnsFile() throws Exception {
		start(new Intent(Intent.ACTION_GET_CONTENT).setClassName(RuntimeEnvironment.getApplication(), AMain.class.getName()), "a.txt");
		click("a.txt");
		// Under GET_CONTENT a click returns the file's URI as the result and finishes instead of
		// opening it.
		assertEquals(Activity.RESULT_OK, shadow().getResultCode());
		assertEquals(Uri.fromFile(new File(local, "a.txt")), shadow().getResultIntent().getData());
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitAsksUnlessSettingSaysNot() throws Exception {
		start(TestApp.launcher());
		menu(21, 0xB00);	// Exit
		assertEquals(main.getString(R.string.program_close_message), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		menu(21, 0xB00);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// The finished activity is torn down before the relaunch, so the dialog found next belongs
		// to the new one.
		controller.pause().stop().destroy();

		prefs("ui_dontce", true);
		restart(TestApp.launcher());
		AlertDialog before = dialog();
		menu(21, 0xB00);
		// With ui_dontce set, no new dialog appears, so the latest dialog stays the same one and
		// AMain finishes at once.
		assertSame(before, dialog());
		assertTrue(main.isFinishing());
	}

	@Test
	public void hiddenFilesAndRowFlags() throws Exception {
		start(TestApp.launcher(), ".h", "a.txt");
		new File(remote, ".h").createNewFile();
		// fsys_lhidden applies only to page 1: the remote .h still lists while the local one is
		// hidden.
		prefs("fsys_lhidden", false);
		restart(TestApp.launcher());
		assertEquals(Arrays.asList("a.txt"), names(1));
		assertEquals(Arrays.asList(".h"), names(2));
		File a = new File(local, "a.txt");
		// For a readable and writable file the info column reads -RWD-; the first character
		// becomes H only for the hidden .h below.
		assertEquals("-" + (a.canRead() ? "R" : "-") + (a.canWrite() ? "WD" : "--") + "-",
			((TextView) row(1, "a.txt").findViewById(R.file_item_id.info2)).getText().toString());

		// the setting, changed while AMain was paused, shows them on its side
		prefs("fsys_lhidden", true);
		controller.pause().resume();
		TestApp.idle(main);
		assertEquals(Arrays.asList(".h", "a.txt"), names(1));
		assertEquals("HRWD-", ((TextView) row(1, ".h").findViewById(R.file_item_id.info2)).getText().toString());
	}
}
