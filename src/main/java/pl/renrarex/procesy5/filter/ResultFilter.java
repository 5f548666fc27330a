/*
 * Declares a contract for filling the positions of page entries that match a query.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;

interface ResultFilter {
    void filter(String query, ArrayList<Integer> filteredSelectIndexes, ArrayList<PageEntries.PageEntry> selection);
}
