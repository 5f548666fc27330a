/*
 * Declares a contract for filling the positions of selection adapter items that match a query.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;

interface ItemFilter {
    void filter(String query, ArrayList<Integer> filteredSelectIndexes, ArrayList<SelectionAdapter.Item> selection);
}
