package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the settings screen, opened from AMain's menu, and AMain applying its settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picks AMain's options menu item with the given title; answers the activity it started. */
	static Intent fromMenu(AMain main, int titleId) {
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (main.getString(titleId).equals(String.valueOf(item.getTitle()))) {
				main.onOptionsItemSelected(item);
			}
		}
		return shadowOf(main).getNextStartedActivity();
	}

	/** Clicks the row of the given item in a list. */
	static void clickRow(AdapterView<?> list, Object wanted) {
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item == wanted || (item instanceof FsItem && ((FsItem) item).getName().equals(wanted))) {
				list.performItemClick(adapter.getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + wanted);
	}

	static ASettings openSettings(AMain main) {
		Intent intent = fromMenu(main, R.string.menu_common_settings);
		assertEquals(ASettings.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ASettings.class, intent).setup().get();
	}

	@Test
	public void settingsAreStoredAndAppliedOnResume() throws Exception {
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), home = new File(local, "home");
		home.mkdir();
		new File(local, ".hidden").createNewFile();
		new File(home, "in_home.txt").createNewFile();
		TestApp.passAdCheck();
		TestApp.setHomes(local, remote);
		RuntimeEnvironment.getApplication().getSharedPreferences("it.medieval.dualfm_preferences", 0).edit()
				.putBoolean("fsys_lhidden", false).putBoolean("ui_tshort", false).commit();
		ActivityController<AMain> controller = Robolectric.buildActivity(AMain.class, TestApp.launcher()).setup();
		AMain main = controller.get();
		TestApp.idle(main);
		View title = main.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		assertFalse(AMainTest.names(main, R.main_id.page_local).contains(".hidden"));
		assertEquals(View.VISIBLE, title.getVisibility());

		controller.pause();
		ASettings settings = openSettings(main);
		ListView list = settings.getListView();
		clickRow(list, settings.findPreference("fsys_lhidden"));
		clickRow(list, settings.findPreference("ui_tshort"));
		clickRow(list, settings.findPreference("home_local"));
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		clickRow((AdapterView<?>) ((ViewFile) chooser.findViewById(R.dialog_chooser_id.file)).getCurrentView(), "home");
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Prefs.getBoolean("fsys_lhidden"));
		assertTrue(Prefs.isShortToast());
		assertEquals(home.getPath(), Prefs.getPath("home_local"));
		assertEquals(home.getPath(), settings.findPreference("home_local").getSummary());
		settings.finish();

		controller.resume();
		TestApp.idle(main);
		assertTrue(AMainTest.names(main, R.main_id.page_local).contains(".hidden"));
		assertEquals(View.GONE, title.getVisibility());
		main.getTabWidget().getChildAt(0).findViewById(R.main_id.home).performClick();
		TestApp.idle(main);
		assertEquals(home.getPath(), main.getTitle().toString());
	}

	@Test
	public void clearCacheEmptiesTheThumbnailFolder() throws Exception {
		File thumbs = new File(ThumbnailManager.isEmpty());
		thumbs.mkdirs();
		new File(thumbs, "qeoooooo-oooooooooooooooo-oooooooooooooooo").createNewFile();
		TestApp.passAdCheck();
		TestApp.setHomes(tmp.newFolder("local"), tmp.newFolder("remote"));
		ASettings settings = openSettings(TestApp.start(TestApp.launcher()));

		settings.clearCacheButton.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Thread job = BackgroundRunner.runner.get();
		if (job != null) {
			job.join(10000);
		}
		assertFalse(settings.clearCacheButton.isEnabled());
		assertEquals(0, thumbs.list().length);
	}
}
