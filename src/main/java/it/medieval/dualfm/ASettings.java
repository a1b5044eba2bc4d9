/*
 * Settings activity built from R.xml.settings plus a footer button that clears the thumbnail
 * cache. Most keys are edited by the stock preferences. onPreferenceTreeClick takes over the home
 * folders, the text scale and the language. refreshPreferences writes into the summaries the
 * values those preferences cannot show themselves.
 */
package it.medieval.dualfm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import it.medieval.library.fs.VfsPath;
import it.medieval.library.fs.local.LocalFileSystem;

/**
 * Settings screen. The preference screen edits the keys that {@link Prefs} reads; the home
 * folders, the compact tab scale, the language and the thumbnail cache clearing go through
 * their own dialogs and activity.
 */
public final class ASettings extends PreferenceActivity implements View.OnClickListener {

	/** Clear thumbnail cache button, disabled by {@link ClearCacheListener} once the job starts. */
	View clearCacheButton;

	/** Builds the preference screen and the clear cache button. */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Prefs must be ready before refreshPreferences reads the scale and the home folders
		// below.
		Prefs.init(this);
		addPreferencesFromResource(R.xml.settings);
		Button button = new Button(this);
		button.setText(R.string.cfg_cache_clear);
		button.setOnClickListener(this);
		// Added as a footer of the list, so it scrolls below the last preference.
		getListView().addFooterView(button);
		clearCacheButton = button;
		refreshPreferences();
	}

	/** Shows the values that no preference of the screen displays by itself. */
	final void refreshPreferences() {
		// The scale is shown as a percentage with one decimal: 1.25 shows "125.0%" and 0.8 shows
		// "80.0%".
		findPreference("ui_tsperc").setSummary(String.format("%3.1f%%", Prefs.getTextScale() * 100));
		onPrimaryPathChanged(Prefs.getPathOrDefault("home_local"));
		onSecondaryPathChanged(Prefs.getPathOrDefault("home_remote"));
	}

	/** Shows the new home folder of the left side. */
	final void onPrimaryPathChanged(String path) {
		findPreference("home_local").setSummary(path);
	}

	/** Shows the new home folder of the right side. */
	final void onSecondaryPathChanged(String path) {
		findPreference("home_remote").setSummary(path);
	}

	/** Home folders open the folder chooser, the tab scale its dialog, the language its activity. */
	@Override
	public final boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		if ("home_local".equals(key) || "home_remote".equals(key)) {
			// local picks the title, the hidden-files key and the two flags given to
			// PreferenceListener, which are always opposite to each other.
			boolean local = "home_local".equals(key);
			// For either key, the chooser opens at the stored home folder or its default and
			// browses only the local file system.
			ChooserDialog.show(this, local ? R.string.cfg_home_local : R.string.cfg_home_remote, R.drawable.path_home,
				LocalFileSystem.getInstance(), new VfsPath(Prefs.getPathOrDefault(key)), local ? "fsys_lhidden" : "fsys_rhidden",
				false, new PreferenceListener(this, key, local, !local));
		} else if ("ui_tsperc".equals(key)) {
			PercentageDialog.show(this, Prefs.getTextScale(), new PercentCallback(this));
		} else if ("language".equals(key)) {
			startActivity(new Intent(this, ALanguage.class));
		} else {
			// Any other key keeps the stock behaviour and the stock return value.
			return super.onPreferenceTreeClick(screen, preference);
		}
		// Returning true tells the framework that this click was handled here.
		return true;
	}

	/** Clear cache button: asks for confirmation, then {@link ClearCacheListener} starts the job. */
	@Override
	public final void onClick(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_confirm_title);
		builder.setIcon(R.drawable.mbox_warn);
		builder.setMessage(R.string.cfg_cache_clear_confirm);
		builder.setPositiveButton(R.string.common_ok, new ClearCacheListener(this));
		// A null listener still closes the dialog and does nothing else.
		builder.setNegativeButton(R.string.common_cancel, null);
		builder.show();
	}
}
