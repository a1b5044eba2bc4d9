/*
 * Shows the language flags in a four-column grid and passes this activity to the adapter as the
 * click listener for every button. A click saves the choice in Prefs, applies it to the running
 * app at once and closes the screen.
 */
package it.medieval.dualfm;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import java.util.Locale;

/**
 * Language screen: a grid of the flags of {@link LocaleUtils}' languages. A click stores the
 * button's locale (null: the system's) and applies it; AMain re-applies it when it resumes.
 */
public final class ALanguage extends Activity implements View.OnClickListener {

	/** Tints the flag of the current language. */
	static final PorterDuff.Mode SELECTED_MODE = PorterDuff.Mode.MULTIPLY;

	/** Leaves the other flags as they are. */
	static final PorterDuff.Mode NORMAL_MODE = PorterDuff.Mode.DST;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView grid = new GridView(this);
		grid.setNumColumns(4);
		grid.setAdapter(new LanguageAdapter(this, this));
		setContentView(grid);
	}

	/** Stores and applies the clicked language, then closes. */
	@Override
	public final void onClick(View view) {
		// A flag button's tag is its Locale, or null for the system default; null clears the
		// stored choice instead of storing one.
		Locale locale = (Locale) view.getTag();
		if (locale != null) {
			Prefs.setLocale(locale);
		} else {
			Prefs.clearLocale();
		}
		LocaleUtils.setCurrentLocale(locale);
		LocaleUtils.setAppLocale(this, locale);
		finish();
	}
}
