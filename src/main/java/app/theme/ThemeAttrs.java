/*
 * Holds two constant attribute id arrays. The first has seven entries, starting with the platform
 * layout_gravity attribute; the second holds two numeric ids.
 */
package app.theme;

public abstract class ThemeAttrs {
	public static final int[] colorAttrs = {android.R.attr.layout_gravity, 2130969071, 2130969072, 2130969073, 2130969118, 2130969127, 2130969128};
	public static final int[] pairAttrs = {2130969058, 2130969374};
}
