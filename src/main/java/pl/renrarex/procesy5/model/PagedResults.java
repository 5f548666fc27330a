/*
 * Shows the rows of one TimelineModel a page at a time, where offset is the first row of the
 * current page. recordsByKey caches map features built from the rows: reload rebuilds it, and
 * updateRow and updateCell patch single rows and entries. The constructor makes this the query's
 * sizeProvider, and onBind clears the rows when its own query binds. Paging moves offset in steps
 * of pageSize, and a negative pageSize makes one page of all rows.
 */
package pl.renrarex.procesy5.model;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.map.GmlFeatureReader;

public final class PagedResults implements Pageable, TimelineModel.SizeProvider, TimelineModel.BindListener {

	static final TimelineModel.RowState defaultRowState = new TimelineModel.RowState((byte) 0);

	public HashMap<String, Feature> recordsByKey;
	private int offset;
	private int pageSize;
	public int mode = 1;
	public ArrayList<String[]> rows = new ArrayList<String[]>();

	private final int viewId = 1;
	private final String title;
	public final TimelineModel query;

	/**
	 * One reused cursor, so each cursorAt call also moves any cursor handed out before.
	 */
	private final Cursor cursor = new Cursor() {
		private int position;
		private int limit;

		@Override
		public final void moveTo(int index) {
			this.position = offset + index;
			int size = rows.size();
			if (position >= size) {
				limit = 0;
				position = 0;
				return;
			}
			size -= this.position; // remaining
			int pageRows = getPageRows();
			if (pageRows < 0 || size <= pageRows) {
				pageRows = size;
			}

			// last index, inclusive
			limit = this.position + pageRows;
			if (pageRows > 0) limit--;
			position--;
		}

		@Override
		public final boolean hasNext() {
			// Advances before comparing, so it must be called before each current().
			return ++position <= limit;
		}

		@Override
		public final String[] current() {
			return position < rows.size()? rows.get(position) : null;
		}

		@Override
		public final TimelineModel.RowState getRowState() { return defaultRowState; }
	};

	/**
	 * Rows start empty here, so reload only installs an empty map.
	 */
	PagedResults(String title, TimelineModel query) {
		this.title = title;
		(this.query = query).sizeProvider = this;
		reload();
	}

	public static boolean isDescending(String s) { return s.startsWith("-"); }


