package pl.renrarex.procesy5.model;

import java.util.Arrays;
import java.util.HashMap;

public final class TableStructBuilder {

    /**
     * Derives per-column ascending flags and sort positions from a map keyed by column label.
     * Columns missing from the map are ascending and keep their natural position.
     */
    public static TableStruct buildStruct(final TableInfo info, final Column[] columns, final SortMap sortMap) {

        final HashMap<String, SortMap.SortEntry> sortMapEntries = sortMap == null ? null : sortMap.entries;
        final int columnsCount = columns.length;
        final boolean[] asc = new boolean[columnsCount];
        // Create asc from map or all columns are asc
        if (sortMapEntries == null) {
            Arrays.fill(asc, true);
        } else {
            for (int i = 0; i < columnsCount; i++) {
                final SortMap.SortEntry sort = sortMapEntries.get(columns[i].label);
                asc[i] = sort == null || sort.ascending;
            }
        }
        // Create sort map
        final short[] sort = new short[columns.length];
        for (int i = 0; i < columns.length; i++)
            sort[i] = (short) i;
        // Apply sort positions from the map and move duplicated positions to free ones
        if (sortMapEntries != null) {
            for (int i = 0; i < columnsCount; i++) {
                final SortMap.SortEntry sme = sortMapEntries.get(columns[i].label);
                // Out-of-range positions from the map are ignored, and the column keeps its own
                // index.
                if (sme != null && sme.index >= 0 && sme.index < columnsCount)
                    sort[i] = sme.index;
            }
            // Now check for positions used by more than one column
            final boolean[] claimed = new boolean[columnsCount];
            // The first column to claim a shared position keeps it, and claimed records the claim.
            // Later claimants move to the lowest unused position. Map positions [1, 1, 0] for 3
            // columns give [1, 2, 0].
            for (short i = 0; i < columnsCount; i++) {
                final short targetPos = sort[i];
                // Calculate conflict occurrence
                short conflictCounter = 0;
                for (int j = 0; j < columnsCount; j++) {
                    if (sort[j] == targetPos)
                        conflictCounter ++;
                }
                if (conflictCounter > 1) {
                    if (claimed[targetPos]) {
                        // Collect positions that are currently occupied
                        final boolean[] occupied = new boolean[columnsCount];
                        // Recomputed on every conflict because earlier moves change which
                        // positions are taken.
                        for (int j = 0; j < sort.length; j++)
                            occupied[sort[j]] = true;
                        // Try to move element to a free spot (existing index that is never occupied)
                        short freePosition = -1;
                        for (int j = 0; j < occupied.length; j++) {
                            if (!occupied[j]) {
                                freePosition = (short) j;
                                break;
                            }
                        }
                        if (freePosition >= 0) {
                            // Set current conflict element to local spot
                            sort[i] = freePosition;
                        } else {
                            // No free position left, fall back to the natural column order
                            for (int j = 0; j < columnsCount; j++ )
                                sort[j] = (short) j;
                            break;
                        }
                    } else {
                        claimed[targetPos] = true;
                    }
                }
            }
        }

        // The arrays are built even when info is null, and null is then returned. columns must not
        // be null.
        return info == null ? null : new TableStruct(info, columns, sort, asc);
    }

}
