/*
 * Holds a constant array of three platform attribute ids followed by nine numeric attribute ids.
 */
package app.styles2;

public abstract class StyleAttrs {
	public static final int[] attrs = {
		android.R.attr.orientation,
		android.R.attr.clipToPadding,
		android.R.attr.descendantFocusability,
		2130968942,
		2130968943,
		2130968944,
		2130968945,
		2130968946,
		2130969070,
		2130969303,
		2130969355,
		2130969361
	};
}
