package it.medieval.dualfm;

/**
 * Application.
 */
public final class AAApplication extends android.app.Application
                                  implements it.medieval.dualfm.LocaleListener
{
	private it.medieval.dualfm.LocaleSettings controller;
	
	@Override @SuppressWarnings("javadoc")
	public final void onLocaleChanged() {
	}

	@Override
	public final void onConfigurationChanged(final android.content.res.Configuration newconfig) {
		super.onConfigurationChanged(newconfig);
		// Relies on onCreate having set the controller; Android creates the application before
		// delivering configuration changes.
		this.controller.applyLocale(this,this);
	}
	@Override
	public final void onCreate() {
		super.onCreate();
		// Created once per process, after super.onCreate.
		this.controller=new LocaleSettings(this);
	}
	
}
