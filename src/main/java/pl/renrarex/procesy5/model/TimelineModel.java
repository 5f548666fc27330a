/*
 * Holds the state of one table layer shown on a map: the loaded window of rows, per-row edit
 * copies and flags, styling, and a cache of map features built from the table's spatial columns.
 * Pages of rows come in through mergeRange, which splices them into the window and builds features
 * only for rows the cache has not covered yet. Single edits go through updateRow and updateCell,
 * which store an override copy of the row and refresh the cache entries it affects. scrollState
 * counts the window size and the marked and pinned rows, and scroll listeners get a copy of the
 * old counts plus the live object. Setting a filter, sort, columns or bounds drops the window and
 * then tells the change listeners.
 */
package pl.renrarex.procesy5.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.map.GmlFeatureReader;

/** Model warstwy tabeli: kolumny, widoczność, stylizacja wierszy, zakres danych i cache obiektów mapy. */
public final class TimelineModel extends LayerNode {
	/**
	 * A shared Window instance, package-visible, that starts at start 0 and length 0.
	 */
	static final Window EMPTY_WINDOW = new Window();
	public boolean enabled = false;
	/**
	 * Only read by getScrollOffset, which reports 0 until this is set.
	 */
	public boolean ready = false;
	public boolean loading = false;
	private final ArrayList<ScrollListener> scrollListeners =
		new ArrayList<>(1);
	private final ArrayList<BindListener> bindListeners =
		new ArrayList<>(2);
	public final ArrayList<ChangeListener> changeListeners =
		new ArrayList<>(2);
	public int fillColor;
	public int strokeColor;
	public float strokeWidth;
	/**
	 * The loaded window of base rows. Entry 0 sits at the absolute position rowOffset, and each
	 * array holds values in the order of columns.sortedIndices.
	 */
	public ArrayList<String[]> rows = null;
	public int rowOffset = 0;
	/**
	 * Runs parallel to rows. A non-null entry is an edited copy that getRow returns instead of the
	 * base row. initRowLists creates it together with rowStates.
	 */
	public ArrayList<String[]> rowOverrides = null;
	/**
	 * Runs parallel to rows. A null entry means the row has no flags set.
	 */
	ArrayList<RowState> rowStates = null;
	/**
	 * Maps keys made by Feature.buildKey(layerId, column label, row id) to features. It stays null
	 * until buildCache runs, and findCell and getCache build it lazily.
	 */
	public HashMap<String, Feature> cache;
	/**
	 * Positions in sortedIndices of the spatial or point columns. The same numbers index into row
	 * arrays, and the array is null when there are no such columns.
	 */
	public short[] visibleIndexes;
	public int listRowCount;
	public String name; //key
	public TableStruct columns;
	public Bounds bounds;
	public Bounds fallbackBounds;
	public FilterGroup filterGroup;
	public TableSort sort;
	public TableInfo info;
	public String subtitle;
	public String unit; // shortname
	public String pattern;
	public String comment;
	private String user;
	/**
	 * The live counts object. "edited" holds the number of marked rows, "deleted" holds the number
	 * of pinned rows, and "revision" goes up on each flag flip or window swap. Listeners get this
	 * same instance as the new state.
	 */
	public final Counts scrollState;
	public Drawable icon;
	/**
	 * Supplies the value used for the "added" count. When it is null, 0 is used.
	 */
	public SizeProvider sizeProvider;

	public TimelineModel(final int layerId, final TableInfo tableInfo,
			final TableStruct columns, final FilterGroup filterGroup,
			final Bounds bounds, final TableSort sort,
			final GridSettings style, final int listRowCount) {
		super(layerId);
		// Runs while columns is still null, so the unbind branch in setInfo is skipped here. It
		// also sets pattern, which the cache later uses for feature titles.
		setInfo(tableInfo, true);
		// Must come before createIcon, because the icon is tinted with the fill and stroke colors
		// chosen here.
		applyStyle(style);
		this.columns = columns;
		this.bounds = bounds;
		this.filterGroup = filterGroup;
		this.sort = sort;
		this.listRowCount = listRowCount;
		scrollState = new Counts();
		if (sizeProvider != null) {
			scrollState.setAdded(sizeProvider.getSize());
		}
		icon = createIcon();
		updateVisibleIndexes(columns);
	}

	/**
	 * Calls listeners in the order they were added. Callers pass a copy made before the change and
	 * the live scrollState, so a listener can compare the two.
	 */
	private void notifyScroll(final Counts oldState, final Counts newState) {
		for (final ScrollListener listener : scrollListeners) {
			listener.onScroll(this, oldState, newState);
		}
	}

