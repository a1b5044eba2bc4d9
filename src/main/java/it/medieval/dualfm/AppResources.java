/*
 * Holds the application-wide Resources in one static field so other code can read strings,
 * drawables, dimensions and a secondary text color without a Context. init must run first, because
 * every getter dereferences the field and throws while it is still null.
 */
package it.medieval.dualfm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class AppResources
{
	private static Resources resources=null;
	
	public static final Resources getResources()
	{
		return resources;
	}
	
	public static final String getString(int strId)
	{
		return resources.getString(strId);
	}
	  
	public static final Drawable getDrawable(int resId)
	{
		return resources.getDrawable(resId);
	}
	  
	public static final float getDimension(int resId)
	{
		return resources.getDimension(resId);
	}

	@SuppressWarnings("deprecation")
	public static final int getSecondaryTextColor()
	{
		return resources.getColor(android.R.color.secondary_text_dark);
	}
	
	/**
	 * Only the first successful call stores anything, and later calls do nothing. Any failure,
	 * such as a null context, is swallowed and leaves the field null.
	 */
	public static final synchronized void init(Context context)
	{
		if (resources == null)
		{
			try
			{
				resources=context.getApplicationContext().getResources();
			}
			catch (Throwable th)
			{
				// ignore errors
			}
		}
	}
	
}
