/*
 * Tracks the WFS request that WmsFragment starts to fetch service URLs and feeds its result back
 * into the fragment. While the request runs, its id sits in the fragment's pendingRequests so
 * cancelPendingRequests can reach it, and the parser is set up for one column. Completion, cancel
 * and failure each remove the id and end the REMOTE_FETCH task. Completion hands any parsed rows
 * to onServicesFetched, while cancel and failure fall through to onServicesFetched(null). Each
 * state first checks hasListener, which is false once the fragment is detached.
 */
package pl.renrarex.procesy5.filter;

import java.util.ArrayList;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.net.HttpTask;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser;

final class FeatureRequestListener implements RequestManager.StateListener<FeatureCollectionParser>
{
    final WmsFragment fragment;
    final String tabName;
    final String colName;
    
    @Override
    public void onStateChanged(int state, final int fromState, final RequestManager.Request<FeatureCollectionParser> request) {
        final HttpTask<FeatureCollectionParser> task = request.task;
        switch (state) {
            // running
            case 2: {
                // A request that starts after detach is canceled at once instead of being tracked.
                if (!this.fragment.hasListener()) {
                    RequestManager.cancel(task.taskId);
                    return;
                }
                fragment.pendingRequests.put(task.taskId, 0);
                // The parser reads tabName with a single attribute, colName at index 0 of kind
                // KIND_REAL, into a fresh row list.
                task.handler.configure(this.tabName, new FeatureCollectionParser.FeatureAttribute[] { new FeatureCollectionParser.FeatureAttribute(this.colName, 0, DataType.KIND_REAL) }, new ArrayList<String[]>(), 0, 0, -1);
                return;
            }
            // completed
            case 3: {
                if (this.fragment.hasListener()) {
                    fragment.pendingRequests.delete(task.taskId);
                    fragment.finishTask(WmsFragment.RequestType.REMOTE_FETCH);
                    if (this.fragment.hasListener()) {
                        final ArrayList<String[]> rows = task.handler.takeRows();
                        // A null or empty row list leaves the cached services as they were;
                        // onServicesFetched is not called then.
                        if (rows != null && rows.size() > 0) {
                            fragment.onServicesFetched(rows);
                        }
                        task.handler.reset();
                        return;
                    }
                }
                return;
            }
            // canceled
            case 4: {
                if (!this.fragment.hasListener()) {
                    return;
                }
                fragment.pendingRequests.delete(task.taskId);
                fragment.finishTask(WmsFragment.RequestType.REMOTE_FETCH);
                task.handler.reset();
                // Break, unlike return, reaches the call below that stores and shows an empty
                // services list.
                break;
            }
            // failed
            case 5: {
                if (!this.fragment.hasListener()) {
                    return;
                }
                fragment.pendingRequests.delete(task.taskId);
                fragment.finishTask(WmsFragment.RequestType.REMOTE_FETCH);
                task.handler.reset();
                if (request.message != null) {
                    Dialogs.showDialogWithIcon(this.fragment.getFragmentManager(), this.fragment.getString(R.string.error), request.message, Labels.actionClose, R.drawable.ic_error_black_36dp);
                }
                break;
            }
            default: {
                return;
            }
        }
        fragment.onServicesFetched(null);
    }
    
    FeatureRequestListener(final WmsFragment fragment, final String tabName, final String colName) {
        super();
        this.fragment = fragment;
        this.tabName = tabName;
        this.colName = colName;
    }
}