	/**
	 * Builds features for the rows covered by each Range and stores them in the cache, or removes
	 * the key when the value is empty or does not parse. Ranges use indexes local to the window.
	 * With start 3 and length 4 the loop visits rows 3 to 6, and the end is clamped to the last
	 * loaded row. Only searchable visible columns are used. New features are also appended to dst
	 * when it is given.
	 */
	private void applyRanges(final Range[] ranges,
			final ArrayList<Feature> dst) {
		if (cache == null || visibleIndexes == null
			|| columns == null) {
			return;
		}
		final Column[] cs = columns.columns;
		final short[] sortedIndexes = columns.sortedIndices;
		final int maxRows = getRowCount();
		for (int i = visibleIndexes.length - 1; i >= 0; i--) {
			final short columnIndex = visibleIndexes[i];
			final Column column = cs[sortedIndexes[columnIndex]];
			if (!column.searchable) {
				continue;
			}
			for (int j = 0; j < ranges.length; j++) {
				final Range area = ranges[j];
				// Starts one below the range because the while loop pre-increments, so the first
				// row it visits is area.start.
				int rowIndex = area.start - 1;
				int endIndex = rowIndex + area.length;
				if (rowIndex < -1) {
					continue;
				}
				if (endIndex >= maxRows) {
					endIndex = maxRows - 1;
				}
				while (++rowIndex <= endIndex) {
					// Prefers the override copy, so cached features reflect local edits.
					final String[] r = getRow(rowIndex);
					final String value = r[columnIndex];
					final String name = r[columns.idIndex];
					final String key = Feature.buildKey(layerId,
						column.label, name);
					final Feature info;
					if (TextUtils.isEmpty(value)) {
						info = null;
					} else {
						info = GmlFeatureReader.create(key, value,
							pattern, name, column.getText(),
							fillColor, strokeColor, (int) strokeWidth);
					}
					if (info != null) {
						cache.put(info.key, info);
						if (dst != null) {
							dst.add(info);
						}
					} else {
						cache.remove(key);
					}
				}
			}
		}
	}

	/**
	 * Null and empty count as equal. Otherwise equal text matches, whichever String objects hold it.
	 */
	private static boolean sameValue(final String a, final String b) {
		return TextUtils.equals(a, b) || TextUtils.isEmpty(a) && TextUtils.isEmpty(b);
	}

	/**
	 * Swaps in a new window only when the list is a different object. Passing null for rows when
	 * the window is already null changes nothing and returns false. A null scrollState resets
	 * total, limit and the flag counts to 0 while keeping "added" from sizeProvider. Otherwise the
	 * given counts are copied field by field and revision is incremented.
	 */
	private boolean updateRows(final ArrayList<String[]> rows,
			final ArrayList<String[]> rowExtensions,
			final ArrayList<RowState> rowStates,
			final Counts scrollState, final int rowOffset) {
		boolean changed = false;
		if (this.rows != rows) {
			this.rows = rows;
			this.rowOverrides = rowExtensions;
			this.rowStates = rowStates;
			// Takes a snapshot before the live counts are overwritten, so listeners receive the
			// old values.
			final Counts oldState = new Counts(this.scrollState);
			final Counts newState = scrollState == null ?
				new Counts(0, 0, sizeProvider == null ? 0
					: sizeProvider.getSize(), 0, 0) : scrollState;
			final Counts currentState = this.scrollState;
			if (newState == null) {
				currentState.total = currentState.limit = currentState.added
					= currentState.edited = currentState.deleted =
					currentState.revision = 0;
			} else {
				currentState.total = newState.total;
				currentState.limit = newState.limit;
				currentState.added = newState.added;
				currentState.edited = newState.edited;
				currentState.deleted = newState.deleted;
				currentState.revision++;
			}
			notifyScroll(oldState, this.scrollState);
			// A negative offset is stored as 0.
			this.rowOffset = rowOffset >= 0 ? rowOffset : 0;
			changed = true;
		}
		return changed;
	}

	/**
	 * Scans the columns in sorted order and keeps the position of each spatial or point column.
	 * For example, if positions 1 and 4 are spatial, the result is {1, 4}. When no column
	 * qualifies, or columns is null, visibleIndexes becomes null, which turns off the cache and
	 * the range work.
	 */
	private void updateVisibleIndexes(final TableStruct columns) {
		ArrayList<Short> indexes;
		if (columns == null) {
			visibleIndexes = null;
		} else {
			final Column[] cs = columns.columns;
			final short[] sortedIndexes = columns.sortedIndices;
			indexes = null;
			final int count = sortedIndexes.length;
			for (int i = 0; i < count; i++) {
				if (DataType.isSpatial(cs[sortedIndexes[i]].kind.code) || cs[sortedIndexes[i]].kind.code == DataType.KIND_POINT) {
					if (indexes == null) {
						indexes = new ArrayList<>(1);
					}
					indexes.add((short) i);
				}
			}
			if (indexes == null) {
				visibleIndexes = null;
			} else {
				visibleIndexes = new short[indexes.size()];
				final int size = visibleIndexes.length;
				for (int i = 0; i < size; i++) {
					visibleIndexes[i] = indexes.get(i);
				}
			}
		}
	}

	/**
	 * Creates both side lists with one null slot per loaded row, so set(index) works for any row
	 * in the window. Any existing overrides and states are replaced.
	 */
	private void initRowLists() {
		final int rowsCount = rows.size();
		rowOverrides = new ArrayList<>(Arrays
			.asList(new String[rowsCount][]));
		rowStates = new ArrayList<>(Arrays
			.asList(new RowState[rowsCount]));
	}

	private HashMap<String, Feature> getCache() {
		if (cache == null) {
			buildCache();
		}
		return cache;
	}

