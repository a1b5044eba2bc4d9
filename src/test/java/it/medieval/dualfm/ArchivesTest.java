/*
 * Exercises the archive features of the main screen under Robolectric. It covers creating ZIP,
 * GZIP and TAR archives, browsing plain, AES and gzip files, extracting, copying entries out,
 * testing integrity, opening an entry through a temporary copy, and opening an archive from a view
 * intent. Fixture helpers build archives with java.util.zip or the library's ZipWriter. UI helpers
 * find rows, menus and dialogs, then call TestApp.idle before the checks.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.archive.ArchiveReader;
import it.medieval.library.archive.ArchiveType;
import it.medieval.library.archive.api.EntryWriter;
import it.medieval.library.fs.FsItem;
import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;
import it.medieval.library.fs.local.LocalItem;
import it.medieval.library.zip.archive.ZipWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 10: archives from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class ArchivesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// View ids of the two pages: tab 0 shows the local home and tab 1 the remote one.
	static final int LOCAL = R.main_id.page_local, REMOTE = R.main_id.page_remote;

	// Writes the text as UTF-8 and returns the same file, so a call can be used inline, as in the
	// view-intent test.
	static File write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	// Copies the stream in 4 KB chunks until read returns -1, then closes it and decodes the bytes
	// as UTF-8.
	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	static String read(File file) throws Exception {
		return read(new FileInputStream(file));
	}

	/** A plain zip with a.txt, b.txt and d/c.txt; stored entries when the comment is null. */
	static File zip(File file, String comment) throws Exception {
		// With a null comment every entry is STORED, which ZipOutputStream accepts only if size
		// and CRC are set before putNextEntry; setSize uses the char count, which equals the byte
		// count for these ASCII texts. With a comment, the entries use the default DEFLATED
		// method.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] e : new String[][] { { "a.txt", "alpha" }, { "b.txt", "bravo" }, { "d/c.txt", "charlie" } }) {
				ZipEntry entry = new ZipEntry(e[0]);
				if (comment == null) {
					CRC32 crc = new CRC32();
					crc.update(e[1].getBytes("UTF-8"));
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(e[1].length());
					entry.setCrc(crc.getValue());
				}
				out.putNextEntry(entry);
				out.write(e[1].getBytes("UTF-8"));
				out.closeEntry();
			}
			out.setComment(comment);
		}
		return file;
	}

	/** An AES-256 zip with a.txt, written by the library's own writer. */
	static File aesZip(File file, String password) throws Exception {
		// Opens the writer first, writes the 5 bytes of "alpha" through the entry, and closes the
		// entry before the writer; the other createEntry arguments are passed as they stand.
		ZipWriter writer = new ZipWriter(file);
		writer.open();
		EntryWriter entry = writer.createEntry("a.txt", password, 5, file.lastModified(), (3 << 16) | 8, 6);
		entry.write("alpha".getBytes("UTF-8"), 5);
		entry.close();
		writer.close();
		return file;
	}

	static ArchiveReader reader(File file, ArchiveType type) throws Exception {
		// Wraps the file in a LocalItem whose path is its parent folder, and opens it as the given
		// type.
		return new ArchiveReader(new LocalItem(LocalFileSystem.getInstance(), null, new VfsPath(file.getParent()), file.getName(), file), type);
	}

	static void back(AMain main) {
		// Sends a full press, down then up, and then idles; in these tests this leaves an opened
		// archive and returns to the folder listing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle(main);
	}

	/** Waits for a new dialog after the one given. */
	static AlertDialog nextDialog(final Dialog before) throws Exception {
		// Polls until the latest dialog is a different, non-null, showing one; with before null,
		// any showing dialog qualifies. The result is cast to AlertDialog.
		TestApp.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d != null && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Answers the password box that follows the given dialog. */
	static AlertDialog password(Dialog before, String password) throws Exception {
		AlertDialog box = nextDialog(before);
		((EditText) box.findViewById(R.inputbox_id.value)).setText(password);
		ok(box);
		// Returns the answered box, so a nested call waits for the box asked after it, as happens
		// after a wrong password.
		return box;
	}

	static String message() {
		// Reads the latest alert's message; String.valueOf gives "null" when it has none.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks the options menu item whose title starts with the text and waits for the task it starts. */
	static void menu(AMain main, String title) {
		// Partial titles such as "Zip" or "Paste (" rely on the prefix match.
		TestApp.menu(main, title);
		TestApp.idle(main);
	}

	/** The row of a page's current list that shows the named item. */
	static View row(AbsListView list, String name) {
		// Selecting each matching position scrolls it into view, because only laid-out rows are
		// children; with duplicates, the last match stays selected.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((FsItem) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.setSelection(i);
			}
		}
		// Runs the main looper for 100 ms so the list lays out rows for the new selection before
		// its children are searched by tag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((FsItem) list.getChildAt(i).getTag()).getName().equals(name)) {
				return list.getChildAt(i);
			}
		}
		// Fails the test when no visible row carries the name.
		throw new AssertionError("no row " + name);
	}

	static AbsListView list(AMain main, int pageId) {
		return (AbsListView) ((ViewFile) main.findViewById(pageId)).getCurrentView();
	}

	/** Clicks the named item of a list, as a tap does. */
	static void click(AbsListView list, String name) {
		View row = row(list, name);
		// The adapter position of the found row is passed both as the position and as the id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
	}

	/** Long-presses the named item of a page and picks the context menu item whose title starts with the text. */
	static void context(AMain main, int pageId, String name, String title) throws Exception {
		AbsListView list = list(main, pageId);
		list.showContextMenuForChild(row(list, name));
		// The context menu appears as a dialog whose list items are MenuItems, and
		// nextDialog(null) takes whichever dialog is showing.
		ListView items = nextDialog(null).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Titles are compared with equals, so the full text must be given, such as "Create
			// GZip".
			if (String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()).equals(title)) {
				// Builds a fresh row view from the adapter to pass to the click.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				TestApp.idle(main);
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	@Test
	public void createsArchivesOfTheSelection() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		write(new File(local, "a.txt"), "alpha");
		write(new File(local, "b.txt"), "bravo");
		zip(new File(remote, "in.zip"), null);
		new File(remote, "out").mkdir();
		AMain main = TestApp.start(local, remote);
		// ZIP of the selection from the Create menu, with an AES password, written in place
		menu(main, main.getString(R.string.menu_select_all));
		menu(main, "Zip");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.dialog_archive_id.txt_name);
		EditText pass1 = (EditText) dialog.findViewById(R.dialog_archive_id.txt_pass1);
		EditText pass2 = (EditText) dialog.findViewById(R.dialog_archive_id.txt_pass2);
		Spinner strength = (Spinner) dialog.findViewById(R.dialog_archive_id.cmb_enlvl);
		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The name box starts at "File.zip", and a blank name of one space disables OK.
		assertEquals("File.zip", name.getText().toString());
		assertTrue(ok.isEnabled());
		name.setText(" ");
		assertFalse(ok.isEnabled());
		name.setText("out.zip");
		pass1.setText("abcd");
		// With only the first password typed, the strength spinner is already enabled but OK is
		// not.
		assertTrue(strength.isEnabled());
		assertFalse(ok.isEnabled());
		pass1.setText("secret");
		// The two boxes differ only in case, which still keeps OK disabled.
		pass2.setText("secreT");
		assertFalse(ok.isEnabled());
		pass2.setText("secret");
		assertTrue(ok.isEnabled());
		strength.setSelection(1);
		ok.performClick();
		TestApp.idle(main);
		// The archive lands in the local folder the selection came from and holds only a.txt and
		// b.txt, so the count is 2.
		ArchiveReader zip = reader(new File(local, "out.zip"), ArchiveType.Zip);
		assertFalse(zip.checkPassword("secreT"));
		zip.setPassword("secret");
		assertEquals("bravo", read(zip.openEntryStream("b.txt")));
		assertEquals(2, zip.getEntryCount());
		// GZIP of one file from the item context menu
		context(main, LOCAL, "a.txt", "Create GZip");
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		TestApp.idle(main);
		// The GZIP file takes the source name plus ".gz" and sits next to the source.
		assertEquals("alpha", read(new GZIPInputStream(new FileInputStream(new File(local, "a.txt.gz")))));
		// TAR inside an archive: not writable, so the folder picker asks where
		main.getTabHost().setCurrentTab(1);
		click(list(main, REMOTE), "in.zip");
		TestApp.idle(main);
		context(main, REMOTE, "d", "Create Tar");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ok(dialog);
		// The chooser is the dialog that follows the Tar dialog; picking "out" puts d.tar in
		// remote/out.
		AlertDialog chooser = nextDialog(dialog);
		click((AbsListView) ((ViewFile) chooser.findViewById(R.dialog_chooser_id.file)).getCurrentView(), "out");
		ok(chooser);
		TestApp.idle(main);
		// The TAR keeps the folder prefix, so the entry is named d/c.txt.
		assertEquals("charlie", read(reader(new File(remote, "out/d.tar"), ArchiveType.Tar).openEntryStream("d/c.txt")));
	}

	@Test
	public void compressionOfAFileGoneMissingIsReportedAsFailed() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		write(new File(local, "a.txt"), "alpha");
		write(new File(local, "b.txt"), "bravo");
		AMain main = TestApp.start(local, remote);
		menu(main, main.getString(R.string.menu_select_all));
		menu(main, "Zip");
		// b.txt is deleted after the Zip dialog opens and before OK, so the worker meets a missing
		// source and must show its failure message.
		new File(local, "b.txt").delete();
		ok((AlertDialog) ShadowDialog.getLatestDialog());
		TestApp.idle(main);
		assertEquals(main.getString(R.string.worker_compress_message_ko), message());
	}

	@Test
	public void browsesArchives() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		zip(new File(local, "plain.zip"), "Made by the test");
		aesZip(new File(local, "secret.zip"), "secret");
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(local, "t.tgz")))) {
			out.write("tango".getBytes("UTF-8"));
		}
		AMain main = TestApp.start(local, remote);
		click(list(main, LOCAL), "plain.zip");
		TestApp.idle(main);
		// Opening a zip that has a comment first shows the comment in a dialog titled
		// archive_comm_title.
		assertEquals(main.getString(R.string.archive_comm_title), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals("Made by the test", message());
		// Entries appear with the folder d first, then the files.
		assertEquals(Arrays.asList("d", "a.txt", "b.txt"), TestApp.names(main, LOCAL));
		back(main);
		assertEquals(Arrays.asList("plain.zip", "secret.zip", "t.tgz"), TestApp.names(main, LOCAL));
		// AES zip: a wrong password is asked again, the right one opens it
		Dialog before = ShadowDialog.getLatestDialog();
		// before was captured ahead of this click, so password waits for the box this click opens.
		click(list(main, LOCAL), "secret.zip");
		// The inner call answers "wrong"; the outer call waits for the box asked again and answers
		// "secret".
		password(password(before, "wrong"), "secret");
		TestApp.idle(main);
		assertEquals(Arrays.asList("a.txt"), TestApp.names(main, LOCAL));
		back(main);
		click(list(main, LOCAL), "t.tgz");
		TestApp.idle(main);
		// The .tgz is only gzipped text with no tar inside, and it still lists exactly one item.
		assertEquals(1, TestApp.names(main, LOCAL).size());
	}

	@Test
	public void extractsAnArchive() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), out = new File(local, "out");
		zip(new File(local, "in.zip"), null);
		out.mkdir();
		AMain main = TestApp.start(local, remote);
		context(main, LOCAL, "in.zip", main.getString(R.string.context_both_aextract));
		// Extract opens the folder chooser directly, and OK after picking "out" extracts there.
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		click((AbsListView) ((ViewFile) chooser.findViewById(R.dialog_chooser_id.file)).getCurrentView(), "out");
		ok(chooser);
		TestApp.idle(main);
		assertEquals("alpha", read(new File(out, "a.txt")));
		// The nested entry recreates its folder d under out.
		assertEquals("charlie", read(new File(out, "d/c.txt")));
	}

	@Test
	public void copiesEntriesOutOfAnArchive() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		zip(new File(local, "in.zip"), null);
		AMain main = TestApp.start(local, remote);
		click(list(main, LOCAL), "in.zip");
		TestApp.idle(main);
		// "Copy to #2" copies straight into the other page's folder, while the plain copy item
		// needs a paste on tab 1, found by its "Paste (" prefix.
		context(main, LOCAL, "a.txt", "Copy to #2");
		assertEquals("alpha", read(new File(remote, "a.txt")));
		context(main, LOCAL, "b.txt", main.getString(R.string.context_both_copy));
		main.getTabHost().setCurrentTab(1);
		menu(main, "Paste (");
		assertEquals("bravo", read(new File(remote, "b.txt")));
		assertEquals(Arrays.asList("a.txt", "b.txt"), TestApp.names(main, REMOTE));
	}

	@Test
	public void testsGoodAndDamagedArchives() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		// good: the writer's AES zip, whose small entry (AE-2) stores no CRC32; bad: a stored entry altered
		aesZip(new File(local, "good.zip"), "secret");
		byte[] bytes = Files.readAllBytes(zip(new File(local, "bad.zip"), null).toPath());
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset. Since the
		// entries are stored, "bravo" appears raw, and its last byte at offset 4 becomes 'e', so
		// the data no longer matches the recorded CRC.
		bytes[new String(bytes, "ISO-8859-1").indexOf("bravo") + 4] = 'e';
		Files.write(new File(local, "bad.zip").toPath(), bytes);
		AMain main = TestApp.start(local, remote);
		Dialog before = ShadowDialog.getLatestDialog();
		click(list(main, LOCAL), "good.zip");
		// good.zip is AES, so opening it asks for the password first.
		password(before, "secret");
		TestApp.idle(main);
		menu(main, main.getString(R.string.menu_local_test));
		assertEquals(main.getString(R.string.dialog_test_noerror), message());
		back(main);
		click(list(main, LOCAL), "bad.zip");
		TestApp.idle(main);
		menu(main, main.getString(R.string.menu_local_test));
		assertEquals(main.getString(R.string.dialog_test_completed), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The report starts with the damaged entry's name, b.txt, followed by a colon and a
		// newline.
		assertTrue(message(), message().startsWith("b.txt:\n"));
	}

	@Test
	public void opensAFileInsideAnArchiveThroughATemporaryCopy() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		zip(new File(local, "in.zip"), null);
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		ActivityController<AMain> controller = Robolectric.buildActivity(AMain.class, TestApp.launcher()).setup();
		AMain main = controller.get();
		TestApp.idle(main);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		ComponentName viewer = new ComponentName("test.viewer", "test.viewer.View");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		click(list(main, LOCAL), "in.zip");
		TestApp.idle(main);
		click(list(main, LOCAL), "a.txt");
		TestApp.idle(main);
		// The started intent points at a copy of the entry on disk, which must hold the entry's
		// text.
		Intent started = shadowOf((android.app.Activity) main).getNextStartedActivity();
		assertEquals("text/plain", started.getType());
		File copy = new File(started.getData().getPath());
		assertEquals("alpha", read(copy));
		// A pause and resume of AMain removes the temporary copy.
		controller.pause().resume();
		assertFalse(copy.exists());
	}

	/** Answers the _data column for any content URI: the path after the authority. */
	public static final class DataProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}

		/**
		 * The remaining operations do nothing: no type, no insert, and nothing deleted or updated.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Intent view(Uri uri, String type) {
		// Turns the launcher intent into ACTION_VIEW with the given data and type; a null type
		// leaves only the URI.
		return TestApp.launcher().setAction(Intent.ACTION_VIEW).setDataAndType(uri, type);
	}

	@Test
	public void opensAnArchiveGivenByAViewIntent() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		// The file "in" has no .zip extension, yet given with the application/zip type it still
		// opens as a zip.
		File in = zip(new File(remote, "in"), null), notes = write(new File(remote, "notes.txt"), "n");
		zip(new File(remote, "in.zip"), null);
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		AMain main = TestApp.start(view(Uri.fromFile(in), "application/zip"));
		assertEquals(Arrays.asList("d", "a.txt", "b.txt"), TestApp.names(main, LOCAL));
		// Registers the provider under test.data, so the content URI resolves through its _data
		// column to remote/in.zip, which is then opened with no type.
		Robolectric.setupContentProvider(DataProvider.class, "test.data");
		main = TestApp.start(view(Uri.parse("content://test.data" + new File(remote, "in.zip").getPath()), null));
		assertEquals(Arrays.asList("d", "a.txt", "b.txt"), TestApp.names(main, LOCAL));
		TestApp.start(view(Uri.fromFile(new File(remote, "none.zip")), "application/zip"));
		// A missing file and a non-archive file each end with an error message, checked word for
		// word.
		assertEquals("File \"" + new File(remote, "none.zip").getPath() + "\" does not exists.", message());
		TestApp.start(view(Uri.fromFile(notes), "text/plain"));
		assertEquals("Can't find archive file type.", message());
	}
}
