/*
 * Holds one list entry whose type is fixed by the constructor used: 0 for text, 1 for a place, 2
 * for text with a place, 3 for empty, and 4 for a title, where the int argument is ignored.
 */
package app.menu;

import app.fenlenix.Park;

public final class ListItemData
{
	public final int type;

	public String text;
	public Park place;

	public ListItemData()
	{
		this.type = 3;
	}

	public ListItemData(String text)
	{
		this.type = 0;
		this.text = text;
	}

	public ListItemData(String title, int ignore)
	{
		this.type = 4;
		this.text = title;
	}

	public ListItemData(String text, Park place)
	{
		this.type = 2;
		this.text = text;
		this.place = place;
	}

	public ListItemData(Park place)
	{
		this.type = 1;
		this.place = place;
	}
}