	/**
	 * Rebuilds the whole cache from every row in the window, using override copies where present.
	 * It returns the list of features it built, or null (leaving cache untouched) when there are
	 * no spatial columns or no columns.
	 */
	private ArrayList<Feature> buildCache() {
		ArrayList<Feature> locations = null;
		if (visibleIndexes != null && columns != null) {
			final int rowsCount = getRowCount();
			final ArrayList<String[]> rows = new ArrayList<>(rowsCount);
			for (int i = 0; i < rowsCount; i++) {
				final String[] r = getRow(i);
				rows.add(r);
			}
			locations = buildItems(layerId, pattern, columns,
				visibleIndexes, rows, fillColor, strokeColor,
				(int) strokeWidth);
			cache = new HashMap<>(locations.size());
			for (Feature f : locations) {
				cache.put(f.key, f);
			}
		}
		return locations;
	}

	/* Merges a page of rows into the loaded window; returns null when the
	page does not touch the window or overlapping rows have other ids. */
	public final Selection mergeRange(final ArrayList<String[]> rows,
			final int scrollOffset, final int providerSize,
			final boolean preferNew) {
		final Selection result;
		final ArrayList<String[]> loadedRows = this.rows;
		final int rowsCount = rows == null ? 0 : rows.size();
		if (rowsCount == 0 || columns == null) {
			result = null;
		} else {
			final int oldRowCount = getRowCount();
			// An empty window simply adopts the page and rebuilds the whole cache from it.
			if (oldRowCount == 0) {
				updateRows(rows, null, null,
					new Counts(rowsCount,
						providerSize > 0 ? providerSize
							: scrollState.limit,
						sizeProvider == null ? 0 : sizeProvider
							.getSize(), 0, 0), scrollOffset);
				result = new Selection(null, buildCache());
			} else {
				final int newLast = rowsCount + scrollOffset - 1;
				final int oldFirst = rowOffset;
				final int oldLast = rowOffset + oldRowCount - 1;
				// Accepts pages that overlap or directly touch the window: a page starting at
				// oldLast + 1 merges, but a gap of one row returns null.
				if (scrollOffset <= oldLast + 1
					&& newLast >= oldFirst - 1) {
					final int from = Math.max(scrollOffset, rowOffset);
					final int to = Math.min(newLast, oldLast);
					if (from <= to && loadedRows != null) {
						// Any id mismatch in the overlap means the data has shifted, so nothing is
						// merged and the caller gets null.
						for (int i = from; i <= to; i++) {
							final String[] oldRow = loadedRows
								.get(i - rowOffset),
								newRow = rows.get(i - scrollOffset);
							if (!TextUtils.equals(oldRow[columns.idIndex],
								newRow[columns.idIndex])) {
								return null;
							}
						}
					}
					// The merged window spans from the lower start to the higher end. With old
					// 10..14 and new 13..16 it spans 10..16, so newSize is 7.
					final int newFirst = Math.min(scrollOffset,
						rowOffset);
					final int newSize = Math.max(newLast, oldLast)
						- newFirst + 1;
					final String[][] mergedRows = new String[newSize][];
					final String[][] newRows = rows
						.toArray(new String[rows.size()][]);
					final String[][] oldRows = this.rows
						.toArray(new String[this.rows.size()][]);
					// "more" is the side that wins the overlap and is copied whole. "less" only
					// fills the slots before or after it.
					final String[][] moreRows = preferNew ? newRows
						: oldRows;
					final String[][] lessRows = preferNew ? oldRows
						: newRows;
					final int moreFirst = preferNew ? scrollOffset
						: rowOffset;
					final int moreLast = preferNew ? newLast
						: oldLast;
					final int lessFirst = preferNew ? rowOffset
						: scrollOffset;
					final int lessLast = preferNew ? oldLast : newLast;
					final ArrayList<String[]> oldRowExtensions = rowOverrides;
					final ArrayList<RowState> oldRowStates = this.rowStates;
					String[][] newRowExtensions;
					RowState[] newRowStates;
					Range[] ranges;
					// Places the winning rows at their offset inside the merged array. For the
					// example with preferNew, the new rows go to slots 3..6.
					System.arraycopy(moreRows, 0, mergedRows, moreFirst
						- newFirst, moreRows.length);
					if (preferNew) {
						// The new page brings no edits or flags, so side lists are created only
						// below when old rows survive outside the page.
						newRowExtensions = null;
						newRowStates = null;
						ranges = new Range[]{new Range(moreFirst
							- newFirst, moreRows.length)};
					} else {
						// The old rows keep their overrides and states in the same merged slots as
						// their rows.
						newRowExtensions = oldRowExtensions == null ? null
							: new String[newSize][];
						newRowStates = oldRowStates == null ? null
							: new RowState[newSize];
						if (newRowExtensions != null) {
							System.arraycopy(oldRowExtensions
								.toArray(new String[oldRowExtensions
									.size()][]), 0, newRowExtensions, moreFirst
								- newFirst, moreRows.length);
						}
						if (newRowStates != null) {
							System.arraycopy(oldRowStates
								.toArray(new RowState[oldRowStates
									.size()]), 0, newRowStates, moreFirst
								- newFirst, moreRows.length);
						}
						ranges = null;
					}
					// Copies the leading part of the losing side that comes before the winning
					// side. In the example, old rows 10..12 fill slots 0..2.
					if (lessFirst < moreFirst) {
						System.arraycopy(lessRows, 0, mergedRows, 0,
							moreFirst - lessFirst);
						if (preferNew) {
							// With preferNew these leading rows come from the old window, so their
							// overrides and states are carried over from index 0.
							newRowExtensions = oldRowExtensions == null ? null
								: new String[newSize][];
							newRowStates = oldRowStates == null ? null
								: new RowState[newSize];
							if (newRowExtensions != null) {
								System.arraycopy(oldRowExtensions
									.toArray(new String[oldRowExtensions
										.size()][]), 0, newRowExtensions, 0,
									moreFirst - lessFirst);
							}
							if (newRowStates != null) {
								System.arraycopy(oldRowStates
									.toArray(new RowState[oldRowStates
										.size()]), 0, newRowStates, 0,
									moreFirst - lessFirst);
							}
						} else {
							// Leading rows from the new page are not in the cache yet, so they
							// become a range to build.
							final Range range = new Range(0, moreFirst
								- lessFirst);
							ranges = new Range[]{range};
						}
					}
					if (lessLast > moreLast) {
						// The source position is lessRows.length minus (lessLast minus moreLast),
						// so the last rows of the losing side are copied. With old 10..20 and new
						// 13..16, old rows 17..20 go to slots 7..10.
						System.arraycopy(lessRows, lessRows.length
							- lessLast + moreLast, mergedRows, moreLast
							- newFirst + 1, lessLast - moreLast);
						if (preferNew) {
							if (newRowExtensions == null
								&& rowOverrides != null) {
								newRowExtensions = new String[newSize][];
							}
							if (newRowStates == null
								&& rowStates != null) {
								newRowStates = new RowState[newSize];
							}
							if (newRowExtensions != null) {
								System.arraycopy(oldRowExtensions
									.toArray(new String[oldRowExtensions
										.size()][]), lessRows.length
										- lessLast + moreLast,
									newRowExtensions, moreLast
										- newFirst + 1, lessLast
										- moreLast);
							}
							if (newRowStates != null) {
								System.arraycopy(oldRowStates
									.toArray(new RowState[oldRowStates
										.size()]), lessRows.length
										- lessLast + moreLast,
									newRowStates, moreLast
										- newFirst + 1, lessLast
										- moreLast);
							}
						} else {
							// Trailing rows from the new page also need features. This range is
							// added after any leading range.
							final Range range = new Range(moreLast
								- newFirst + 1, lessLast - moreLast);
							if (ranges == null) {
								ranges = new Range[]{range};
							} else {
								ranges = new Range[]{ranges[0], range};
							}
						}
					}
					// Recounts pinned and marked rows from the merged states, because rows dropped
					// in the overlap may have carried flags.
					int selected = 0;
					int checked = 0;
					if (newRowStates != null) {
						int length = newRowStates.length;
						while (--length >= 0) {
							final RowState rowState = newRowStates[length];
							if (rowState != null) {
								if (rowState.pinned) {
									selected++;
								}
								if (rowState.marked) {
									checked++;
								}
							}
						}
					}
					final Counts scrollState = new Counts(
						mergedRows.length, providerSize > 0 ? providerSize
							: this.scrollState.limit,
						sizeProvider == null ? 0 : sizeProvider
							.getSize(), checked, selected);
					// A fresh list is always passed, so updateRows always swaps the window and
					// notifies scroll listeners. The offset becomes the lower of the two starts.
					updateRows(new ArrayList<>(Arrays
						.asList(mergedRows)),
						newRowExtensions == null ? null : new ArrayList<>(
							Arrays.asList(newRowExtensions)),
						newRowStates == null ? null : new ArrayList<>(
							Arrays.asList(newRowStates)), scrollState,
						Math.min(scrollOffset, rowOffset));
					// Clears the shared static list. Its contents from an earlier call are gone
					// after this point.
					scratchItems.clear();
					final ArrayList<Feature> newLocations = scratchItems;
					if (ranges != null) {
						applyRanges(ranges, newLocations);
					}
					result = new Selection(null, newLocations);
				} else {
					result = null;
				}
			}
		}
		return result;
	}

