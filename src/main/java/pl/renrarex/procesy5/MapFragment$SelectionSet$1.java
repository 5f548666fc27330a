package pl.renrarex.procesy5;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Passes only if every name is in the selection's items, and the callback runs only then. An empty
 * names set passes at once.
 */
final class MapFragment$SelectionSet$1 implements MapFragment.Condition {
    final MapFragment.SelectionSet selection;
    final HashSet names;
    final MapFragment.Callback callback;

    MapFragment$SelectionSet$1(MapFragment.SelectionSet selectionSet, HashSet hashSet, MapFragment.Callback callback) {
        this.selection = selectionSet;
        this.names = hashSet;
        this.callback = callback;
    }

    @Override
    public final boolean check() {
        HashSet set = this.selection.items;
        Iterator it = this.names.iterator();
        while (it.hasNext()) {
            if (!set.contains((String) it.next())) {
                return false;
            }
        }
        this.callback.call();
        return true;
    }
}
