package it.medieval.dualfm;

/**
 * Application.
 */
public final class AAApplication extends android.app.Application
                                  implements it.medieval.dualfm.LocaleListener
{
	private it.medieval.dualfm.LocaleSettings localeSettings;
	
	@Override @SuppressWarnings("javadoc")
	public final void onLocaleChanged() {
	}

	@Override
	public final void onConfigurationChanged(final android.content.res.Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		// Relies on onCreate having set localeSettings; Android creates the application before
		// delivering configuration changes.
		this.localeSettings.applyLocale(this,this);
	}
	@Override
	public final void onCreate() {
		super.onCreate();
		// Created once per process, after super.onCreate.
		this.localeSettings=new LocaleSettings(this);
	}
	
}
