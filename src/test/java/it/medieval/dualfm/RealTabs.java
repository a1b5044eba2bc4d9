/*
 * Three shadow classes, one each for TabActivity, TabHost and TabSpec, that override no method;
 * registered through @Config on the tests, they let Robolectric run the framework's own tab code.
 */
package it.medieval.dualfm;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabActivity, TabHost and TabSpec run their own code, as on Android. Robolectric's default
 * shadows hand out a TabHost outside the activity's layout and keep the tabs off the TabWidget,
 * so the tabs that AMain adds would not be on the screen.
 */
public final class RealTabs {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}
}
