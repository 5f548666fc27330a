/*
 * Hands the loaded service entries to onUrlsChosen, which fetches layers for the checked ones;
 * used by the fetch-layers button and skipped after detach.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;

import pl.renrarex.procesy5.filter.CheckListAdapter.Entry;

final class LayerSelectionCallback implements WmsFragment.ServicesLoadedListener
{
    final WmsFragment fragment;
    
    @Override
    public void onServicesLoaded(final ArrayList<Entry> result) {
        if (this.fragment.hasListener()) {
            this.fragment.onUrlsChosen(result);
        }
    }
    
    LayerSelectionCallback(final WmsFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
