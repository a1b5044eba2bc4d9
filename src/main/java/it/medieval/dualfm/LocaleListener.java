/*
 * The callback has no arguments, so a listener must read any new state itself.
 */
package it.medieval.dualfm;

/**
 * Callback with no arguments, invoked by LocaleSettings.applyLocale when it applies a new locale.
 */
public interface LocaleListener {
	public void onLocaleChanged();
}
