/*
 * Robolectric tests that drive AMain the way a user would: tapping rows, ticking checkboxes,
 * pressing back, choosing options-menu entries, long-pressing for context menus and confirming
 * dialogs. Each test then checks folder listings, the window title, preferences, bookmarks and the
 * files on disk. Every test gets fresh local and remote folders under a TemporaryFolder and starts
 * AMain on them through start, so the other helpers need that call first. Most action helpers end
 * with idle, which lets the listing and file work an action starts finish before the next
 * assertion. The options menu is built once per test and prepared again on every lookup, so its
 * counted titles follow the current selection.
 */
package it.medieval.dualfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9 (part): browsing, home and bookmarks, selection, delete and the clipboard, run from AMain as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class PagesTest {

	// Each test gets new folders here, and they are deleted afterwards, so tests never see one
	// another's files.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The activity under test, set by start and read by every other helper.
	private AMain main;
	// Built lazily by item and kept for the rest of the test; JUnit makes a new test instance per
	// test method, so it never outlives one test.
	private Menu menu;

	// Runs after every test, including a failed one.
	@After
	public void close() {
		TestApp.close();
	}

	//==============================================================================================
	// How a user drives AMain

	private AMain start(File local, File remote) {
		return main = TestApp.start(local, remote);
	}

	// Every action helper calls this last, so the assertions that follow see the state
	// TestApp.idle leaves.
	private void idle() {
		TestApp.idle(main);
	}

	private static File file(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Files.write creates the file or truncates an existing one, so calling this again
		// replaces the contents.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String text(File file) throws Exception {
		// The counterpart of file: reads the whole content back as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static HashSet<String> set(String... names) {
		// Listings are compared as sets, so neither the sort order nor duplicate names affect an
		// assertion.
		return new HashSet<String>(Arrays.asList(names));
	}

	private HashSet<String> names(int page) {
		// Page 1 is the local page and any other number the remote page; the same mapping is used
		// in list.
		return new HashSet<String>(TestApp.names(main, (page == 1) ? R.main_id.page_local : R.main_id.page_remote));
	}

	private String title() {
		// Titles are folder paths ending in "/", for example local.getPath() + "/" after going
		// back to the local folder.
		return main.getTitle().toString();
	}

	private AbsListView list(int page) {
		return TestApp.list(main, (page == 1) ? R.main_id.page_local : R.main_id.page_remote);
	}

	/** The row of a page that shows the named entry. */
	private View row(int page, String name) {
		return TestApp.row(list(page), name);
	}

	private void click(int page, String name) {
		View row = row(page, name);
		AbsListView list = list(page);
		// The position comes from the row view and the id from the adapter at that position, which
		// is what a real tap hands to the item click listener.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	private void check(int page, String name) {
		// performClick on a checkbox toggles it, so checking an already checked row unchecks it;
		// no idle follows, because ticking only changes the selection.
		row(page, name).findViewById(R.file_item_id.check).performClick();
	}

	private void back() {
		// A full press is a down event followed by an up event; both go through dispatchKeyEvent,
		// as a real key would.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The options menu entry whose title starts so, as the menu shows it when opened. */
	private MenuItem item(String title) {
		// The menu is created only once; later calls just prepare it again.
		if (menu == null) {
			menu = new RoboMenu(main);
			assertTrue(main.onCreateOptionsMenu(menu));
		}
		// Preparing on every lookup refreshes titles such as "Delete (1 item)" and the enabled
		// states from the current selection.
		assertTrue(main.onPrepareOptionsMenu(menu));
		// Submenu entries are searched before their parent, and a prefix is enough; the first
		// match wins, so "Copy (" finds "Copy (2 items)" but skips "Copy to #2".
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Menu sub = item.hasSubMenu() ? item.getSubMenu() : null;
			for (int j = 0; (sub != null) && (j < sub.size()); j++) {
				if (sub.getItem(j).getTitle().toString().startsWith(title)) {
					return sub.getItem(j);
				}
			}
			if (item.getTitle().toString().startsWith(title)) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private void select(String title) {
		MenuItem item = item(title);
		assertTrue(title, item.isEnabled());
		// This is the call the framework makes for a tapped options item. No idle follows, which
		// lets collisions answer dialogs while the started copy is still running.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private void menu(String title) {
		select(title);
		idle();
	}

	/** Long press on a row: the context menu opens. */
	private void press(int page, String name) {
		// showContextMenuForChild returns true only when a context menu was shown. Only the main
		// looper is drained here, which is enough for the menu dialog to appear.
		assertTrue(list(page).showContextMenuForChild(row(page, name)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the entry of the open context menu that reads so. */
	private void pick(String title) {
		pick(dialog(), title);
	}

	private void pick(AlertDialog dialog, String title) {
		ListView list = dialog.getListView();
		// Unlike item, this needs an exact match with the entry's toString, for example "Delete (2
		// items)".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item.toString().equals(title)) {
				// Menu entries must be enabled before they are clicked; other entries, such as the
				// rows of the bookmark list, skip this check.
				if (item instanceof MenuItem) {
					assertTrue(title, ((MenuItem) item).isEnabled());
				}
				// A null view is passed, so this works only for click handlers that read the
				// position rather than the row view.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	private static AlertDialog dialog() {
		// The most recently created dialog; the cast fails if that dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses OK in the dialog on top. */
	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	//==============================================================================================
	// Jobs

	@Test
	public void browse() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), sub = new File(local, "sub");
		sub.mkdir();
		file(sub, "in.txt", "");
		file(local, "a.txt", "");
		start(local, remote);

		click(1, "sub");
		assertEquals(set("in.txt"), names(1));
		// Opening a folder puts its path, with a trailing "/", in the title.
		assertEquals(sub.getPath() + "/", title());
		// The file is added after the folder was listed, so it appears only once Refresh lists the
		// folder again.
		file(sub, "new.txt", "");
		menu("Refresh");
		assertEquals(set("in.txt", "new.txt"), names(1));

		back();
		assertEquals(set("sub", "a.txt"), names(1));
		assertEquals(local.getPath() + "/", title());
		// At most 20 presses to reach the root, so a page that never gets there fails the
		// assertion below instead of looping forever.
		for (int i = 0; (i < 20) && !main.localPage.location.isAtRoot(); i++) {
			back();
		}
		assertEquals("/", title());
		// Back at the root does not navigate any further; it asks whether to close, and OK
		// finishes the activity.
		back();
		assertEquals(main.getString(R.string.program_close_message), shadowOf(dialog()).getMessage().toString());
		ok();
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeAndBookmarks() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), sub = new File(local, "sub"), dir = new File(local, "dir");
		sub.mkdir();
		dir.mkdir();
		start(local, remote);
		// Tab 0 belongs to the local page, and its home and bookmark buttons act on that page.
		View tab = main.getTabWidget().getChildAt(0), home = tab.findViewById(R.main_id.home), book = tab.findViewById(R.main_id.book);
		String subMark = sub.getPath() + "/", dirMark = dir.getPath() + "/";

		// Home: a click opens the home folder; a long press makes the current folder home
		click(1, "sub");
		home.performClick();
		idle();
		assertEquals(local.getPath() + "/", title());
		click(1, "sub");
		// A long press on home asks first; the value is written to the "home_local" preference
		// only after OK.
		home.performLongClick();
		ok();
		assertEquals(sub, new File(Prefs.getPathOrDefault("home_local")));

		// a long press on the bookmarks button adds the current folder; so does the folder context item
		book.performLongClick();
		ok();
		back();
		press(1, "dir");
		pick(main.getString(R.string.context_both_abook));
		// Bookmarks are appended, so after adding sub and then dir they are the last two entries,
		// in that order.
		assertEquals(Bookmarks.getEntries().size() - 2, Bookmarks.getEntries().indexOf(subMark));
		assertEquals(Bookmarks.getEntries().size() - 1, Bookmarks.getEntries().indexOf(dirMark));
		press(1, "dir");
		pick(main.getString(R.string.context_both_home));
		assertEquals(dir, new File(Prefs.getPathOrDefault("home_local")));

		// the bookmark list: up and down, removal by a long press, a pick opens it
		book.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog marks = dialog();
		ListView rows = marks.getListView();
		int at = Bookmarks.getEntries().indexOf(dirMark);
		// The child index is used as the list position, which holds while the short bookmark list
		// is not scrolled.
		rows.getChildAt(at).findViewById(R.bookmark_title_id.btn_up).performClick();
		assertEquals(at - 1, Bookmarks.getEntries().indexOf(dirMark));
		// Runs the queued updates after the move before the row for the new position is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		rows.getChildAt(at - 1).findViewById(R.bookmark_title_id.btn_down).performClick();
		assertEquals(at, Bookmarks.getEntries().indexOf(dirMark));
		String first = Bookmarks.getEntries().get(0);
		// first is read before the long press on row 0, so the removal can be checked once OK
		// confirms it.
		rows.showContextMenuForChild(rows.getChildAt(0));
		ok();
		assertFalse(Bookmarks.getEntries().contains(first));
		// The bookmark dialog is still open, so its rows can be picked after the edits.
		pick(marks, subMark);
		assertEquals(subMark, title());
	}

	@Test
	public void bookmarkOfARemovedFolder() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), lost = new File(local, "lost");
		lost.mkdir();
		start(local, remote);
		press(1, "lost");
		pick(main.getString(R.string.context_both_abook));
		// The folder is deleted only after it has been bookmarked, so the bookmark now points at a
		// missing folder.
		lost.delete();

		// the page stays where it is and says why
		main.getTabWidget().getChildAt(0).findViewById(R.main_id.book).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pick(dialog(), lost.getPath() + "/");
		assertEquals(local.getPath() + "/", title());
		assertEquals(local, new File(main.localPage.location.getPath().toString()));
		// The latest dialog is the error, and its message names the missing path.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(lost.getPath()));
	}

	@Test
	public void selection() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		new File(local, "sub").mkdir();
		file(local, "a.txt", "");
		file(local, "b.txt", "");
		start(local, remote);

		// With sub, a.txt and b.txt listed and only a.txt ticked, inverting leaves sub and b.txt,
		// which is why Copy then counts 2 items.
		check(1, "a.txt");
		assertEquals("Delete (1 item)", item("Delete").getTitle().toString());
		menu("Invert selection");
		assertEquals("Copy (2 items)", item("Copy (").getTitle().toString());
		assertFalse(((CheckBox) row(1, "a.txt").findViewById(R.file_item_id.check)).isChecked());
		assertTrue(((CheckBox) row(1, "b.txt").findViewById(R.file_item_id.check)).isChecked());
		menu("Select all");
		assertEquals("Move to #2 (3 items)", item("Move to").getTitle().toString());
		assertTrue(((CheckBox) row(1, "a.txt").findViewById(R.file_item_id.check)).isChecked());
		menu("Select none");
		// With nothing selected the entry still shows its count, 0, but it is disabled.
		assertEquals("Delete (0 items)", item("Delete").getTitle().toString());
		assertFalse(item("Delete").isEnabled());
		assertFalse(((CheckBox) row(1, "sub").findViewById(R.file_item_id.check)).isChecked());
	}

	@Test
	public void delete() throws Exception {
		File local = tmp.newFolder("local"), sub = new File(local, "sub");
		sub.mkdir();
		file(sub, "in.txt", "");
		file(local, "a.txt", "");
		file(local, "b.txt", "");
		file(local, "c.txt", "");
		// Both pages show the same folder, so names(2) at the end checks that the second page
		// follows deletions made on the first.
		start(local, local);

		// a long press on an item of a selection acts on the whole selection (options menu not yet opened)
		check(1, "a.txt");
		check(1, "b.txt");
		// The long press is on a row that is already ticked, so the context menu offers the whole
		// selection, "Delete (2 items)".
		press(1, "a.txt");
		pick("Delete (2 items)");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("2 items"));
		// Advances the main looper's clock by a second so that callbacks posted with a delay also
		// run before OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the task reports progress every 250 ms
		ok();
		assertEquals(set("sub", "c.txt"), names(1));
		// The latest dialog is now the delete progress dialog. It still shows the folder and the
		// last file it reported, which may be either a.txt or b.txt.
		assertEquals(local.getPath() + "/", ((TextView) dialog().findViewById(R.dialog_delete_id.path)).getText().toString());
		assertTrue(set("a.txt", "b.txt").contains(((TextView) dialog().findViewById(R.dialog_delete_id.file)).getText().toString()));

		// the menu entry, then one item from its context menu; the other page shows the same folder and follows
		check(1, "c.txt");
		// Only c.txt is ticked at this point, because a.txt and b.txt are gone; OK confirms.
		menu("Delete");
		ok();
		assertEquals(set("sub"), names(1));
		press(1, "sub");
		// The context Delete on sub removes the folder together with in.txt.
		pick(main.getString(R.string.context_both_delete));
		ok();
		assertEquals(set(), names(1));
		assertFalse(sub.exists());
		assertEquals(set(), names(2));
	}

	@Test
	public void moveAndCopyTo() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		file(local, "a.txt", "A");
		file(local, "b.txt", "B");
		// An archive on the remote page, opened later so that the target of the second copy is a
		// place inside an archive.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(remote, "z.zip")))) {
			zip.putNextEntry(new ZipEntry("in.txt"));
			zip.write('Z');
		}
		start(local, remote);

		check(1, "a.txt");
		// Move to #2 asks nothing when the target is an ordinary folder: a.txt leaves local and
		// appears in remote with its content.
		menu("Move to #2");
		assertEquals(set("b.txt"), names(1));
		assertEquals(set("a.txt", "z.zip"), names(2));
		assertEquals("A", text(new File(remote, "a.txt")));

		// the other page shows a read-only place (an archive): the folder picker asks for the target
		main.getTabHost().setCurrentTab(1);
		click(2, "z.zip");
		assertEquals(set("in.txt"), names(2));
		main.getTabHost().setCurrentTab(0);
		check(1, "b.txt");
		menu("Copy to #2");
		// Copying into the archive opens the target-folder picker instead. Accepting its default
		// puts b.txt in the remote folder, and the source keeps its copy.
		assertEquals(main.getString(R.string.dialog_targetf_title), shadowOf(dialog()).getTitle().toString());
		ok();
		assertEquals("B", text(new File(remote, "b.txt")));
		assertEquals(set("b.txt"), names(1));
	}

	@Test
	public void clipboard() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), dir = new File(local, "dir");
		dir.mkdir();
		file(local, "a.txt", "A");
		file(local, "b.txt", "B");
		start(local, remote);

		// Copy, then Paste on the other page
		check(1, "a.txt");
		// The "Copy (" prefix chooses the clipboard copy rather than "Copy to #2"; it only records
		// a pending transfer in COPY mode.
		menu("Copy (");
		assertEquals(TransferMode.COPY, PendingTransfer.getMode());
		main.getTabHost().setCurrentTab(1);
		assertEquals("Paste (1 item)", item("Paste").getTitle().toString());
		menu("Paste");
		assertEquals("A", text(new File(remote, "a.txt")));
		assertTrue(new File(local, "a.txt").exists());
		// The paste used up the pending transfer, and a copy leaves the source file in place.
		assertFalse(PendingTransfer.hasPending());

		// Cut, then Paste here by a long press on the empty part of the other list
		main.getTabHost().setCurrentTab(0);
		// a.txt is still ticked from the first step, so the selection is cleared and only b.txt is
		// cut.
		menu("Select none");
		check(1, "b.txt");
		menu("Cut");
		assertEquals(TransferMode.MOVE, PendingTransfer.getMode());
		main.getTabHost().setCurrentTab(1);
		AbsListView list = list(2);
		long now = SystemClock.uptimeMillis();
		// A touch down near the bottom of the remote list, below its only row, with no up event;
		// advancing the clock two seconds makes it a long press on empty space, which opens the
		// "Paste here" menu.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pick("Paste here (1 item)");
		assertEquals(set("a.txt", "b.txt"), names(2));
		// Cut means move: b.txt is gone from the local page.
		assertEquals(set("a.txt", "dir"), names(1));
		assertEquals("B", text(new File(remote, "b.txt")));
		assertFalse(PendingTransfer.hasPending());

		// Copy one item from its context menu, then Paste into a folder
		main.getTabHost().setCurrentTab(0);
		press(1, "a.txt");
		pick(main.getString(R.string.context_both_copy));
		press(1, "dir");
		// A long press on a folder offers pasting into that folder; the copy lands inside dir.
		pick("Paste into folder (1 item)");
		assertEquals("A", text(new File(dir, "a.txt")));
		assertFalse(PendingTransfer.hasPending());
	}

	/** Answers the collision dialogs that a running paste shows, by the source's name; returns how many it answered. */
	private int answer(Map<String, Integer> buttons, boolean remember) throws Exception {
		int asked = 0;
		Dialog seen = ShadowDialog.getLatestDialog();
		// Polls for up to 20 seconds of real time while either page is busy, so a paste that
		// stalls ends the loop instead of hanging the test.
		for (long end = System.currentTimeMillis() + 20000; (main.isPageBusy(1) || main.isPageBusy(2)) && (System.currentTimeMillis() < end);) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog counts only if it is new and has the collision source-name view; progress
			// dialogs are ignored, and seen stops one collision being answered twice.
			if ((dialog != seen) && (dialog.findViewById(R.dialog_collision_id.src_name) != null)) {
				seen = dialog;
				asked++;
				String name = ((TextView) dialog.findViewById(R.dialog_collision_id.src_name)).getText().toString();
				((CheckBox) dialog.findViewById(R.dialog_collision_id.remember)).setChecked(remember);
				((AlertDialog) dialog).getButton(buttons.get(name)).performClick();
			}
			// Sleeps briefly so the background paste can reach its next clash before the looper is
			// drained again.
			Thread.sleep(10);
		}
		// Drains the updates the finished paste posted, so the listings and files can be checked
		// afterwards.
		idle();
		return asked;
	}

	@Test
	public void collisions() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		new File(local, "d").mkdir();
		new File(remote, "d").mkdir();
		file(new File(local, "d"), "x.txt", "");
		file(new File(remote, "d"), "y.txt", "");
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			file(local, name, "new");
			file(remote, name, "old");
		}
		start(local, remote);

		// merge a folder, overwrite a file, skip another
		check(1, "d");
		check(1, "a.txt");
		check(1, "b.txt");
		// The negative button merges on a folder clash and overwrites on a file clash, as the
		// checks below show; neutral skips.
		assertEquals("Merge", main.getString(R.string.dialog_coll_btn_merge));
		// select, not menu, so no idle runs before answer starts handling dialogs.
		select("Copy to #2");
		assertEquals(3, answer(Map.of("d", DialogInterface.BUTTON_NEGATIVE, "a.txt", DialogInterface.BUTTON_NEGATIVE,
				"b.txt", DialogInterface.BUTTON_NEUTRAL), false));
		// A merge keeps both the existing y.txt and the copied x.txt.
		assertEquals(set("x.txt", "y.txt"), set(new File(remote, "d").list()));
		assertEquals("new", text(new File(remote, "a.txt")));
		assertEquals("old", text(new File(remote, "b.txt")));

		// rename, remembered for the next clash
		check(1, "a.txt");
		check(1, "c.txt");
		select("Copy to #2");
		// Remember is ticked, so only the a.txt clash is asked; c.txt reuses the rename, and both
		// copies get the "[1] " prefix while the old c.txt stays.
		assertEquals(1, answer(Map.of("a.txt", DialogInterface.BUTTON_POSITIVE, "c.txt", DialogInterface.BUTTON_POSITIVE), true));
		assertEquals("new", text(new File(remote, "[1] a.txt")));
		assertEquals("new", text(new File(remote, "[1] c.txt")));
		assertEquals("old", text(new File(remote, "c.txt")));
		assertTrue(names(2).containsAll(set("[1] a.txt", "[1] c.txt")));
	}
}
