/*
 * Applies the result of the percentage dialog. Unless the dialog was dismissed, it stores the
 * value as the text scale, turning the NaN sent by reset into 0.8, and then asks the settings
 * screen to refresh.
 */
package it.medieval.dualfm;

public final class PercentCallback
{
	private ASettings settings;
	
	PercentCallback(ASettings settings)
	{
		super();
		  
		this.settings=settings;
	}
		
	public final void applyPercent(float percent, boolean dismissed)
	{
		if (!dismissed)
		{
			Prefs.setTextScale(Float.isNaN(percent) ? 0.8f : percent);
			settings.refreshPreferences();
		}

	}
	
}
