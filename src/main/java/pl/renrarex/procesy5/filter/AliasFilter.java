/*
 * Collects the positions of page entries whose layer alias contains the query, with case counted.
 */
package pl.renrarex.procesy5.filter;

import android.text.TextUtils;

import java.util.ArrayList;

final class AliasFilter implements ResultFilter {

    @Override
    public final void filter(String query, ArrayList<Integer> filteredSelectIndexes, ArrayList<PageEntries.PageEntry> selection) {
        // Cleared first, so a null or empty query leaves no positions at all.
        filteredSelectIndexes.clear();

        if (!TextUtils.isEmpty(query)) {
            int size = selection.size();
            for (int i = 0; i < size; ++i) {
                // A null alias gives false here and is skipped.
                if (org.apache.commons.lang3.StringUtils.contains(selection.get(i).layer.alias, query)) {
                    filteredSelectIndexes.add(i);
                }
            }
        }
    }
}
