/*
 * Opens the About screen from AMain's menu and checks that its single text shows the app name and
 * the package version. It then picks languages through the settings screen and ALanguage, and
 * checks that each choice is stored in Prefs and reaches the application's configuration once
 * AMain resumes.
 */
package it.medieval.dualfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Issue 6: the About screen from AMain's menu, and the language picked in ALanguage. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.TabActivityShadow.class, RealTabs.TabHostShadow.class, RealTabs.TabSpecShadow.class })
public class AboutLanguageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Picking a language sets the JVM's default locale, which Robolectric keeps for the next tests. */
	private final Locale before = Locale.getDefault();

	// Runs after each test, so a locale picked in one test never carries into the next; before is
	// read when JUnit creates the test instance.
	@After
	public void restoreDefaultLocale() {
		Locale.setDefault(before);
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		AMain main = TestApp.start(tmp.newFolder("local"), tmp.newFolder("remote"));

		Intent intent = SettingsTest.fromMenu(main, R.string.menu_common_about);
		AAbout about = Robolectric.buildActivity(AAbout.class, intent).setup().get();
		// The About screen's view is the first child of the content frame, cast to TextView.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertEquals(main.getString(R.string.app_name) + " " + version, text.getText().toString());
	}

	/** Opens ALanguage from the settings screen and clicks the flag of the given locale. */
	static ALanguage pick(AMain main, Locale locale) {
		ASettings settings = SettingsTest.openSettings(main);
		SettingsTest.clickRow(settings.getListView(), settings.findPreference("language"));
		ALanguage language = Robolectric.buildActivity(ALanguage.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) ((ViewGroup) language.findViewById(android.R.id.content)).getChildAt(0);
		// Clicks every flag whose tag matches; a null locale selects the untagged flag, which
		// stands for the system language.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View flag = grid.getChildAt(i);
			if (locale == null ? flag.getTag() == null : locale.equals(flag.getTag())) {
				flag.performClick();
			}
		}
		// Picking a flag must close ALanguage.
		assertTrue(language.isFinishing());
		return language;
	}

	@Test
	public void pickedLanguageIsStoredAndApplied() throws Exception {
		TestApp.passAdCheck();
		TestApp.setHomes(tmp.newFolder("local"), tmp.newFolder("remote"));
		ActivityController<AMain> controller = TestApp.startController(TestApp.launcher());
		AMain main = controller.get();

		// AMain is paused while ALanguage is in front and resumed afterwards, and the applied
		// locale is checked only after the resume and an idle.
		controller.pause();
		pick(main, new Locale("it"));
		assertEquals(new Locale("it"), Prefs.getLocale());
		controller.resume();
		TestApp.idle(main);
		assertEquals(new Locale("it"), main.getApplicationContext().getResources().getConfiguration().locale);

		controller.pause();
		pick(main, null);
		// Picking the untagged flag clears the stored locale, and the configuration then falls
		// back to the system locale.
		assertNull(Prefs.getLocale());
		controller.resume();
		TestApp.idle(main);
		assertEquals(LocaleUtils.getSystemLocale(), main.getApplicationContext().getResources().getConfiguration().locale);
		// one made with no context has applied no locale yet
		assertTrue(new LocaleSettings().applyLocale(main, null));
	}
}
