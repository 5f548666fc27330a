/*
 * Immutable description of one table column: names, a display text, a Tagged value kind, a
 * position and flags for sorting, searching, visibility and requirement. A static lookup finds a
 * column by label, and the text accessors fall back when text is missing.
 */
package pl.renrarex.procesy5.model;

import android.text.TextUtils;

public final class Column {

	public final String name;
	public final String label;
	public final String alias;
	public final String text;
	public final DataType.Tagged kind;
	public final int index;
	public final boolean sortable;
	public final boolean searchable;
	public final boolean visible;
	public final boolean required;

	public Column(String name, String label, String alias, String text, DataType.Tagged kind, int index, boolean sortable, boolean searchable, boolean visible, boolean required) {
		this.name = name;
		this.label = label;
		this.alias = alias;
		this.text = text;
		this.kind = kind;
		this.index = index;
		this.sortable = sortable;
		this.searchable = searchable;
		this.visible = visible;
		this.required = required;
	}

	/**
	 * Case-insensitive linear search by label that returns the first match; a null array or no
	 * match gives -1.
	 */
	public static int indexOfLabel(String label, Column[] columns) {
		if (columns == null) {
			return -1;
		}

		for (int i = 0, length = columns.length; i < length; i++) {
			if (columns[i].label.equalsIgnoreCase(label)) return i;
		}
		return -1;
	}

	public final String getText() { return text == null? "" : text; }

	@Override
	public final String toString() { return TextUtils.isEmpty(text)? label : text; }
}
