package it.medieval.dualfm.media;

import android.util.DisplayMetrics;

/**
 * Holds display density values and a memory budget
 * derived from the maximum heap size.
 */
public final class DisplayScale {

	public static int densityDpi;
	public static double densityFactor;
	public static double densityScale;
	public static int baseDpi;

	public static final long maxCacheBytes;

	/**
	 * Sets all density fields to the given density scaled to dpi
	 * (160 per density unit). Non-positive values are ignored.
	 *
	 * @param newDensity The display density
	 */
	private static final void setDensity(double newDensity) {
		// All four fields get the same truncated int, even the doubles. For example, density 1.5
		// gives 240 in each field, and 1.33 gives 212.
		if(newDensity > 0D)
			densityScale = densityFactor = densityDpi = baseDpi = (int)(newDensity * DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Updates the density fields from the given display metrics.
	 *
	 * @param dm The display metrics, {@code null} is ignored
	 */
	public static final void setDisplayMetrics(DisplayMetrics dm) {
		if(dm != null)
			setDensity(dm.density);
	}

	static {
		// Holds 160 dpi until setDisplayMetrics supplies a real density.
		setDensity(1.0D);

		final long maxBytes = Runtime.getRuntime().maxMemory();
		// A quarter of the heap limit: a 256 MiB heap gives 64 MiB. A non-positive limit falls
		// back to 16 MiB.
		maxCacheBytes = maxBytes > 0L ? (maxBytes / 4L) : (16L * 1024L * 1024L);
	}

}
