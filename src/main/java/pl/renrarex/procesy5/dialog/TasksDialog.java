/*
 * Shows a dialog listing the requests held by RequestManager, each row with an icon, title,
 * subtitle, status label and an optional cancel or info button. onCreateDialog builds the
 * RecyclerView and its adapter. onActivityCreated then registers the dialog as RequestManager's
 * task listener and copies every non-null request into the adapter's own SparseArray, and the
 * added and removed callbacks keep that copy current until onDestroy unregisters. For a
 * FeatureCollectionParser request in progress, trackProgress attaches a ProgressListener that
 * writes percentages into progressPercents and refreshes the row, and the binder shows that
 * percentage in place of the status text.
 */
package pl.renrarex.procesy5.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.net.ProgressListener;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.ui.Icons;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.FeatureCollectionParser;

public final class TasksDialog extends DialogFragment implements View.OnClickListener, RequestManager.RequestListener {
    /**
     * Labels and colours are resolved once, when the class loads, from App.instance, so
     * App.instance must already be set by then. Because the same String objects are reused on
     * every bind, the binder can compare labels by reference.
     */
    private static final String waitingLabel = App.instance.getString(R.string.status_wait);
    private static final String progressLabel = App.instance.getString(R.string.status_progress);
    private static final String completedLabel = App.instance.getString(R.string.status_completed);
    private static final String cancelledLabel = App.instance.getString(R.string.status_cancelled);
    private static final String errorLabel = App.instance.getString(R.string.status_error);
    private static final int progressColor = ContextCompat.getColor(App.instance, R.color.statusProgress);
    private static final int completedColor = ContextCompat.getColor(App.instance, R.color.statusCompleted);
    private static final int cancelledColor = ContextCompat.getColor(App.instance, R.color.statusCancelled);

    /**
     * End margins in pixels for the status text: 8dp when the action button is hidden and 42dp
     * when it is shown, computed from MainActivity.density and truncated. For example, density
     * 2.625 gives 21 and 110.
     */
    private final int smallMargin, largeMargin;
    /**
     * Progress percentage per request id. It is created on the first tracked request, and an entry
     * is dropped once its request's state passes 2.
     */
    private SparseIntArray progressPercents;
    /**
     * Created in onCreateDialog; onActivityCreated and the RequestManager callbacks dereference
     * it, so they rely on the dialog having been built first.
     */
    private TaskAdapter adapter;

    {
        smallMargin = (int) (8 * MainActivity.density);
        largeMargin = (int) (42 * MainActivity.density);
    }