	/**
	 * Replaces one row's values with an edited copy and updates its features. It returns null when
	 * the index is out of range, struct is not the same object as columns, the row's id differs
	 * from name, or nothing changed. If the row has moved, it retries once at the index that
	 * indexOfName finds.
	 */
	public final Selection updateRow(final TableStruct struct,
			final int rowIndex, final String name, final String[] row) {
		String[] oldRow = null;
		if (rows == null || rowIndex < 0 || rowIndex >= rows.size()
			|| struct != columns
			|| !org.apache.commons.lang3.StringUtils.equals(row[struct.idIndex], name)) {
			return null;
		}
		if (!org.apache.commons.lang3.StringUtils.equals(rows.get(rowIndex)[struct.idIndex], name)) {
			final int movedIndex = indexOfName(name);
			if (movedIndex >= 0) {
				return updateRow(struct, movedIndex, name, row);
			}
			return null;
		}
		// The override copy is compared first, so repeating an edit that was already stored counts
		// as no change.
		oldRow = rowOverrides == null ? null : rowOverrides
			.get(rowIndex);
		if (oldRow == null) {
			oldRow = rows.get(rowIndex);
		}
		boolean changed = false;
		if (oldRow == null) {
			changed = row != null;
		} else {
			if (row == null || oldRow.length != row.length) {
				changed = true;
			} else {
				// Checks values from the end and stops at the first difference. Null and empty are
				// not treated as equal here, unlike in sameValue.
				for (int i = oldRow.length - 1; i >= 0; i--) {
					changed = !TextUtils.equals(oldRow[i], row[i]);
					if (changed) {
						break;
					}
				}
			}
		}
		if (changed) {
			if (rowOverrides == null) {
				initRowLists();
			}
			rowOverrides.set(rowIndex, row);
			// An edited row is also marked, which raises the "edited" count.
			setRowChecked(rowIndex, true);
			// Updates features only for columns whose value changed. If the cache has not been
			// built yet, mergeRows returns null and the cache is left alone.
			return mergeRows(oldRow, row, layerId, pattern,
				row[struct.idIndex], columns, visibleIndexes, fillColor,
				strokeColor, (int) strokeWidth, cache);
		}
		return null;
	}

