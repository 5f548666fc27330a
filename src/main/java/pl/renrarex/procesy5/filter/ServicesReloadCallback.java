/*
 * Puts the loaded service entries into the URL list when that tab opens, unless the fragment has
 * been detached by then.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;

import pl.renrarex.procesy5.filter.CheckListAdapter.Entry;

final class ServicesReloadCallback implements WmsFragment.ServicesLoadedListener
{
    final WmsFragment fragment;
    
    @Override
    public void onServicesLoaded(final ArrayList<Entry> result) {
        if (this.fragment.hasListener()) {
            this.fragment.setServices(result);
        }
    }
    
    ServicesReloadCallback(final WmsFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