    public static void showTasks(FragmentManager fragmentManager) {
        new TasksDialog().show(fragmentManager, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RequestManager.setTaskListener(this);

        SparseArray<RequestManager.Request<?>> allTasks = RequestManager.getRequests();
        SparseArray<RequestManager.Request<?>> thisTasks = adapter.tasks;
        // Clearing first means that a second run of onActivityCreated rebuilds the list from
        // RequestManager instead of keeping requests that are no longer there.
        thisTasks.clear();
        for (int idx = 0; idx < allTasks.size(); idx++) {
            RequestManager.Request<?> task = allTasks.valueAt(idx);
            // Null values in RequestManager's array are skipped; each kept request goes through
            // trackProgress so that one already in progress gets a listener at once.
            if (task != null) {
                thisTasks.put(allTasks.keyAt(idx), task);
                trackProgress(task);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_tasks, null);

        // Change animations are turned off so that the frequent notifyItemChanged calls made by
        // progress updates redraw a row in place instead of cross-fading it.
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.list);
        ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new TaskAdapter();
        rv.setAdapter(adapter);

        Dialog dialog = builder
                .setView(view)
                .setTitle(getString(R.string.action_tasks))
                .setIcon(R.drawable.ic_assignment_black_36dp)
                .create();
        // Keeps the soft keyboard hidden when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // After this, RequestManager no longer reports to a destroyed dialog.
        RequestManager.setTaskListener(null);

        if (progressPercents != null) {
            final SparseArray<RequestManager.Request<?>> thisTasks = adapter.tasks;
            // Every tracked request that is still listed and parsed by a FeatureCollectionParser
            // loses its progress listener, because that listener refers to this dialog's adapter
            // and progressPercents.
            for (int idx = progressPercents.size() - 1; idx >= 0; idx--) {
                RequestManager.Request<?> task;
                int taskId = progressPercents.keyAt(idx);
                if ((task = thisTasks.get(taskId)) != null) {
                    if (task.task.handler instanceof FeatureCollectionParser) {
                        task.task.progressListener = null;
                    }
                }
            }
        }
    }

    @Override
    public final void onRequestRemoved(RequestManager.Request<?> task) {
        // A request that has ended: only tasks already listed are refreshed here; a request not
        // yet in the list is not inserted.
        int index = adapter.tasks.indexOfKey(task.id);
        if (index >= 0) {
            trackProgress(task);
            // The row position comes from toTaskIndex because rows are shown in reverse array
            // order.
            adapter.notifyItemChanged(adapter.toTaskIndex(index));
        }
    }

    @Override
    public final void onRequestAdded(RequestManager.Request<?> task) {
        // A new, waiting or started request: the task is stored under its id, replacing any older
        // entry or adding a new one, before the whole list is refreshed.
        adapter.tasks.put(task.id, task);
        trackProgress(task);
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts only on requests handled by a FeatureCollectionParser. In state 2 with a positive
     * matchedCount, it attaches a listener that reports percentages. In states above 2, it forgets
     * the stored percentage. Other states leave everything unchanged.
     */
    private void trackProgress(final RequestManager.Request<?> task) {
        if (task.task.handler instanceof FeatureCollectionParser) {
            if (task.state == 2) {
                FeatureCollectionParser parser = (FeatureCollectionParser) (task.task.handler);
                if (parser.matchedCount > 0) {
                    if (progressPercents == null) {
                        progressPercents = new SparseIntArray(16);
                    }
                    // The 0 entry makes the row show "0 %" straight away instead of the plain
                    // progress label.
                    progressPercents.put(task.id, 0);

                    // The row count starts from matchedCount, minus offset when positive, and is
                    // then capped by limit when that is positive and smaller. Example: matchedCount
                    // 500 and offset 100 give 400; a limit of 350 lowers it to 350.
                    int total = parser.matchedCount;
                    if (parser.offset > 0) total -= parser.offset;
                    if (parser.limit > 0 && parser.limit < total) total = parser.limit;
                    final int totalCount = total;
                    final int key = task.task.taskId;
                    // dla mniejszych zbiorów postęp raportujemy co 10%
                    final int progressTick = totalCount > 300 ? 0 : 10;

                    task.task.progressListener = new ProgressListener() {
                        // Starting at 0 means a first update that rounds to 0% is not reported
                        // again.
                        int lastPercent = 0;

                        @Override
                        public final void onProgress(int value) {
                            // Worked example: with totalCount 200, value 50 gives 25, which is not
                            // a multiple of 10 and is dropped; value 60 gives 30, which is stored
                            // and refreshed. With totalCount 400, value 50 gives 12.5, which
                            // rounds to 13 and is reported.
                            int percent = Math.round(((float) value / totalCount) * 100f);
                            if (progressTick > 0 && percent % progressTick != 0)
                                return;
                            // The cap comes after the tick check. With a tick of 10, a raw 110
                            // passes the check and shows as 100, while 105 is dropped.
                            if (percent > 100) percent = 100;
                            if (lastPercent == percent) return;
                            lastPercent = percent;

                            // If the request has left the list, nothing is stored and no row is
                            // refreshed, but lastPercent still advances.
                            int index = adapter.tasks.indexOfKey(key);
                            if (index >= 0) {
                                if (progressPercents != null) {
                                    progressPercents.put(key, percent);
                                }
                                adapter.notifyItemChanged(adapter.toTaskIndex(index));
                            }
                        }
                    };
                }
            } else if (task.state > 2) {
                if (progressPercents != null) {
                    progressPercents.delete(task.id);
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Only action buttons are routed here. Their tag is the view holder, set in
        // onBindViewHolder when the button is made visible.
        switch (v.getId()) {
            case R.id.btn:
                TaskViewHolder vh = (TaskViewHolder) v.getTag();
                if (vh != null) {
                    switch (vh.task.state) {
                        case 0:
                        case 1:
                        case 2:
                            // Cancels only cacheable requests in states 0 to 2, which matches the
                            // states in which the binder shows the cancel icon.
                            if (vh.task.cacheable) {
                                RequestManager.cancel(vh.task.id);
                            }
                            break;
                        case 5:

                            String errorDesc = vh.task.message;
                            // An error with no message opens the info dialog with an empty body.
                            String message = errorDesc == null ? "" : errorDesc;

                            Dialogs.showDialogWithIcon(getActivity().getFragmentManager(), vh.task.title, message, Labels.actionClose, R.drawable.ic_info_outline_black_36dp);
                            break;
                    }
                }
                break;
        }
    }

    // stany: 0, 1 - oczekuje, 2 - w trakcie, 3 - zakończone, 4 - anulowane, 5 - błąd
    private static String labelFor(int state) {
        // Any state outside 0 to 5 gets an empty label.
        switch (state) {
            case 0:
            case 1:
                return waitingLabel;
            case 2:
                return progressLabel;
            case 3:
                return completedLabel;
            case 4:
                return cancelledLabel;
            case 5:
                return errorLabel;
        }
        return "";
    }

    /**
     * Keeps its own copy of the requests, keyed by request id, and shows them in reverse key
     * order, so the highest id is in the top row.
     */
    private final class TaskAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        final SparseArray<RequestManager.Request<?>> tasks;

        private TaskAdapter() {
            this.tasks = new SparseArray<>();
        }

        @Override
        public final int getItemCount() {
            return tasks.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_task, parent, false);
            return new TaskViewHolder(root);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            TaskViewHolder vh = (TaskViewHolder) holder;
            // Maps the row position to an array index; a null value leaves the holder as it was.
            RequestManager.Request<?> task = tasks.valueAt(toTaskIndex(index));
            if (task != null) {
                vh.task = task;
                int state = task.state;

                // ikona
                ImageView img = vh.iconView;
                Object tag = img.getTag();
                // The image tag marks that the loading animation is already installed, so
                // rebinding during progress updates does not restart it. Leaving state 2 clears
                // the mark, so a later return to state 2 installs a fresh animation.
                if (state == 2) {
                    if (tag == null) {
                        img.setTag("");
                        AnimationDrawable animation = (AnimationDrawable) ContextCompat.getDrawable(App.instance, R.drawable.loading_animation);
                        animation.setCallback(img);
                        animation.setVisible(true, true);
                        img.setImageDrawable(animation);
                        animation.start();
                    }
                } else {
                    if (tag != null) {
                        img.setTag(null);
                    }
                    switch (state) {
                        case 0:
                        case 1:
                            // Each drawable is set only when it differs, which avoids resetting
                            // the same icon on every refresh.
                            if (img.getDrawable() != Icons.filterIcon) {
                                img.setImageDrawable(Icons.filterIcon);
                            }
                            break;
                        case 4:
                            if (img.getDrawable() != Icons.blockIcon) {
                                img.setImageDrawable(Icons.blockIcon);
                            }
                            break;
                        case 3:
                            if (img.getDrawable() != Icons.doneIcon) {
                                img.setImageDrawable(Icons.doneIcon);
                            }
                            break;
                        case 5:
                            if (img.getDrawable() != Icons.errorIcon) {
                                img.setImageDrawable(Icons.errorIcon);
                            }
                            break;
                    }
                }

                // nazwy
                if (task.title != vh.nameText.getText()) {
                    vh.nameText.setText(task.title);
                }
                // Title and subtitle are compared by reference, so setText runs unless the very
                // same object is already displayed.
                if (task.subtitle != vh.pathText.getText()) {
                    vh.pathText.setText(task.subtitle);
                }

                // etykiety (statusy)
                String label;
                int labelColor;
                // States 4 and 5 share the cancelled colour; 0, 1 and unknown states use the
                // default text colour.
                switch (state) {
                    case 2:
                        labelColor = progressColor;
                        break;
                    case 3:
                        labelColor = completedColor;
                        break;
                    case 4:
                    case 5:
                        labelColor = cancelledColor;
                        break;
                    default:
                        labelColor = Labels.textColor;
                        break;
                }
                if (labelColor != vh.statusText.getCurrentTextColor()) {
                    vh.statusText.setTextColor(labelColor);
                }
                // A percentage replaces the label only in state 2 when this request has an entry.
                // The -1 default sends untracked requests back to labelFor, and a stored 40 shows
                // as "40 %".
                if (state == 2 && progressPercents != null && progressPercents.size() > 0) {
                    final int percent = progressPercents.get(task.id, -1);
                    label = percent >= 0 ? percent + " %" : labelFor(state);
                } else {
                    label = labelFor(state);
                }
                // A freshly built percentage string never matches by reference, so each progress
                // update sets the text.
                if (vh.statusText.getText() != label) {
                    vh.statusText.setText(label);
                }

                // przyciski
                int buttonVisibility = ((task.cacheable && state <= 2) || state == 5) ? View.VISIBLE : View.INVISIBLE;
                // The button shows a cancel icon for cacheable requests in states 0 to 2 and an
                // info icon in state 5; in every other case it is made invisible.
                if (buttonVisibility == View.VISIBLE) {
                    vh.actionButton.setImageDrawable(state == 5 ? Icons.infoIcon : Icons.cancelIcon);
                    vh.actionButton.setTag(vh);
                }

                // The margin is touched only when the visibility changes, so the status text
                // clears the button when it is visible and sits near the edge when it is hidden.
                if (vh.actionButton.getVisibility() != buttonVisibility) {
                    vh.actionButton.setVisibility(buttonVisibility);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vh.statusText.getLayoutParams();

                    // ustawiamy marginesy
                    int margin = buttonVisibility == View.INVISIBLE ? smallMargin : largeMargin;
                    if (margin != params.getMarginEnd()) {
                        params.setMarginEnd(margin);
                        vh.statusText.setLayoutParams(params);
                    }
                }
            }
        }

        /**
         * Reverses the order, and because the mapping is its own inverse it converts positions to
         * array indexes and array indexes back to positions. With 5 tasks, 0 maps to 4 and 4 maps
         * to 0. Anything out of range returns 0.
         */
        final int toTaskIndex(int index) {
            final int count = adapter.tasks.size();
            final int revIndex = count - index - 1;
            if (revIndex < 0 || revIndex >= count) return 0;
            return revIndex;
        }

        @Override
        public final void onClick(View v) {
        }
    }

    /**
     * Caches the row views; task is reassigned on each bind and read by the dialog's onClick
     * through the button tag.
     */
    private final class TaskViewHolder extends RecyclerView.ViewHolder {
        final TextView statusText, pathText, nameText;
        final ImageView iconView;
        final ImageButton actionButton;

        RequestManager.Request<?> task;

        TaskViewHolder(View root) {
            super(root);

            root.setClickable(true);

            statusText = (TextView) root.findViewById(R.id.txt2);
            nameText = (TextView) root.findViewById(R.id.name);
            pathText = (TextView) root.findViewById(R.id.path);
            iconView = (ImageView) root.findViewById(R.id.img);
            actionButton = (ImageButton) root.findViewById(R.id.btn);

            actionButton.setOnClickListener(TasksDialog.this);
        }
    }
}