	/**
	 * Only the "added" count changes, and listeners are told even when the value stays the same.
	 */
	public final void onRowChanged(final int addedCount) {
		final Counts oldState = new Counts(scrollState);
		scrollState.setAdded(addedCount);
		notifyScroll(oldState, scrollState);
	}

	/**
	 * Out-of-range indexes are ignored. Listeners are told only when the pinned flag actually
	 * flips. The pinned count in "deleted" never goes below 0.
	 */
	public final void setRowSelected(final int rowIndex,
			final boolean selected) {
		final Counts oldState;
		if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
			oldState = null;
		} else {
			// The test is on rowOverrides, but initRowLists also creates rowStates, which is what
			// the next line needs.
			if (rowOverrides == null) {
				initRowLists();
			}
			RowState rowState = rowStates.get(rowIndex);
			if (selected) {
				if (rowState == null) {
					rowState = new RowState();
					rowStates.set(rowIndex, rowState);
				}
				if (!rowState.pinned) {
					oldState = new Counts(scrollState);
					rowState.pinned = true;
					// The pinned count is kept in "deleted".
					scrollState.deleted++;
					scrollState.revision++;
				} else {
					oldState = null;
				}
			} else {
				if (rowState != null && rowState.pinned) {
					oldState = new Counts(scrollState);
					rowState.pinned = false;
					scrollState.deleted--;
					if (scrollState.deleted < 0) {
						scrollState.deleted = 0;
					}
					scrollState.revision++;
				} else {
					oldState = null;
				}
			}
		}
		if (oldState != null) {
			notifyScroll(oldState, scrollState);
		}
	}

	/**
	 * Unlike setRowSelected, this does not check the index, and it needs rowStates to exist. The
	 * marked count is kept in "edited" and floored at 0.
	 */
	public final void setRowChecked(final int rowIndex,
			final boolean checked) {
		final Counts oldState;
		// Throws when rowStates is null or the index is outside it.
		RowState rowState = rowStates.get(rowIndex);
		if (checked) {
			if (rowState == null) {
				rowState = new RowState();
				rowStates.set(rowIndex, rowState);
			}
			if (!rowState.marked) {
				oldState = new Counts(scrollState);
				rowState.marked = true;
				scrollState.edited++;
				scrollState.revision++;
			} else {
				oldState = null;
			}
		} else {
			if (rowState != null && rowState.marked) {
				oldState = new Counts(scrollState);
				rowState.marked = false;
				scrollState.edited--;
				if (scrollState.edited < 0) {
					scrollState.edited = 0;
				}
				scrollState.revision++;
			} else {
				oldState = null;
			}
		}
		if (oldState != null) {
			notifyScroll(oldState, scrollState);
		}
	}

	/**
	 * Applies a single value change to the first visible searchable column whose label matches
	 * columnName, in the row whose id is name. It copies the base row into an override when
	 * needed. It does nothing when the row is not found, no column matches, or the value is
	 * unchanged (null and empty are treated as equal). The cache entry is stored under the
	 * caller's key.
	 */
	public final void updateCell(final String key,
			final String name, final String columnName,
			final String value) {
		if (visibleIndexes == null || columns == null) {
			return;
		}
		final int rowIndex = indexOfName(name);
		if (rowIndex >= 0) {
			final TableStruct struct = columns;
			final Column[] cs = struct.columns;
			final short[] sortedIndexes = struct.sortedIndices;
			final int count = visibleIndexes.length;
			for (int i = count - 1; i >= 0; i--) {
				final short columnIndex = visibleIndexes[i];
				final Column column = cs[sortedIndexes[columnIndex]];
				if (column.label.equals(columnName) && column.searchable) {
					// The comparison in the branches below uses columnIndex, a position in the row
					// array, while the column itself is looked up through sortedIndices.
					String[] row = rowOverrides == null ? null
						: rowOverrides.get(rowIndex);
					if (row == null) {
						final String[] defaultRow = rows.get(rowIndex);
						if (defaultRow == null
							|| sameValue(defaultRow[columnIndex], value)) {
							return;
						}
						// The base row is copied, never written, so getRawRow still returns the
						// loaded value.
						row = new String[defaultRow.length];
						System.arraycopy(defaultRow, 0, row, 0,
							defaultRow.length);
						if (rowOverrides == null) {
							initRowLists();
						}
						rowOverrides.set(rowIndex, row);
					} else if (sameValue(row[columnIndex], value)) {
						return;
					}
					row[columnIndex] = value;
					setRowChecked(rowIndex, true);
					final Feature newInfo = GmlFeatureReader.create(key,
						value, pattern, row[struct.idIndex],
						column.getText(), fillColor, strokeColor,
						(int) strokeWidth);
					if (newInfo != null) {
						// getCache may build the cache at this point, and the rebuild already
						// reads the new override value.
						getCache().put(key, newInfo);
					} else {
						getCache().remove(key);
					}
					return;
				}
			}
		}
	}

	/**
	 * Setting a new filter group, sort, column set or bounds drops the loaded rows and
	 * resets the counts before listeners are told.
	 */
	public final void setFilterGroup(final FilterGroup group) {
		filterGroup = group;
		// When the window is already empty, updateRows sends nothing, but change listeners are
		// still told.
		updateRows(null, null, null, null, 0);
		notifyChange();
	}

	public final void setSort(final TableSort sort) {
		this.sort = sort;
		updateRows(null, null, null, null, 0);
		notifyChange();
	}

	public final void setColumns(final TableStruct struct) {
		columns = struct;
		// A new column set can change which kinds of geometry exist, so the icon and the spatial
		// column list are rebuilt before binders run.
		icon = createIcon();
		updateVisibleIndexes(struct);
		if (bindListeners.size() > 0) {
			for (final BindListener listener : bindListeners) {
				listener.onBind(this, columns);
			}
		}
		updateRows(null, null, null, null, 0);
		notifyChange();
	}

	public final void setBounds(final Bounds bounds) {
		this.bounds = bounds;
		updateRows(null, null, null, null, 0);
		notifyChange();
	}

	public final void removeChangeListener(final ChangeListener listener) {
		changeListeners.remove(listener);
	}

	public final void addBindListener(final BindListener listener) {
		if (!bindListeners.contains(listener)) {
			bindListeners.add(listener);
		}
	}

	public final void addScrollListener(final ScrollListener listener) {
		if (!scrollListeners.contains(listener)) {
			scrollListeners.add(listener);
		}
	}

	/**
	 * Sets name, subtitle and unit from the info, using "" when it is null. pattern is filled only
	 * while it is still null: first from the alias, and then from unit when that is empty. With
	 * unbind and existing columns, the columns are dropped through setColumns, which notifies
	 * listeners. Without unbind, the columns are rebuilt against the new info.
	 */
	public final void setInfo(final TableInfo info, final boolean unbind) {
		this.info = info;
		name = info == null ? "" : info.key;
		subtitle = info == null ? "" : info.fullName;
		unit = info == null ? "" : info.shortName;
		pattern = pattern == null ? info == null ? ""
			: info.alias : pattern;
		if (TextUtils.isEmpty(pattern)) {
			pattern = unit;
		}
		if (columns != null) {
			if (unbind) {
				setColumns(null);
			} else {
				columns = new TableStruct(info, columns);
			}
		}
	}

	/**
	 * Without colors, or with its "cols" value not flagged dirty, the stroke color is random. Fill
	 * defaults to the stroke color at alpha 92, so a seed of (200, 50, 10) gives fill argb(92,
	 * 200, 50, 10). Stroke width defaults to 3.
	 */
	public final void applyStyle(final GridSettings colors) {
		final int seedColor;
		if (colors == null || !colors.colsDirty) {
			final Random random = new Random();
			seedColor = Color
				.argb(0xff, random.nextInt(256), random.nextInt(256),
					random.nextInt(256));
		} else {
			seedColor = colors.cols;
		}
		fillColor = colors == null || !colors.rowsDirty ? Color
			.argb(92, Color.red(seedColor), Color.green(seedColor),
				Color.blue(seedColor)) : colors.rows;
		strokeWidth = colors == null || !colors.scaleDirty ? 3
			: colors.scale;
		strokeColor = seedColor;
	}

	@Override
	public final String getSubtitle() {
		// Reads the value stored by setUser, not the unit field that setSubtitle writes.
		return user == null ? "" : user;
	}

	@Override
	public final void setSubtitle(final String title) {
		unit = title;
	}

	public final void removeBindListener(final BindListener listener) {
		bindListeners.remove(listener);
	}

	public final void removeScrollListener(final ScrollListener listener) {
		scrollListeners.remove(listener);
	}

	@Override
	public final void setDescription(final String desc) {
		subtitle = desc;
	}

	@Override
	public final String getDescription() {
		return name == null ? "" : name;
	}

	@Override
	public final void setTitle(final String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Bounds-checked version of getRow that returns null outside the window.
	 */
	public final String[] getRowValues(final int rowIndex) {
		return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null
			: getRow(rowIndex);
	}

	/**
	 * Returns the override copy when one exists, otherwise the base row. No bounds check is done,
	 * so the index must be inside the window.
	 */
	public final String[] getRow(final int rowIndex) {
		String[] row;
		if (rowOverrides != null) {
			row = rowOverrides.get(rowIndex);
			if (row != null) {
				return row;
			}
		}
		row = rows.get(rowIndex);
		return row;
	}

	@Override
	public final String getTitle() {
		return pattern;
	}

	public final void setComment(final String text) {
		comment = TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * Always returns the base row as loaded and ignores any edited copy.
	 */
	public final String[] getRawRow(final int rowIndex) {
		return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null
			: rows.get(rowIndex);
	}

	@Override
	public final String getName() {
		return unit;
	}

	public final void setUser(final String user) {
		this.user = user == null ? "" : user;
	}

	public final RowState getRowState(final int rowIndex) {
		// Returns null when no row flags have been created yet or the index is out of range.
		return rowStates != null & rowIndex >= 0
			&& rowIndex < rowStates.size() ? rowStates
			.get(rowIndex) : null;
	}

	/**
	 * Does a linear scan of base row ids and returns the first match. It returns -1 for an empty
	 * name, no rows, or no columns.
	 */
	public final int indexOfName(final String name) {
		if (rows != null && !TextUtils.isEmpty(name) && columns != null) {
			for (int i = 0, rowsCount = rows.size(); i < rowsCount; i++) {
				final String[] r = rows.get(i);
				if (r[columns.idIndex].equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public final String getLabel() {
		return subtitle;
	}

	@Override
	public final Drawable getIcon() {
		return icon;
	}

	/**
	 * The cache is built on first use. Without columns or a spatial column there is none, and
	 * nothing is found.
	 */
	public final Feature findCell(final String key) {
		if (cache == null) {
			buildCache();
		}
		return cache == null ? null : cache.get(key);
	}

	@Override
	public final boolean isSelectable() {
		// True only when at least one row is loaded.
		return rows != null && rows.size() > 0;
	}

	public final GridSettings getStyle() {
		return new GridSettings((int) strokeWidth, strokeColor, fillColor);
	}

	public final void refreshIfChanged() {
		if (updateRows(null, null, null, null, 0)) {
			notifyChange();
		}
	}

	public final int getRowCount() {
		return rows == null ? 0 : rows.size();
	}

	public final int getScrollOffset() {
		// Reports the limit count once the model is ready, and 0 before that.
		return ready ? scrollState.limit : 0;
	}

	public final void notifyChange() {
		if (changeListeners.size() > 0) {
			for (final ChangeListener listener : changeListeners) {
				listener.onChanged(this);
			}
		}
	}

	public final int getFirstVisibleIndex() {
		// Gives the position of the first spatial column, or -1 when there is none.
		return visibleIndexes != null && visibleIndexes.length > 0 ?
			(int) visibleIndexes[0] : -1;
	}

	/**
	 * Holds flags for one row. pinned and marked feed the "deleted" and "edited" counts; active is
	 * only set by the byte constructor, which ignores its argument.
	 */
	public static final class RowState {
		public boolean active;
		public boolean marked;
		public boolean pinned;

		RowState(final byte i) {
			active = true;
			marked = false;
			pinned = false;
		}

		RowState() {
		}

		public final boolean hasChanges() {
			return marked || active || pinned;
		}
	}

	public interface SizeProvider {
		int getSize();
	}

	public interface ChangeListener {
		void onChanged(TimelineModel changed);
	}

	public interface ScrollListener {
		void onScroll(TimelineModel changed, Counts oldState,
			Counts newState);
	}

	/**
	 * Chooses the icon from the kinds of geometry among the columns. Only polygons gives an opaque
	 * rectangle in the fill color. Only points gives a circle in the stroke color. Only lines
	 * gives a line with a 4 px stroke in the stroke color. Any mix, or no geometry at all, gives
	 * the generic timeline icon.
	 */
	public final Drawable createIcon() {
		final Drawable result;
		int pointCount = 0;
		int lineCount = 0;
		int areaCount = 0;
		int drawingCount = 0;
		if (columns != null) {
			for (final Column column : columns.columns) {
				switch (column.kind.code) {
					default:
						break;
					case DataType.KIND_MULTI:
						drawingCount++;
						break;
					case DataType.KIND_POLYGON:
						areaCount++;
						break;
					case DataType.KIND_LINE:
						lineCount++;
						break;
					case DataType.KIND_POINT:
						pointCount++;
						break;
				}
			}
		}
		if (areaCount > 0 && pointCount == 0 && lineCount == 0
			&& drawingCount == 0) {
			final int opaqueFill = Color.argb(0xff, Color.red(fillColor),
				Color.green(fillColor), Color.blue(fillColor));
			final GradientDrawable gradDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{opaqueFill, opaqueFill});
			gradDrawable.setStroke(2, Color.BLACK);
			result = gradDrawable;
		} else if (pointCount > 0 && areaCount == 0 && lineCount == 0
			&& drawingCount == 0) {
			final GradientDrawable gradDrawable = (GradientDrawable) ContextCompat
				.getDrawable(App.instance, R.drawable.ic_circle_24dp);
			gradDrawable.setColor(Color.argb(0xff,
				Color.red(strokeColor),
				Color.green(strokeColor),
				Color.blue(strokeColor)));
			gradDrawable.setStroke(2, Color.BLACK);
			result = gradDrawable;
		} else if (lineCount > 0 && pointCount == 0 && areaCount == 0
			&& drawingCount == 0) {
			final Drawable gradDrawable =
				ContextCompat.getDrawable(App.instance,
					R.drawable.ic_line_24dp);
			((GradientDrawable) gradDrawable).setStroke(4, Color.argb(
				0xff, Color.red(strokeColor),
				Color.green(strokeColor),
				Color.blue(strokeColor)));
			result = gradDrawable;
		} else {
			result = ContextCompat.getDrawable(App.instance,
				R.drawable.ic_timeline_black_24dp);
		}
		return result;
	}

	public final Collection<Feature> getAllCells() {
		// When the cache is missing, this returns the list that buildCache produces, which is null
		// when there are no spatial columns or no columns.
		return cache == null ? buildCache() : cache.values();
	}


	public static final class Window {
		public int length;
		public int start;

		public final Window set(final int start, final int length) {
			this.start = start;
			this.length = length;
			return this;
		}
	}


	/**
	 * A run of rows inside the window, given as a local start index and a count, for applyRanges.
	 */
	public static final class Range {
		public int length;
		public int start;

		Range(final int startVal, final int lengthVal) {
			this.start = startVal;
			this.length = lengthVal;
		}
	}

	/**
	 * Shared static scratch lists that fill the Selection results of mergeRows and mergeRange.
	 * Each call clears them, so a caller must use the result before the next call.
	 */
	private final static ArrayList<String> scratchNames =
		new ArrayList<>();
	private final static ArrayList<Feature> scratchItems =
		new ArrayList<>();

	/**
	 * Builds one feature per non-null row and per listed column position whose value is non-empty
	 * and parses, with the label used as the title pattern. Unlike applyRanges and mergeRows, it
	 * does not skip columns that are not searchable. It returns an empty list when indexes or
	 * struct is null.
	 */
	public static ArrayList<Feature> buildItems(
			final int layerId, final String label, final TableStruct struct,
			final short[] indexes, final ArrayList<String[]> rows,
			final int fillColor, final int strokeColor,
			final int strokeWidth) {
		final ArrayList<Feature> locations = new ArrayList<>(rows.size());
		if (indexes != null && struct != null) {
			final Column[] columns = struct.columns;
			final short[] sortedIndexes = struct.sortedIndices;
			for (final short i : indexes) {
				final Column c = columns[sortedIndexes[i]];
				for (int j = 0, size = rows.size(); j < size; j++) {
					final String[] r = rows.get(j);
					if (r == null) {
						continue;
					}
					final String value = r[i];
					final String name = r[struct.idIndex];
					final String key = Feature.buildKey(layerId,
						c.label, name);
					final Feature info;
					if (TextUtils.isEmpty(value)) {
						info = null;
					} else {
						info = GmlFeatureReader.create(key, value,
							label, name, c.getText(),
							fillColor, strokeColor, strokeWidth);
					}
					if (info != null) {
						locations.add(info);
					}
				}
			}
		}
		return locations;
	}

	/**
	 * Compares old and new values of one row for each searchable listed column, updates the
	 * locations map, and reports what changed. A key goes into the names list when an old
	 * non-empty value is removed or replaced. A feature goes into the items list when a new value
	 * parses. A value that becomes empty or fails to parse only removes the old entry. It returns
	 * null when nothing changed, and a null newRow removes every old key.
	 */
	public static Selection mergeRows(
			final String[] oldRow, final String[] newRow, final int layerId,
			final String titlePattern, final String name,
			final TableStruct struct, final short[] indexes,
			final int fillColor, final int strokeColor,
			final int strokeWidth, final HashMap<String, Feature> locations) {
		final Selection result;
		if (indexes == null || locations == null || struct == null) {
			result = null;
		} else {
			scratchNames.clear();
			scratchItems.clear();
			final Column[] columns = struct.columns;
			final short[] sortedIndexes = struct.sortedIndices;
			for (int i = indexes.length - 1; i >= 0; i--) {
				final short columnIndex = indexes[i];
				final Column column = columns[sortedIndexes[columnIndex]];
				if (!column.searchable) {
					continue;
				}
				final String key = Feature.buildKey(layerId,
					column.label, name);
				final Feature info;
				final boolean hasOld = oldRow != null &&
					!TextUtils.isEmpty(oldRow[columnIndex]);
				if (newRow == null) {
					if (hasOld) {
						locations.remove(key);
						scratchNames.add(key);
					}
				} else {
					final String value = newRow[columnIndex],
						newName = newRow[struct.idIndex];
					// Unchanged values, with null and empty treated as equal, leave their cache
					// entry as it is.
					if (oldRow != null
						&& sameValue(oldRow[columnIndex], value)) {
						continue;
					}
					info = GmlFeatureReader.create(key, value, titlePattern,
						newName, column.getText(), fillColor, strokeColor,
						strokeWidth);
					if (info == null) {
						if (hasOld) {
							locations.remove(key);
							scratchNames.add(key);
						}
					} else {
						if (hasOld) {
							scratchNames.add(key);
						}
						locations.put(key, info);
						scratchItems.add(info);
					}
				}
			}
			// Each list is passed only when it is non-empty, so a Selection may carry null for
			// either part.
			if (scratchItems.size() > 0 || scratchNames.size() > 0) {
				final ArrayList<String> oldNames;
				final ArrayList<Feature> newLocations;
				if (scratchNames.size() > 0) {
					oldNames = scratchNames;
				} else {
					oldNames = null;
				}
				if (scratchItems.size() > 0) {
					newLocations = scratchItems;
				} else {
					newLocations = null;
				}
				result = new Selection(oldNames, newLocations);
			} else {
				result = null;
			}
		}
		return result;
	}

	public interface BindListener {
		void onBind(TimelineModel changed, TableStruct newStruct);
	}
}
