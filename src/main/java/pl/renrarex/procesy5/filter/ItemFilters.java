package pl.renrarex.procesy5.filter;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/**
 * Declares nothing itself. The nested filters carry the filter logic.
 */
abstract class ItemFilters {

    static final class ShortQueryFilter implements ItemFilter {
        // Collects the indices of items whose title matches the query.
        @Override
        public void filter(String query, ArrayList<Integer> filteredIndices, ArrayList<SelectionAdapter.Item> items) {
            // The list is cleared first, so a null or empty query leaves no indices instead of an old
            // result.
            filteredIndices.clear();
            if (!TextUtils.isEmpty(query)) {
                for (int i = 0, s = items.size(); i < s; i++) {
                    String stringToCheck = items.get(i).data.title;
                    if (StringUtils.contains(stringToCheck, query)) {
                        filteredIndices.add(i);
                    }
                }
            }
        }
    }

    static final class LongQueryFilter implements ItemFilter {
        // Collects the indices of items whose title matches the lower-cased query.
        @Override
        public void filter(String query, ArrayList<Integer> filteredIndices, ArrayList<SelectionAdapter.Item> items) {
            filteredIndices.clear();
            if (!TextUtils.isEmpty(query)) {
                // Only the query is lower-cased, and titles are passed to the check unchanged. A null
                // or empty query leaves the result empty.
                String caseQuery = query.toLowerCase();
                for (int i = 0, s = items.size(); i < s; i++) {
                    String stringToCheck = items.get(i).data.title;
                    if (StringUtils.containsIgnoreCase(stringToCheck, caseQuery)) {
                        filteredIndices.add(i);
                    }
                }
            }
        }
    }
}
