/*
 * Stand-in for the ad SDK's com.admob.android.ads.az, which can't be had here. d(Context) is the
 * publisher id that the SDK reports for the app: this stand-in answers none (null) unless a
 * test's own call has set one with setId.
 */
package com.admob.android.ads;

import android.content.Context;

public final class az {

	private static String id;

	/** For tests only: sets the id that d answers. */
	public static void setId(String value) {
		id = value;
	}

	public static String d(Context context) {
		return id;
	}
}
