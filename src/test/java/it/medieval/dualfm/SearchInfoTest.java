/*
 * Robolectric tests for Find, Go to and Info, driven from AMain's keys, options menu, context
 * menus and dialogs. Static helpers each perform one user step and then drain the main looper, so
 * the dialog or listing the step produces exists when it is fetched. find fills only the search
 * text and the archive checkbox, so filters set earlier stay in the dialog for later searches. The
 * tests build files of chosen sizes and ages, plain zips and a password zip made with
 * CompressTask, then compare listings and info fields with values computed here using CRC32 and
 * MD5.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.task.CompressTask;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: Find, Go to and Info from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class SearchInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void write(File file, int size) throws Exception {
		// Writes size zero bytes; only the length matters, for the size filter and the info
		// totals.
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
	}

	static AlertDialog latest() {
		// Drains the looper first, so a dialog shown by posted work exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AMain main, int keyCode) {
		// Calls the key handlers directly instead of going through dispatchKeyEvent.
		main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		TestApp.idle(main);
	}

	/** Runs AMain's options menu item with the given title. */
	static void menu(AMain main, int titleId) {
		// A fresh menu on every call, created and prepared, so the enabled state is current; the
		// assertion fails if the entry is disabled.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findMenuItem(main.getString(titleId));
		assertTrue(item.isEnabled());
		main.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AbsListView list(AMain main) {
		// The local page is a ViewFile, and its current view is taken as the file list.
		return (AbsListView) ((ViewFile) main.findViewById(R.main_id.page_local)).getCurrentView();
	}

	/** Long-presses the named item of the local page and picks the context menu item with that title. */
	static void context(AMain main, String name, int titleId) {
		AbsListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows are matched by the FsItem in their tag, and only rows that are laid out are
			// searched.
			if (((FsItem) list.getChildAt(i).getTag()).getName().equals(name)) {
				list.showContextMenuForChild(list.getChildAt(i));
				ListView items = latest().getListView();
				for (int j = 0; j < items.getAdapter().getCount(); j++) {
					// String.valueOf turns the CharSequence title into text for an exact
					// comparison. If no row or no entry matches, the loops end and an
					// AssertionError names the item.
					if (main.getString(titleId).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(j)).getTitle()))) {
						items.performItemClick(null, j, j);
						TestApp.idle(main);
						return;
					}
				}
			}
		}
		throw new AssertionError(name);
	}

	/** Finds the text from the SEARCH key, with the dialog's other fields as they are; answers the dialog. */
	static AlertDialog find(AMain main, String text, boolean archives) {
		// The SEARCH key opens the search dialog with the values left by the previous search.
		press(main, KeyEvent.KEYCODE_SEARCH);
		AlertDialog search = latest();
		((EditText) search.findViewById(R.dialog_search_id.search_value)).setText(text);
		((CheckBox) search.findViewById(R.dialog_search_id.chk_archive)).setChecked(archives);
		click(search, DialogInterface.BUTTON_POSITIVE);
		TestApp.idle(main);
		return search;
	}

	/** Runs the main looper until a dialog other than the given one shows. */
	static AlertDialog next(Dialog before) throws Exception {
		// Up to 1000 rounds of 10 ms, about ten seconds, waiting for a dialog other than before
		// that is also showing; after that the latest dialog is returned anyway.
		for (int i = 0; i < 1000 && (ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the named item of the local page, giving the password when one is asked. */
	static void open(AMain main, String name, String password) throws Exception {
		// Taken before the tap, so that next can tell the password prompt apart from dialogs that
		// were already open.
		Dialog before = ShadowDialog.getLatestDialog();
		AbsListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((FsItem) list.getChildAt(i).getTag()).getName().equals(name)) {
				// Every row with that name is clicked; no loop exit follows a match.
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		if (password != null) {
			AlertDialog prompt = next(before);
			((EditText) prompt.findViewById(R.inputbox_id.value)).setText(password);
			click(prompt, DialogInterface.BUTTON_POSITIVE);
		}
		TestApp.idle(main);
	}

	/** Info on the named item: the dialog once its task has ended. */
	static AlertDialog info(AMain main, String name) {
		context(main, name, R.string.context_both_info);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The hidden, readable, writable and deletable rows. */
	static String flags(Dialog dialog) {
		// For a plain local file this reads no + yes + yes + yes.
		return text(dialog, R.file_info_id.hidden) + text(dialog, R.file_info_id.readable) + text(dialog, R.file_info_id.writable)
				+ text(dialog, R.file_info_id.deletable);
	}

	static ZipOutputStream zip(File file, String... names) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			zip.putNextEntry(new ZipEntry(name));
			// Each entry holds 9000 bytes, the same size as the files that pass the size filter,
			// unlike the 10-byte file.
			zip.write(new byte[9000]);
			zip.closeEntry();
		}
		return zip;
	}


	@Test
	public void findShowsMatchesAsAFolderOfTheirOwn() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), sub = new File(local, "sub");
		sub.mkdir();
		write(new File(sub, "alpha.jpg"), 9000);
		write(new File(local, "alpha.png"), 10);		// too small
		write(new File(local, "alpha.txt"), 9000);		// not an image
		write(new File(local, "beta.jpg"), 9000);		// other name
		File old = new File(local, "alpha_old.jpg");	// too old
		write(old, 9000);
		old.setLastModified(System.currentTimeMillis() - 10 * 86400000L);
		// Found only because the archive checkbox is ticked; its path inside the zip is
		// in/alpha2.jpg.
		zip(new File(local, "pack.zip"), "in/alpha2.jpg").close();
		AMain main = TestApp.start(local, remote);

		menu(main, R.string.menu_both_find);
		AlertDialog search = latest();
		((EditText) search.findViewById(R.dialog_search_id.search_value)).setText("alpha");
		((CheckBox) search.findViewById(R.dialog_search_id.chk_archive)).setChecked(true);
		// types: only images
		search.findViewById(R.dialog_search_id.type_title).performClick();
		AlertDialog types = latest();
		types.findViewById(R.dialog_type_id.select_none).performClick();
		((CheckBox) ((LinearLayout) types.findViewById(R.dialog_type_id.layout)).getChildAt(1)).setChecked(true);
		click(types, DialogInterface.BUTTON_POSITIVE);
		assertEquals(TypeDialog.getTypeLabel(FileType.IMAGE), text(search, R.dialog_search_id.type_value));
		// larger than: one step of the size bar (some KB)
		search.findViewById(R.dialog_search_id.greater_value).performClick();
		AlertDialog size = latest();
		View seek = size.findViewById(R.dialog_size_id.seek);
		seek.requestFocus();
		// One DPAD_RIGHT on the focused size bar moves it one step up from its start.
		seek.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		click(size, DialogInterface.BUTTON_POSITIVE);
		// newer than yesterday
		search.findViewById(R.dialog_search_id.newer_button).performClick();
		AlertDialog date = latest();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) date.findViewById(R.dialog_date_id.date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		click(date, DialogInterface.BUTTON_POSITIVE);
		// Kept, to check later that the dialog shows the same filters when it is opened again.
		String greater = text(search, R.dialog_search_id.greater_value), newer = text(search, R.dialog_search_id.newer_value);
		// yesterday afternoon is yesterday as well
		day.set(Calendar.HOUR_OF_DAY, 15);
		assertTrue(DateDialog.describeDate(day.getTimeInMillis()).endsWith("(" + main.getString(R.string.date_prev_1) + ")"));
		click(search, DialogInterface.BUTTON_POSITIVE);
		TestApp.idle(main);

		// Only two names pass every filter: alpha.jpg from sub and alpha2.jpg from inside the zip,
		// both shown in one list.
		assertEquals(Arrays.asList("alpha.jpg", "alpha2.jpg"), TestApp.names(main, R.main_id.page_local));
		// Back leaves the result list and shows the folder again, with all six entries.
		press(main, KeyEvent.KEYCODE_BACK);
		assertEquals(Arrays.asList("sub", "alpha.png", "alpha.txt", "alpha_old.jpg", "beta.jpg", "pack.zip"),
				TestApp.names(main, R.main_id.page_local));

		// the SEARCH key opens it again, as it was left; nothing matches
		search = find(main, "gamma", true);
		assertEquals(TypeDialog.getTypeLabel(FileType.IMAGE), text(search, R.dialog_search_id.type_value));
		assertEquals(greater, text(search, R.dialog_search_id.greater_value));
		assertEquals(newer, text(search, R.dialog_search_id.newer_value));
		// The toast uses its own view, so the message is read from the view's message field.
		TextView title = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.mbox_id.message);
		assertEquals(main.getString(R.string.worker_search_message_no), title.getText().toString());
		assertEquals(6, TestApp.names(main, R.main_id.page_local).size());
	}

	@Test
	public void goToOpensTheFolderOfAResult() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), sub = new File(local, "sub");
		sub.mkdir();
		write(new File(sub, "a1.txt"), 1);
		write(new File(sub, "alpha.jpg"), 1);
		zip(new File(local, "pack.zip"), "in/a1.txt", "in/alpha2.jpg").close();
		AMain main = TestApp.start(local, remote);

		find(main, "alpha", true);
		context(main, "alpha.jpg", R.string.context_both_goto);
		// Go to asks for confirmation first; OK opens sub and selects the result, which is second
		// after a1.txt, hence position 1.
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		TestApp.idle(main);
		assertTrue(main.localPage.location.getPath().equals(sub.getPath()));
		assertEquals(Arrays.asList("a1.txt", "alpha.jpg"), TestApp.names(main, R.main_id.page_local));
		assertEquals(1, list(main).getSelectedItemPosition());

		// Back leaves the folder that Go to opened, before the second search.
		press(main, KeyEvent.KEYCODE_BACK);
		find(main, "alpha", true);
		context(main, "alpha2.jpg", R.string.context_both_goto);
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		TestApp.idle(main);
		assertEquals(Arrays.asList("a1.txt", "alpha2.jpg"), TestApp.names(main, R.main_id.page_local));
		assertEquals(1, list(main).getSelectedItemPosition());
		// For a result inside the zip, Go to opens the folder "in" within the archive.
		assertTrue(main.localPage.location.isInArchive() && main.localPage.location.getPath().equals("in"));
	}

	@Test
	public void infoShowsSizesChecksumsAndArchiveDetails() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), dir = new File(local, "dir"), src = tmp.newFolder("src");
		new File(dir, "deep").mkdirs();
		write(new File(dir, "a.bin"), 100);
		write(new File(dir, "b.bin"), 200);
		write(new File(dir, "deep/c.bin"), 50);
		// The expected MD5 and CRC32 below are those of these five bytes.
		Files.write(new File(local, "hello.txt").toPath(), "hello".getBytes());
		// 100 repeats of the same 14 characters, 1400 bytes, that compress well, so the ratio
		// shown is well above zero.
		byte[] text = "hello archive ".repeat(100).getBytes();
		CRC32 crc = new CRC32();
		crc.update(text);
		// The CRC is zero-padded to 8 hex digits. The digest is read as a positive BigInteger
		// (sign 1) and padded to 32 hex digits, so leading zero bytes are kept.
		String crcHex = String.format("%08x", crc.getValue()), md5 = String.format("%032x",
				new BigInteger(1, MessageDigest.getInstance("MD5").digest(text)));
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(local, "notes.zip")));
		ZipEntry entry = new ZipEntry("n.txt");
		// The comment is checked later in the info dialog's comment row.
		entry.setComment("a note");
		zip.putNextEntry(entry);
		zip.write(text);
		zip.closeEntry();
		zip.close();
		Files.write(new File(src, "n.txt").toPath(), text);
		LocalFileSystem lfs = LocalFileSystem.getInstance();
		// Packs src, holding only n.txt with the same text, into a password archive safe.zip in
		// local; the test opens it later with "pw".
		new CompressTask(lfs.listFolder(new VfsPath(src.getPath())), new ArchiveRequest(ArchiveType.Zip, "safe.zip", "pw", 3, 6), lfs,
				new VfsPath(local.getPath())).start(null);
		AMain main = TestApp.start(local, remote);
		String yes = main.getString(R.string.common_yes), no = main.getString(R.string.common_no);

		// a folder: its size and what it holds, counted
		AlertDialog info = info(main, "dir");
		// 100 + 200 + 50 bytes gives 350, counted through deep; deep itself is the one folder,
		// among the three files.
		assertTrue(text(info, R.file_info_id.size).startsWith("350 "));
		assertEquals("1 folders, 3 files", text(info, R.file_info_id.contains));
		click(info, DialogInterface.BUTTON_NEGATIVE);
		// a file: MD5 and CRC32, its flags; a row goes to the clipboard
		info = info(main, "hello.txt");
		assertEquals("5d41402abc4b2a76b9719d911017c592", text(info, R.file_info_id.md5));
		assertEquals("3610a686", text(info, R.file_info_id.crc32));
		assertEquals(no + yes + yes + yes, flags(info));
		// Tapping the MD5 row asks for confirmation; OK puts the value on the clipboard.
		info.findViewById(R.file_info_id.md5).performClick();
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("5d41402abc4b2a76b9719d911017c592",
				((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		click(info, DialogInterface.BUTTON_NEGATIVE);
		// an entry of a plain zip: archive, compressed size, ratio, the CRC checked, the comment
		open(main, "notes.zip", null);
		info = info(main, "n.txt");
		assertEquals(new File(local, "notes.zip").getPath(), text(info, R.file_info_id.archive));
		assertTrue(text(info, R.file_info_id.asize).startsWith(entry.getCompressedSize() + " "));
		// The ratio is 100 minus the compressed share, to three decimals; for example a compressed
		// size of 70 of the 1400 bytes gives "95.000%".
		assertEquals(String.format("%1.3f%%", 100.0 - 100.0 * entry.getCompressedSize() / text.length), text(info, R.file_info_id.aratio));
		assertEquals(crcHex, text(info, R.file_info_id.acheck));
		assertEquals(crcHex, text(info, R.file_info_id.crc32));
		// Opaque green: the CRC computed from the entry agrees with the one in the archive.
		assertEquals(0xFF00FF00, ((TextView) info.findViewById(R.file_info_id.crc32)).getCurrentTextColor());
		assertEquals(md5, text(info, R.file_info_id.md5));
		assertEquals("a note", text(info, R.file_info_id.acomm));
		// An entry inside an archive is shown as readable but neither writable nor deletable.
		assertEquals(no + yes + no + no, flags(info));
		click(info, DialogInterface.BUTTON_NEGATIVE);
		// Back leaves notes.zip, so that safe.zip is listed on the page again.
		press(main, KeyEvent.KEYCODE_BACK);
		// an AES entry: its authentication code computed and checked
		open(main, "safe.zip", "pw");
		info = info(main, "n.txt");
		TextView auth = (TextView) info.findViewById(R.file_info_id.auth);
		assertEquals(View.VISIBLE, auth.getVisibility());
		assertEquals(20, auth.getText().length());
		assertEquals(0xFF00FF00, auth.getCurrentTextColor());
		// The MD5 equals the plain entry's, since both were made from the same text.
		assertEquals(md5, text(info, R.file_info_id.md5));
	}
}
