/*
 * Stand-in for the ad SDK's com.admob.android.ads.AdView, which can't be had here:
 * a plain view, visible, enabled and clickable, that shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
}
