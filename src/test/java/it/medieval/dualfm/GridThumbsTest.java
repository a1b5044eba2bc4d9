/*
 * Robolectric tests for the file pages' grid view, run through AMain as a user would. They cover
 * where each thumbnail comes from (a fresh decode, a saved cache file, or album art found through
 * a fake media provider), the loader thread stopping on exit, grid zoom limits, the cache trim at
 * exit, and the ongoing notification and wake lock during a paste. They also check that files
 * copied out of an archive reach the media scanner. Static state in the Media provider is cleared
 * by each test that relies on it, before AMain starts.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.FsItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Issue 12: grid thumbnails, zoom, the thumbnail cache, the transfer notification, media scan and wake lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class GridThumbsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The system's media provider, as far as MediaScannerConnection and the thumbnail scanner use it. */
	public static class Media extends ContentProvider {
		/**
		 * Maps a URI path suffix to the single row returned for it; the values are placed in the
		 * order of whatever columns the caller asks for, because the column names themselves are
		 * ignored.
		 */
		static final Map<String, Object[]> rows = new HashMap<String, Object[]>();
		/**
		 * Every arg passed to call is recorded here, so a test can wait for a path to show up; the
		 * list is safe to read on the test thread while another thread adds to it.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The first entry whose key ends the URI path wins, e.g. a query on a path ending in
			// audio/media gets the song row; any URI with no matching key gets null instead of an
			// empty cursor.
			for (Map.Entry<String, Object[]> e : rows.entrySet()) {
				if (uri.getPath().endsWith(e.getKey())) {
					MatrixCursor cursor = new MatrixCursor(columns);
					cursor.addRow(e.getValue());
					return cursor;
				}
			}
			return null;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The arg of every call is taken to be a path to scan; the method name is ignored, and
			// the empty Bundle stands for success.
			scanned.add(arg);
			return new Bundle();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// Writes a solid red PNG of the given size, so a test can tell thumbnails apart by width
	// alone; fails the test if compression returns false.
	static void png(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}

	static AbsListView list(AMain main) {
		// Advances the main looper clock by 100 ms so posted layout and adapter work runs before
		// the current view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (AbsListView) ((ViewFile) main.findViewById(R.main_id.page_local)).getCurrentView();
	}

	/** The bitmap that the local page's row of the named entry shows. */
	static Bitmap shown(AMain main, String name) {
		AbsListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's tag must be the FsItem it shows and its image a BitmapDrawable; anything
			// else ends in a ClassCastException rather than the AssertionError below.
			if (name.equals(((FsItem) list.getChildAt(i).getTag()).getName())) {
				return ((BitmapDrawable) ((ImageView) list.getChildAt(i).findViewById(R.grid_item_id.image)).getDrawable()).getBitmap();
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void gridShowsThumbnailsOfImagesFromTheCacheAndOfMediaFromMediaStore() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		File fresh = new File(local, "fresh.png"), cached = new File(local, "cached.png"), song = new File(local, "song.mp3");
		File art = tmp.newFile("art.png");
		png(fresh, 40, 30);
		png(cached, 40, 30);
		png(art, 10, 10);
		Files.write(song.toPath(), new byte[] { 1 });
		File dir = new File(ThumbnailManager.getThumbnailPath());
		// saved on an earlier run
		png(new File(dir, ThumbnailManager.keyFor(cached)), 8, 6);
		Media.rows.clear();
		// The audio row and the album row share id 7, which links song.mp3 to art.png, the 10x10
		// image expected as its thumbnail.
		Media.rows.put("audio/media", new Object[] { 7L, song.getPath() });
		Media.rows.put("audio/albums", new Object[] { 7L, art.getPath() });
		Robolectric.setupContentProvider(Media.class, "media");
		// a new process: the media store was not scanned in the last 20 minutes
		ReflectionHelpers.setStaticField(Class.forName("it.medieval.dualfm.media.ThumbnailScanner"), "lastScanTime", 0L);

		AMain main = TestApp.start(local, remote);
		TestApp.menu(main, main.getString(R.string.menu_both_view_switch_grid));
		// Waits for the loader to finish every visible item before any row is inspected.
		TestApp.await(() -> !main.localPage.thumbnails.isStarted());

		assertTrue(list(main) instanceof GridView);
		// 40 is the source width, so fresh.png was decoded from the file and, as the next line
		// checks, also saved to the cache under its key.
		assertEquals(40, shown(main, "fresh.png").getWidth());
		assertTrue(new File(dir, ThumbnailManager.keyFor(fresh)).exists());
		assertEquals(8, shown(main, "cached.png").getWidth());
		assertEquals(10, shown(main, "song.mp3").getWidth());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void managerKnowsItsLoaderRunsAndStopsIt() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		File image = new File(local, "late.png");
		png(image, 40, 30);
		// The static cache object is the lock the loader takes, so holding it here keeps the
		// loader blocked while the activity exits.
		Object cache = ReflectionHelpers.getStaticField(ThumbnailManager.class, "bitmapCache");
		AMain main;
		Thread loader;
		// the loader waits for the cache at its first item
		synchronized (cache) {
			main = TestApp.start(local, remote);
			assertTrue(main.localPage.thumbnails.isStarted());
			// Grabs the loader thread before exit so it can still be joined after the manager
			// drops it.
			loader = ((AtomicReference<Thread>) ReflectionHelpers.getField(main.localPage.thumbnails, "worker")).get();
			TestApp.menu(main, main.getString(R.string.menu_common_exit));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(main.isFinishing());
			// The manager must report stopped while the loader is still blocked on the cache lock.
			assertFalse(main.localPage.thumbnails.isStarted());
		}
		// Once the lock is released the loader gets up to 10 s to end; being dead, with no
		// thumbnail saved for late.png, shows it quit instead of finishing its item.
		loader.join(10000);
		assertFalse(loader.isAlive());
		assertFalse(new File(ThumbnailManager.getThumbnailPath(), ThumbnailManager.keyFor(image)).exists());
	}

	@Test
	public void zoomRunsFromOneToSevenInGridView() throws Exception {
		AMain main = TestApp.start(tmp.newFolder("local"), tmp.newFolder("remote"));
		View controls = main.findViewById(R.main_id.zoom);
		assertEquals(View.GONE, controls.getVisibility());
		TestApp.menu(main, main.getString(R.string.menu_both_view_switch_grid));
		assertEquals(View.VISIBLE, controls.getVisibility());
		View in = controls.findViewById(Resources.getSystem().getIdentifier("zoomIn", "id", "android"));
		View out = controls.findViewById(Resources.getSystem().getIdentifier("zoomOut", "id", "android"));
		GridView grid = (GridView) list(main);
		// The grid opens at 4 columns; three zoom-in clicks take it 4, 3, 2, 1, where zoom-in
		// turns off, and six zoom-out clicks take it from 1 to 7, where zoom-out turns off.
		assertEquals(4, grid.getNumColumns());
		assertTrue(in.isEnabled() && out.isEnabled());
		for (int i = 0; i < 3; i++) {
			in.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getNumColumns());
		assertFalse(in.isEnabled());
		for (int i = 0; i < 6; i++) {
			out.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, grid.getNumColumns());
		assertTrue(in.isEnabled());
		assertFalse(out.isEnabled());
		TestApp.menu(main, main.getString(R.string.menu_both_view_switch_list));
		assertEquals(View.GONE, controls.getVisibility());
	}

	@Test
	public void exitTrimsTheThumbnailCacheToItsSizeKeepingTheNewest() throws Exception {
		File dir = new File(ThumbnailManager.getThumbnailPath());
		File[] thumbs = new File[3];
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			// Names built from this three-number pattern are what the exit trim counts; other.bin
			// below, though the oldest file of all, is expected to survive because its name does
			// not match.
			thumbs[i] = new File(dir, String.format("%08d-%016d-%016d", i, now, 0));
			Files.write(thumbs[i].toPath(), new byte[600 * 1024]);
			// Ages of 1, 2 and 3 hours for thumbs 0, 1 and 2, each 600 KB, so with cache_size 1
			// the trim is expected to keep the two newest and delete thumbs[2].
			thumbs[i].setLastModified(now - (i + 1) * 3600000L);
		}
		File other = new File(dir, "other.bin");
		Files.write(other.toPath(), new byte[600 * 1024]);
		other.setLastModified(now - 9 * 3600000L);
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		Prefs.putString("cache_size", "1");
		AMain main = TestApp.start(TestApp.launcher());

		TestApp.menu(main, main.getString(R.string.menu_common_exit));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The trim runs on BackgroundRunner, so the assertions wait until it clears its runner.
		TestApp.await(() -> BackgroundRunner.runner.get() == null);

		assertTrue(thumbs[0].exists() && thumbs[1].exists());
		assertFalse(thumbs[2].exists());
		assertTrue(other.exists());
	}

	/** Local a.txt and remote a.txt, with other contents. */
	static void pair(File local, File remote) throws Exception {
		// Different contents in files of the same name make the paste stop and ask about a.txt.
		Files.write(new File(local, "a.txt").toPath(), "new".getBytes());
		Files.write(new File(remote, "a.txt").toPath(), "old".getBytes());
	}

	/** Copies everything to page 2, and waits until the paste asks what to do with a.txt. */
	static AlertDialog pasteUntilConflict(AMain main) throws Exception {
		TestApp.menu(main, main.getString(R.string.menu_select_all));
		TestApp.menu(main, "Copy to #2");
		String skip = main.getString(R.string.dialog_coll_btn_skip);
		// The conflict dialog is recognised by its neutral button reading the skip text, since
		// other AlertDialogs may show first.
		TestApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& skip.equals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString()));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void pasteShowsAnOngoingNotificationThatLeadsBackToTheProgram() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		pair(local, remote);
		AMain main = TestApp.start(local, remote);
		AlertDialog conflict = pasteUntilConflict(main);
		ShadowNotificationManager notes = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// Exactly one notification, flagged ongoing, exists while the paste is paused at the
		// conflict.
		assertEquals(1, notes.size());
		Notification note = notes.getAllNotifications().get(0);
		assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		conflict.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // overwrite
		TestApp.idle(main);
		assertEquals("new", new String(Files.readAllBytes(new File(remote, "a.txt").toPath())));
		// The notification is cancelled when the paste ends, but the Notification object kept
		// above still carries its content view and intent, which are checked next.
		assertEquals(0, notes.size());
		View view = note.contentView.apply(main, new FrameLayout(main));
		assertEquals("a.txt", ((TextView) view.findViewById(R.nop_transfer_id.file)).getText().toString());
		// The percent field holds digits followed by a percent sign, such as 100%.
		assertTrue(((TextView) view.findViewById(R.nop_transfer_id.percent)).getText().toString().matches("\\d+%"));

		// Firing the content intent must start AMain, so the notification leads back into the
		// program.
		note.contentIntent.send();
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AMain.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void powerSettingHoldsTheWakeLockWhileATaskRuns() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote");
		pair(local, remote);
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		ActivityController<AMain> controller = TestApp.startController(TestApp.launcher());
		AMain main = controller.get();
		AlertDialog conflict = pasteUntilConflict(main);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The paste holds the most recent wake lock while it waits on the conflict dialog and
		// releases it once skip ends the task.
		assertTrue(lock.isHeld());
		conflict.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // skip
		TestApp.idle(main);
		assertFalse(lock.isHeld());

		// the power lock turned off in the settings
		main.getSharedPreferences("it.medieval.dualfm_preferences", Context.MODE_PRIVATE).edit().putBoolean("power_lock", false).commit();
		// The pause and resume cycle is what this test uses to let the changed power_lock setting
		// take effect before the second paste.
		controller.pause().resume();
		conflict = pasteUntilConflict(main);
		// The same lock object is checked again; with the setting off the second paste must leave
		// it released.
		assertFalse(lock.isHeld());
		conflict.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestApp.idle(main);
	}

	@Test
	public void filesCopiedFromAnArchiveGoToTheMediaScanner() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), zip = new File(local, "z.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The archive holds one entry, b.txt, so select all on the opened archive copies just
			// that file.
			out.putNextEntry(new ZipEntry("b.txt"));
			out.write("bravo".getBytes());
		}
		Media.scanned.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		// opened from another program
		AMain main = TestApp.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip")
				.setClassName(RuntimeEnvironment.getApplication(), AMain.class.getName()));
		TestApp.menu(main, main.getString(R.string.menu_select_all));
		TestApp.menu(main, "Copy to #2");
		TestApp.idle(main);

		File copy = new File(remote, "b.txt");
		assertTrue(copy.exists());
		// The scan request arrives through Media.call after the copy, possibly later, so the test
		// polls for the copy's absolute path.
		TestApp.await(() -> Media.scanned.contains(copy.getAbsolutePath()));
	}
}
