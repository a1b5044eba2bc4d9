/*
 * Shared support for driving AMain under Robolectric. Robolectric keeps static fields between
 * tests but gives each test a new application, so every start first destroys the AMain built last
 * and clears the static preference, bookmark and wake-lock holders by reflection. The call order
 * is passAdCheck, then setHomes, then startController, which start(File, File) bundles. After
 * starting, idle and await pump the main looper until the pages' tasks end or a condition holds,
 * and the menu, list, row and names helpers act on the pages and the options menu as a user would.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.admob.android.ads.az;

import it.medieval.dualfm.cache.KeyDecoder;
import it.medieval.dualfm.files.ViewFile;
import it.medieval.library.fs.FsItem;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Shared set-up for tests through AMain: the ad check, the home folders, the start. */
public final class TestApp {

	/** The bytes that AMain.checkLicense hides, as AMain writes them. */
	private static final String HIDDEN = "YTE0YzY4MWUzNjRjM2M3";

	/** Sets the ad stand-in's id to what AMain's check compares with, through the same decoder. */
	public static void passAdCheck() {
		// Runs before AMain is built, since AMain's check happens as it starts.
		az.setId(new String(KeyDecoder.decode(HIDDEN.getBytes())));
	}

	/** The AMain that start built last, destroyed by close or the next start. */
	private static ActivityController<AMain> last;

	/**
	 * Drops the preferences that Prefs and Bookmarks keep in static fields: Robolectric keeps statics
	 * from test to test but gives each test a new application with new preferences.
	 */
	private static void resetStatics() {
		try {
			// Prefs holds its preferences in an AtomicReference, which is emptied in place;
			// Bookmarks has a plain field that is nulled and a list that is cleared.
			Field f = Prefs.class.getDeclaredField("prefs");
			f.setAccessible(true);
			((AtomicReference<?>) f.get(null)).set(null);
			f = Bookmarks.class.getDeclaredField("prefs");
			f.setAccessible(true);
			f.set(null, null);
			f = Bookmarks.class.getDeclaredField("entries");
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
			// WakeLocks then makes its locks anew from this test's PowerManager (ShadowPowerManager.getLatestWakeLock).
			f = WakeLocks.class.getDeclaredField("powerManager");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException ex) {
			// A renamed or retyped field fails set-up here instead of letting the test run on
			// stale state.
			throw new AssertionError(ex);
		}
	}

	/** Points the home folders of both pages at the supplied folders. */
	public static void setHomes(File local, File remote) {
		// Resetting first makes Prefs.init bind to this test's application instead of one kept
		// from an earlier test.
		resetStatics();
		Prefs.init(RuntimeEnvironment.getApplication());
		Prefs.setPath("home_local", local.getPath());
		Prefs.setPath("home_remote", remote.getPath());
	}

	/** Passes the ad check, points the home folders at the supplied folders and starts AMain from the launcher. */
	public static AMain start(File local, File remote) {
		passAdCheck();
		setHomes(local, remote);
		return start(launcher());
	}

	/** The intent with which the launcher starts the program. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), AMain.class.getName());
	}

	/** Starts AMain as Android would and waits until both pages have loaded. */
	public static AMain start(Intent intent) {
		return startController(intent).get();
	}

	/** As start, giving the controller that drives AMain's life cycle. */
	public static ActivityController<AMain> startController(Intent intent) {
		// The previous AMain is destroyed before the statics are reset, so nothing it holds
		// outlives the reset.
		close();
		resetStatics();
		// setup drives the activity through create, start, resume and visible, as a launch would.
		last = Robolectric.buildActivity(AMain.class, intent).setup();
		idle(last.get());
		return last;
	}

	/** Destroys the AMain that start built last, if any (which stops its stream server). */
	public static void close() {
		if (last != null) {
			try {
				// Any failure while tearing down is ignored, so last is always cleared and the
				// next start can go on.
				last.pause().stop().destroy();
			} catch (Throwable ex) {
			}
			last = null;
		}
	}

	/** Runs the main looper until neither page has a task running. */
	public static void idle(AMain main) {
		// At most about 20 s: each pass runs queued looper work and stops once pages 1 and 2 are
		// both idle; the final idle runs whatever the tasks posted as they ended.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (!main.isPageBusy(1) && !main.isPageBusy(2)) {
				break;
			}
			try {
				// The pause gives page tasks on other threads time to progress between passes.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (up to 10 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// A condition still false after 10 s fails the test with this message.
		assertTrue("waited in vain", condition.getAsBoolean());
	}

	/** Picks the options menu item (or submenu item) whose title starts with the text; a task it starts may still run. */
	public static void menu(AMain main, String title) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// Preparing the menu as well sets the enabled and visible states a user would see; the
		// chosen item must be both.
		main.onPrepareOptionsMenu(menu);
		MenuItem found = find(menu, title);
		assertTrue(title, found != null && found.isEnabled() && found.isVisible());
		main.onOptionsItemSelected(found);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Submenus are searched depth first and a matching submenu item wins over its parent:
			// for title Copy, an item Copy to inside a submenu Edit is returned, not Edit.
			MenuItem item = menu.getItem(i), sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (sub != null || String.valueOf(item.getTitle()).startsWith(title)) {
				return (sub != null) ? sub : item;
			}
		}
		return null;
	}

	/** A page's current list (or grid). */
	public static AbsListView list(AMain main, int pageId) {
		return (AbsListView) ((ViewFile) main.findViewById(pageId)).getCurrentView();
	}

	/** The row of the list that shows the named entry, once the main looper has run. */
	public static View row(AbsListView list, String name) {
		// Idling first lets pending adapter updates reach the list; only existing child rows are
		// searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((FsItem) list.getChildAt(i).getTag()).getName())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Names of the entries that a page's current view lists, in order. */
	public static List<String> names(AMain main, int pageId) {
		// The adapter is read instead of the child views, so entries past the visible rows are
		// included.
		Adapter adapter = ((AdapterView<?>) ((ViewFile) main.findViewById(pageId)).getCurrentView()).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((FsItem) adapter.getItem(i)).getName());
		}
		return names;
	}
}
