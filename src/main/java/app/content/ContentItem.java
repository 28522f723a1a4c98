/*
 * Holds the display state of one list row: title, text, tag, styling, click ids and enabled flags.
 * Text size, style and background are copied from the owning adapter when the item is built. The
 * header constructor uses the status layout, with the header's hash code as the data id.
 */
package app.content;

import androidx.annotation.NonNull;

import com.mideto.android.R;

public final class ContentItem {
	public final ContentAdapter owner;
	
	public String title, text;
	public Object tag;

	public int valueClickId, color;
	public int titleClickId, textStyle, textSize;
	public final int backgroundColor;
	public boolean enabled, valueEnabled;

	public final int itemId, type;

	public ContentItem(@NonNull ContentAdapter owner, @NonNull String header) {
		this(owner, R.layout.user_content_status, null, header.hashCode());
		this.title = header;
	}

	public ContentItem(@NonNull ContentAdapter owner, int layoutId, Object tag, int dataId) {
		this.owner = owner;
		this.itemId = dataId;
		this.type = layoutId;
		this.textSize = owner.defaultTextSize;
		this.textStyle = owner.defaultTextStyle;
		this.backgroundColor = owner.backgroundColor;
		this.enabled = true;
		this.valueEnabled = true;
		this.tag = tag;
	}
	
	/**
	 * Packs the layout id into the upper 32 bits and the data id into the lower 32. The mask keeps
	 * a negative data id from sign-extending over the type: type 5 with itemId -1 gives
	 * 0x00000005FFFFFFFF.
	 */
	public final long getItemId() {
		return ((long) type) << 32 | (itemId & 0xFFFFFFFFL);
	}
	
	public final void setText(Object value) {
		text = String.valueOf(value);
	}
	
	public final void setTitleRes(int id) {
		title = owner.context.getString(id);
	}
}