	/**
	 * Null-safe match on the id column; any exception is printed and reported as null.
	 */
	private String[] findRow(final String key) {
		try {
			TableStruct columns = query.columns;
			for (final String[] row : rows) {
				if (org.apache.commons.lang3.StringUtils.equals(row[columns.idIndex], key)) {
					return row;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces a row only when columns is the query's current struct and the new row carries id.
	 * If the row at index has another id, the row is found by key instead, and null is returned
	 * when it is absent. Otherwise it returns the Selection that TimelineModel.mergeRows builds
	 * from the old and new rows.
	 */
	@Override
	public final Selection updateRow(TableStruct columns, int index, String id, String[] row) {
		Selection selection = null;
		if (row != null && index >= 0 && index < rows.size() && query.columns == columns && org.apache.commons.lang3.StringUtils.equals(row[columns.idIndex], id)) {
			String[] prevRow = rows.get(index);
			if (!org.apache.commons.lang3.StringUtils.equals(prevRow[columns.idIndex], id)) {
				index = indexOfKey(id);
				if (index < 0) return null;
				prevRow = rows.get(index);
			}

			rows.set(index, row);
			selection = TimelineModel.mergeRows(
				prevRow, row,
				query.layerId, query.pattern,
				row[columns.idIndex], columns, query.visibleIndexes,
				query.fillColor, query.strokeColor, (int)query.strokeWidth,
				getRecords()
			);
		}
		return selection;
	}

	/**
	 * Rebuilds the cache from all rows; with no rows it installs an empty map, so recordsByKey is
	 * never null afterwards.
	 */
	public final void reload() {
		if (rows.size() > 0) {
			final ArrayList<Feature> results = TimelineModel
				.buildItems(query.layerId, query.pattern, query.columns, query.visibleIndexes, rows, query.fillColor, query.strokeColor, (int)query.strokeWidth);

			recordsByKey = new HashMap<String, Feature>(results.size());
			for (final Feature r: results) {
				recordsByKey.put(r.key, r);
			}
		} else {
			recordsByKey = new HashMap<String, Feature>();
		}
	}

	@Override
	public final void refresh() { reload(); }

	@Override
	public final void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Writes the value in place into the row with the given key. It stops at the first visible
	 * column whose label equals column, and refreshes the cache entry stored under feature.
	 */
	public final void updateCell(String feature, int layerId, String key, String column, String value) {
		// Updates for other layers are ignored.
		if (layerId != query.layerId) return;

		try {
			String[] row = findRow(key);
			if (row == null) return;

			final TableStruct struct = query.columns;
			final short[] visibleIndexes = query.visibleIndexes;
			if (visibleIndexes == null) return;

			final Column[] columns = struct.columns;
			final short[] sortedIndices = struct.sortedIndices;

			Column columnUpdated = null;
			for (short sortedIndex : visibleIndexes) {
				final Column col = columns[sortedIndices[sortedIndex]];
				if (col.label.equals(column) && col.visible) {
					row[sortedIndex] = value;
					columnUpdated = col;

					final Feature recordUpdated = GmlFeatureReader.create(
						feature, value, query.pattern, row[struct.idIndex], columnUpdated.getText(), query.fillColor, query.strokeColor, (int) query.strokeWidth
					);
					// A null result from the reader removes the entry rather than leaving a stale
					// one.
					if (recordUpdated != null) {
						getRecords().put(feature, recordUpdated);
					} else {
						getRecords().remove(feature);
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onBind(TimelineModel query, TableStruct columns) {
		if (query == this.query) {
			rows.clear();
		}
	}

	@Override
	public final int getViewId() {
		return viewId;
	}

	public final Feature getByKey(String id) {
		if (recordsByKey == null) {
			reload();
		}
		return recordsByKey.get(id);
	}

	@Override
	public final String[] getRow(final int position) {
		return position < 0 || position >= rows.size()? null : rows.get(position);
	}

	public final int indexOfKey(String key) {
		final TableStruct columns = query.columns;
		for (int index = 0, size = rows.size(); index < size; index++) {
			if (org.apache.commons.lang3.StringUtils.equals(rows.get(index)[columns.idIndex], key)) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public final TimelineModel getQuery() {
		return query;
	}

	@Override
	public final void scrollTo(final int position) {
		if (position <= 0) {
			offset = 0;
			return;
		}

		int size = rows.size();
		int pageSize = this.pageSize;

		final int start;
		if (position >= size) {
			if (size == 0) {
				start = 0;
			} else {
				start = size - 1;
			}
		} else {
			start = position;
		}

		if (start > 0) {
			if (pageSize > 0) {
				offset = (start / pageSize) * pageSize;
			}
		} else {
			offset = 0;
		}
	}

	@Override
	public final int toRelative(final int position) { return position - offset; }

	public final HashMap<String, Feature> getRecords() {
		if (recordsByKey == null) {
			reload();
		}
		return recordsByKey;
	}

	@Override
	public final int toAbsolute(final int relative) { return offset + relative; }

	@Override
	public final void onDetach() {}

	@Override
	public final int getCount() { return rows.size(); }

	@Override
	public final Cursor cursorAt(final int position) {
		cursor.moveTo(position);
		return cursor;
	}

	@Override
	public final int getOffset() { return offset; }

	@Override
	public final int getPageRows() {
		final int pageSize = this.pageSize;
		if (pageSize < 0) return rows.size();

		final int pageRows = rows.size() - offset;
		return pageRows > pageSize? pageSize : pageRows;
	}

	@Override
	public final boolean isFirstPage() {
		return offset == 0;
	}

	@Override
	public final boolean isLastPage() {
		return pageSize < 0 || offset + pageSize >= rows.size();
	}

	@Override
	public final void goFirst() {
		offset = 0;
	}

	@Override
	public final void goLast() {
		final int size = rows.size();
		final int pageSize = this.pageSize;
		offset = size <= 0 || pageSize <= 0? 0 : ((size - 1) / pageSize) * pageSize;
	}

	@Override
	public final TimelineModel.Window goPrevious() {
		final int offset = this.offset, pageSize = this.pageSize;
		if (offset > 0 && pageSize > 0) {
			final int skip = offset - pageSize;
			this.offset = skip < 0? 0: skip;
		}
		return null;
	}

	@Override
	public final TimelineModel.Window goNext() {
		final int size = rows.size();
		int pageSize = this.pageSize;
		if (size <= 0 || pageSize <= 0) {
			offset = 0;
		} else if (offset + pageSize < size) {
			offset += pageSize;
		}
		return null;
	}

	@Override
	public final int getSize() { return rows.size(); }

	@Override
	public final String toString() { return title; }
}
