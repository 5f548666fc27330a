/*
 * Loads the saved service URLs for the fragment's current source in the background, as its
 * LOCAL_LOAD task. Each non-empty two-part line of the saved file becomes an entry. On completion
 * the task is finished, and the list is cached in ItemsCache and handed to the listener. A
 * canceled load finishes the task and hands its result on without caching it.
 */
package pl.renrarex.procesy5.filter;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.filter.CheckListAdapter.Entry;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.FileStorage;

final class WmsServicesLoadTask extends AsyncTask<Void, Void, ArrayList<Entry>>
{
    final WmsFragment fragment;
    final WmsFragment.ServicesLoadedListener listener;
    
    @Override
    protected final ArrayList<Entry> doInBackground(Void... ignore) {
        ArrayList<Entry> result = null;
        // Reads nothing if the fragment's task is no longer LOCAL_LOAD.
        if (fragment.taskType == WmsFragment.RequestType.LOCAL_LOAD) {
            String fileName = AppSettings.getServicesFileName(fragment.source.key);
            if (App.instance.getFileStreamPath(fileName).exists()) {
                String[] lines = FileStorage.readLines(fileName);
                int lCount = lines != null? lines.length : 0;
                if (lCount > 0) {
                    result = new ArrayList<>(lCount);
                    for (int i = 0; i < lCount; ++i) {
                        String line = lines[i];
                        if (!TextUtils.isEmpty(line)) {
                            String[] cols = line.split("\\|");
                            // Only two-part lines count: "name|1" gives a checked entry, "name|0"
                            // an unchecked one, and "name|" splits to one part and is skipped.
                            if (cols.length == 2) {
                                result.add(new Entry(cols[0].trim(), cols[1].trim().equals("1")));
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    protected final void onPostExecute(ArrayList<Entry> services) {
        // Finishing first returns taskType to IDLE, so a listener such as LayerSelectionCallback
        // can start LAYER_FETCH.
        fragment.finishTask(WmsFragment.RequestType.LOCAL_LOAD);
        ItemsCache.put(fragment.source.key, services);
        if (listener != null) {
            listener.onServicesLoaded(services);
        }
    }
    
    @Override
    protected final void onCancelled(ArrayList<Entry> services) {
        fragment.finishTask(WmsFragment.RequestType.LOCAL_LOAD);
        if (listener != null) {
            listener.onServicesLoaded(services);
        }
    }
    
    WmsServicesLoadTask(final WmsFragment fragment, final WmsFragment.ServicesLoadedListener listener) {
        super();
        this.fragment = fragment;
        this.listener = listener;
    }
}
