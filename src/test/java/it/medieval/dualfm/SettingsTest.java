/*
 * Drives AMain and ASettings together under Robolectric, with the tab classes replaced by the
 * RealTabs shadows. The helpers fill a RoboMenu from AMain, select items by their shown title and
 * click list rows through the adapter. The first test changes three settings while AMain is
 * paused, then resumes it and checks that hidden files, tab height and the home button follow
 * them. The second test seeds the thumbnail folder and empties it through the clear-cache button,
 * waiting on BackgroundRunner's job before and after.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.medieval.dualfm.files.ViewFile;
import it.medieval.dualfm.media.ThumbnailManager;
import it.medieval.library.fs.FsItem;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the settings screen, opened from AMain's menu, and AMain applying its settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class SettingsTest {

	// A fresh folder per test; its subfolders become the two pages' home folders.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picks AMain's options menu item with the given title; answers the activity it started. */
	static Intent fromMenu(AMain main, int titleId) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are compared as strings, so a styled CharSequence title still matches; every
			// matching item is selected, not only the first.
			if (main.getString(titleId).equals(String.valueOf(item.getTitle()))) {
				main.onOptionsItemSelected(item);
			}
		}
		// The intent is taken off Robolectric's queue of started activities, so a second call
		// would not return it again.
		return shadowOf((Activity) main).getNextStartedActivity();
	}

	/** Clicks the row of the given item in a list. */
	static void clickRow(AdapterView<?> list, Object wanted) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Preference rows match by identity and file rows by FsItem name, so one helper serves
			// both the settings list and the folder chooser.
			if (item == wanted || (item instanceof FsItem && ((FsItem) item).getName().equals(wanted))) {
				// adapter.getView builds a row view even when the list has no laid-out children;
				// the position also serves as the id.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + wanted);
	}

	/** Waits for the background job on the thumbnail folder, if one runs (a closed AMain starts one too). */
	static void awaitJob() throws InterruptedException {
		// The runner holds the job thread or null; the 10 s join keeps a stuck job from hanging
		// the test.
		Thread job = BackgroundRunner.runner.get();
		if (job != null) {
			job.join(10000);
		}
	}

	// Checks that the settings item targets ASettings, then builds that activity from the same
	// intent and runs setup so its preference list exists.
	static ASettings openSettings(AMain main) {
		Intent intent = fromMenu(main, R.string.menu_common_settings);
		assertEquals(ASettings.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ASettings.class, intent).setup().get();
	}

	@Test
	public void settingsAreStoredAndAppliedOnResume() throws Exception {
		// home sits inside local so the folder chooser has a row named home to click.
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), home = new File(local, "home");
		home.mkdir();
		// fsys_lhidden is stored false below, so .hidden stays out of the listing until that
		// setting flips.
		new File(local, ".hidden").createNewFile();
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		RuntimeEnvironment.getApplication().getSharedPreferences("it.medieval.dualfm_preferences", 0).edit()
				.putBoolean("fsys_lhidden", false).putBoolean("ui_tshort", false).commit();
		ActivityController<AMain> controller = TestApp.startController(TestApp.launcher());
		AMain main = controller.get();
		View tab = main.getTabWidget().getChildAt(0);
		// The tab's height before the change, the base for the scaled height checked after resume.
		int height = tab.getLayoutParams().height;
		assertFalse(TestApp.names(main, R.main_id.page_local).contains(".hidden"));

		controller.pause();
		ASettings settings = openSettings(main);
		ListView list = settings.getListView();
		// Each of the first two clicks turns a stored false into true; the home_local click opens
		// the folder chooser dialog read next.
		clickRow(list, settings.findPreference("fsys_lhidden"));
		clickRow(list, settings.findPreference("ui_tshort"));
		clickRow(list, settings.findPreference("home_local"));
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		clickRow((AdapterView<?>) ((ViewFile) chooser.findViewById(R.dialog_chooser_id.file)).getCurrentView(), "home");
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the dialog's button run before the stored values are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Prefs.getBoolean("fsys_lhidden"));
		assertTrue(Prefs.isCompactTabs());
		assertEquals(home, new File(Prefs.getPath("home_local")));
		settings.finish();

		controller.resume();
		TestApp.idle(main);
		assertTrue(TestApp.names(main, R.main_id.page_local).contains(".hidden"));
		// Compact tabs scale the old height by the text scale, truncated by the int cast: 48 px at
		// 0.75 gives 36.
		assertEquals((int) (height * Prefs.getTextScale()), tab.getLayoutParams().height);
		tab.findViewById(R.main_id.home).performClick();
		TestApp.idle(main);
		assertEquals(home, new File(main.getTitle().toString()));
	}

	@Test
	public void clearCacheEmptiesTheThumbnailFolder() throws Exception {
		File thumbs = new File(ThumbnailManager.getThumbnailPath());
		thumbs.mkdirs();
		new File(thumbs, "qeoooooo-oooooooooooooooo-oooooooooooooooo").createNewFile();
		ASettings settings = openSettings(TestApp.start(tmp.newFolder("local"), tmp.newFolder("remote")));

		// Lets the job that starting AMain began finish first, so it doesn't run alongside the
		// clear.
		awaitJob();
		settings.clearCacheButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		awaitJob();
		// Read only after the clear's job has ended, when the button must be disabled and the
		// folder must hold no files.
		assertFalse(settings.clearCacheButton.isEnabled());
		assertEquals(0, thumbs.list().length);
	}
}
