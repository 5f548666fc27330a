/*
 * Task callback for the remote URL fetch: cancel cancels every pending request id of the fragment,
 * and success needs no action.
 */
package pl.renrarex.procesy5.filter;

final class TaskCancelCallback implements WmsFragment.TaskCallback
{
    final WmsFragment fragment;
    
    @Override
    public void onCancel() {
        this.fragment.cancelPendingRequests();
    }
    
    @Override
    public void onSuccess() {
    }
    
    TaskCancelCallback(final WmsFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
