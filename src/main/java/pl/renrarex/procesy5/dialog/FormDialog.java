/*
 * Shows one table row as an editable form in a dialog and hands the edited values back to the
 * hosting Activity through FormDialogListener. newInstance stores the row source and layout on a
 * fresh instance. onCreateDialog reads the row from the Pageable, or starts an insert from a key
 * alone, and buildRows adds a label and an input view for each visible column in sortedIndices
 * order, recording each input in views. submit compares those inputs with values, drops malformed
 * numbers and reports the result. Rebuilding after a configuration change relies on
 * onSaveInstanceState, onPause and onDestroy parking a SavedState in App.instance under the
 * instance hash, which onCreateDialog takes back.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.map.Feature;
import pl.renrarex.procesy5.ui.DateTimes;
import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * Positions in values and views follow the order of format.sortedIndices, not the column order, so
 * columns[sortedIndices[i]] is the column for position i. A negative rowIndex marks an insert; any
 * other value is an update of that row in table.
 */
public final class FormDialog extends DialogFragment {
    /**
     * Label and field views are kept for the FormDialog that made them and reused by position; they
     * are let go when it is destroyed, as they hold its Activity. Layout params, text size and
     * typeface are set only when a view is first created, so anything that differs per row must be
     * set after the reuse branch, as text and input type are.
     */
    private static final ArrayList<TextView> labelPool = new ArrayList<TextView>();
    private static final ArrayList<EditText> editPool = new ArrayList<EditText>();

    /**
     * Key of the edited row. On update it is read from the loaded row at idIndex; on insert it
     * must be given and non-empty, or the dialog opens empty.
     */
    public String keyValue;
    public Pageable table;
    public int rowIndex;
    /**
     * Passed on unchanged to Feature.buildId and onRowChanged by the geometry edit button.
     */
    int requestId;
    private TableStruct rowFormat;
    FormDialogListener listener;
    private String title;
    /**
     * Row as first shown, with one entry per sorted position. submit compares inputs with it, and
     * on insert it writes into it directly.
     */
    private String[] values;
    /**
     * Input view for each position, or null where the column is hidden or has no editor. It is
     * parallel to values and is read by submit and saveValues.
     */
    private View[] views;

    /**
     * Last pool slots used by this instance. Each new label or field moves its index on by one, so
     * the n-th field built takes editPool slot n.
     */
    int labelIndex = -1;
    int editIndex = -1;

    /**
     * The cast comes after the multiplication, as for the button sizes further down, so density
     * 2.625 gives 31 px.
     */
    final int labelMargin = (int) (MainActivity.density * 12);
    final int fieldMargin = (int) (MainActivity.density * 16);

    /**
     * Fields are set directly rather than through an arguments Bundle. After a recreation they
     * come back only through the SavedState that onDestroy parks in App.instance.
     */
    public static void newInstance(FragmentManager fragmentManager, int requestId, String title, TableStruct format, Pageable table, int rowIndex, String keyValue) {
        FormDialog dialog = new FormDialog();
        dialog.title = title;
        dialog.requestId = requestId;
        dialog.rowFormat = format;
        dialog.table = table;
        dialog.rowIndex = rowIndex;
        dialog.keyValue = keyValue;
        dialog.show(fragmentManager, "FORM_DIALOG");
    }

    /**
     * Takes the next pooled EditText, or makes and pools a new one, then applies the input type
     * and text for this row. Passing EditorInfo.TYPE_NUMBER_FLAG_DECIMAL, a flag on its own,
     * selects a signed decimal keyboard; any other value is applied as it is.
     */
    private EditText createEditText(String text, int inputType) {
        EditText edit;

        ++editIndex;
        if (editIndex < editPool.size()) {
            edit = editPool.get(editIndex);
            // A View can have only one parent, so a pooled field still attached to an older layout
            // is detached before it is returned.
            ViewGroup parent = (ViewGroup) edit.getParent();
            if (parent != null) {
                parent.removeView(edit);
            }
        } else {
            edit = new EditText(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(fieldMargin, 0, 0, 0);
            edit.setLayoutParams(params);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            editPool.add(edit);
        }

        if (inputType == EditorInfo.TYPE_NUMBER_FLAG_DECIMAL) {
            // setRawInputType changes the keyboard shown without replacing the key listener that
            // setInputType would install.
            edit.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            edit.setInputType(inputType);
        }
        edit.setText(text);

        return edit;
    }

    /**
     * Fills the dialog_row_root container with one label plus one input per visible column. It
     * walks format.sortedIndices so that the i-th form row uses values[i] and the column at
     * sortedIndices[i]. Hidden columns are skipped and leave views[i] null, and isInsert chooses
     * which Column flag enables the editor.
     */
    private void buildRows(View root, String[] values, TableStruct format, boolean isInsert) {
        LinearLayout container = root.findViewById(R.id.dialog_row_root);
        Column[] columns = format.columns;
        boolean[] visible = format.sortAscending;
        short[] indexes = format.sortedIndices;

        final int length = indexes.length;

        String value;
        View inputView;

        // Sized by values, not by the number of visible columns, so views[i] lines up with
        // values[i] for submit.
        views = new View[values.length];

        for (int i = 0; i < length; i++) {
            short index = indexes[i];
            Column column = columns[index];

            if (!visible[index]) {
                continue;
            }

            // A column without display text is labelled by its label in square brackets, for
            // example [name].
            String text = TextUtils.isEmpty(column.text) ? '[' + column.label + ']' : column.text;

            TextView label;

            ++labelIndex;
            if (labelIndex < labelPool.size()) {
                label = labelPool.get(labelIndex);

                ViewGroup parent = (ViewGroup) label.getParent();
                if (parent != null) {
                    parent.removeView(label);
                }
            } else {
                label = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, labelMargin, 0, 0);
                label.setLayoutParams(params);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                label.setTypeface(null, Typeface.BOLD);
                labelPool.add(label);
            }
            label.setText(text);
            container.addView(label);

            // The field at sorted position idIndex is never editable. Other fields follow
            // column.visible when inserting and column.searchable when updating.
            boolean enabled = i != format.idIndex && (isInsert ? column.visible : column.searchable);

            value = values[i];
            if (value == null) {
                value = "";
            }

            final int type = column.kind.code;
            switch (type) {
                case DataType.KIND_DATE:
                case DataType.KIND_TIME:
                case DataType.KIND_DATETIME: {
                    // Trimmed so that the picker's space test below sees only the gap between the
                    // date and the time.
                    value = value.trim();
                    String title = column.getText();

                    Activity activity = getActivity();

                    ImageButton button = null;

                    // The date or time value is a read-only TextView, with a picker button on its
                    // left only when the field is enabled.
                    RelativeLayout layout = new RelativeLayout(activity);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(fieldMargin, 0, 0, 0);
                    layout.setLayoutParams(layoutParams);

                    if (enabled) {
                        final int pixel = (int) (48 * MainActivity.density);
                        int padding = (int) (4 * MainActivity.density);

                        button = new ImageButton(activity);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixel, pixel);
                        params.setMargins(fieldMargin, (int) (fieldMargin * 0.5f), 0, 0);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // R.id.text only anchors the RIGHT_OF rule. RelativeLayout resolves it
                        // among its own children, so each row can use the same id.
                        button.setId(R.id.text);
                        button.setLayoutParams(params);
                        button.setBackgroundResource(R.drawable.selector_btn_light);
                        button.setPadding(padding, padding, padding, padding);
                        button.setImageResource(R.drawable.ic_access_time_black_48dp);
                        layout.addView(button);
                    }

                    final TextView view = new TextView(getActivity());
                    view.setGravity(Gravity.CENTER_VERTICAL);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (button != null) {
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.text);
                    }
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.setMargins(labelMargin, 0, 0, 0);
                    view.setLayoutParams(params);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    view.setText(value);
                    layout.addView(view);

                    if (button != null) {
                        // picker mode: 0 = date and time, 1 = date only, 2 = time only
                        final int mode = type == DataType.KIND_DATETIME ? 0 : type == DataType.KIND_DATE ? 1 : 2;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Seeds the picker from the shown text. With a space, the part
                                // before it is parsed as a date and the part after it as a time;
                                // otherwise a dash means a date and a colon means a time. Empty or
                                // unmatched text leaves the current moment, and all three modes
                                // share this parsing.
                                String text = view.getText().toString();
                                Calendar calendar = Calendar.getInstance();
                                switch (mode) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (!TextUtils.isEmpty(text.trim())) {
                                            if (text.contains(" ")) {
                                                // For text with a date, a space and a time, parts[0]
                                                // is the date and parts[1] the time. A second space
                                                // would give further parts, which are ignored.
                                                String[] parts = text.split(" ");
                                                if (parts.length > 0) {
                                                    DateTimes.parseDate(parts[0], calendar);
                                                }
                                                if (parts.length > 1) {
                                                    DateTimes.parseTime(parts[1], calendar);
                                                }
                                                break;
                                            }
                                            if (text.contains("-")) {
                                                DateTimes.parseDate(text, calendar);
                                                break;
                                            }
                                            if (text.contains(":")) {
                                                DateTimes.parseTime(text, calendar);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                DateTimeDialog.show(getActivity(), title, mode, calendar, new DateTimeDialog.DateTimeListener() {
                                    @Override
                                    public void onDateSelected(int year, int month, int dayOfMonth) {
                                        // The month arrives 1-based while Calendar months are
                                        // 0-based, hence minus one here and plus one when
                                        // formatting. The lenient Calendar also rolls an
                                        // out-of-range day forward, so day 31 with month 4 is
                                        // shown as day 1 of month 5.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(Calendar.YEAR, year);
                                        calendar.set(Calendar.MONTH, month - 1);
                                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        view.setText(DateTimes.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
                                    }

                                    @Override
                                    public void onTimeSelected(int hourOfDay, int minute, int second) {
                                        view.setText(DateTimes.formatTime(hourOfDay, minute, second));
                                    }

                                    @Override
                                    public void onDateTimeSelected(int year, int month, int dayOfMonth, int hour, int minute, int second) {
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(Calendar.YEAR, year);
                                        calendar.set(Calendar.MONTH, month - 1);
                                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        view.setText(DateTimes.formatDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), hour, minute, second));
                                    }
                                });
                            }
                        });
                    }

                    // The RelativeLayout goes into the form, but views[i] holds the TextView, so
                    // its text is what submit and saveValues read.
                    RowViews rowViews = new RowViews(layout, view);
                    inputView = rowViews.input;
                    container.addView(rowViews.layout);
                    break;
                }
                case DataType.KIND_REAL:
                    // The decimal flag here is the marker that createEditText turns into a signed
                    // decimal keyboard.
                    inputView = createEditText(value, EditorInfo.TYPE_NUMBER_FLAG_DECIMAL);
                    container.addView(inputView);
                    break;
                case DataType.KIND_INT:
                    inputView = createEditText(value, EditorInfo.TYPE_CLASS_NUMBER);
                    container.addView(inputView);
                    break;
                case DataType.KIND_TEXT:
                    inputView = createEditText(value, EditorInfo.TYPE_CLASS_TEXT);
                    container.addView(inputView);
                    break;
                case DataType.KIND_GEOM_OTHER: {
                    Spinner spinner = new Spinner(getActivity());
                    // Options come from column.kind.value. A column without them gets a spinner
                    // holding only the none entry.
                    final DataType.Option[] options = (DataType.Option[]) column.kind.value;

                    // Items are shifted by one to make room for the none entry. A value found at
                    // options index 2 selects position 3, and an unknown or empty value selects
                    // position 0.
                    int position = 0;
                    String[] items;
                    if (options != null && options.length > 0) {
                        items = new String[options.length + 1];
                        DataType.Option.fillValues(options, items, 1);

                        if (!TextUtils.isEmpty(value)) {
                            position = DataType.Option.indexOf(value, options);
                            if (position < 0) {
                                position = 0;
                            } else {
                                ++position;
                            }
                        }
                    } else {
                        items = new String[1];
                    }
                    // first entry stands for "no value"
                    items[0] = getString(R.string.none_in_brackets);

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(position);
                    // The starting position is kept in the tag so that submit can tell whether the
                    // choice changed.
                    spinner.setTag(position);
                    container.addView(spinner);
                    inputView = spinner;
                    break;
                }
                default: {
                    // Geometry columns get an edit button and, on update only, a toggle for a raw
                    // text editor. Any other kind gets no input, and views[i] stays null.
                    if (DataType.isSpatial(type)) {
                        final String column_name = column.label;
                        // The row key is read by sorted position idIndex, which on insert holds
                        // keyValue.
                        final String rowKey = values[format.idIndex];

                        Activity activity = getActivity();
                        final RelativeLayout layout = new RelativeLayout(activity);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(fieldMargin, 0, 0, 0);
                        layout.setLayoutParams(layoutParams);

                        final int pixel = (int) (48 * MainActivity.density);
                        int padding = (int) (4 * MainActivity.density);

                        ImageButton mapButton = null;
                        final EditText wktText;

                        // On insert there is no text editor, so the row has no input view and
                        // submit keeps the stored value.
                        if (isInsert) {
                            wktText = null;
                        } else {
                            mapButton = new ImageButton(activity);
                            wktText = new EditText(activity);
                        }

                        if (!isInsert) {
                            final ImageButton btn1 = mapButton;
                            btn1.setId(R.id.btn_map);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixel, pixel);
                            params.setMargins(fieldMargin, (int) (fieldMargin * 0.5f), 0, 0);
                            btn1.setLayoutParams(params);
                            btn1.setBackgroundResource(R.drawable.selector_btn_light);
                            btn1.setPadding(padding, padding, padding, padding);
                            btn1.setImageResource(R.drawable.ic_view_headline_black_48dp);

                            wktText.setText(value);
                            // toggles the text editor below the buttons
                            btn1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Three children means the map button, the edit button and the
                                    // text editor are all present, so the editor is removed.
                                    // Otherwise the editor is placed below the map button.
                                    if (layout.getChildCount() == 3) {
                                        layout.removeView(wktText);
                                    } else {
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        params.setMargins(fieldMargin, 0, 0, 0);
                                        params.addRule(RelativeLayout.BELOW, btn1.getId());
                                        wktText.setLayoutParams(params);
                                        wktText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                                        layout.addView(wktText);
                                    }
                                }
                            });
                            mapButton.setEnabled(enabled);
                            layout.addView(mapButton);
                        }

                        final ImageButton button = new ImageButton(activity);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixel, pixel);
                        params.setMargins(fieldMargin, (int) (fieldMargin * 0.5f), 0, 0);
                        // On insert there is no map button, so the edit button sits at the left
                        // edge.
                        if (mapButton != null) {
                            params.addRule(RelativeLayout.RIGHT_OF, mapButton.getId());
                        }
                        button.setLayoutParams(params);
                        button.setBackgroundResource(R.drawable.selector_btn_light);
                        button.setPadding(padding, padding, padding, padding);
                        button.setImageResource(R.drawable.ic_edit_black_48dp);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // submit reports any form edits and dismisses first. The listener
                                // then gets a filter built from this request, column and row key.
                                submit();

                                if (listener != null) {
                                    String filter = Feature.buildId(requestId, column_name, rowKey);
                                    listener.onRowChanged(table, requestId, rowIndex, filter);
                                }
                            }
                        });
                        button.setEnabled(enabled);
                        layout.addView(button);

                        RowViews rowViews = new RowViews(layout, wktText);
                        inputView = rowViews.input;
                        container.addView(rowViews.layout);
                        break;
                    }
                    inputView = null;
                    break;
                }
            }
            // The date picker button exists only when the field is enabled, and the geometry
            // buttons got the same flag above.
            if (inputView != null) {
                inputView.setEnabled(enabled);
            }
            // Set for every visible column, null included, so views stays aligned with values.
            views[i] = inputView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Object[] savedValues = null;

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("FORM_DIALOG")) {
                // The key is the hash of the instance that was saved, as onSaveInstanceState
                // stored it, not the hash of this instance.
                Object object = App.instance.takeObject(savedInstanceState.getInt("FORM_DIALOG"));
                if (object != null) {
                    SavedState state = (SavedState) object;
                    title = state.title;
                    requestId = state.requestId;
                    rowFormat = state.rowFormat;
                    table = state.table;
                    rowIndex = state.rowIndex;
                    keyValue = state.keyValue;
                    values = state.values;
                    savedValues = state.savedValues;
                }
            }
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_row_details, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        AlertDialog dialog;
        if (rowFormat == null) {
            dialog = builder.create();
        } else {
            String[] dataRow;
            Pageable table = this.table;
            int rowIndex = this.rowIndex;

            if (savedInstanceState == null) {
                int rowsCount = table.getCount();
                // Update: the row must lie inside table.getCount(), and its key is taken from the
                // row rather than from the argument.
                if (rowIndex >= 0) {
                    if (rowIndex >= rowsCount) {
                        return builder.create();
                    }

                    dataRow = table.getRow(rowIndex);
                    keyValue = dataRow[rowFormat.idIndex];
                } else {
                    if (TextUtils.isEmpty(keyValue)) {
                        return builder.create();
                    }

                    // Insert: an empty row with one slot per sorted column, holding only the key
                    // at idIndex.
                    dataRow = new String[rowFormat.sortedIndices.length];
                    dataRow[rowFormat.idIndex] = keyValue;
                }
                values = dataRow;
            } else {
                dataRow = values;
            }

            // isInsert is rowIndex < 0, the same test that submit uses.
            buildRows(dialogView, dataRow, rowFormat, rowIndex < 0);

            int actionButtonText = rowIndex >= 0 ? R.string.action_save : R.string.action_create_row;

            if (savedInstanceState != null) {
                restoreValues(savedValues);
            }

            dialog = builder.setView(dialogView)
                    .setTitle(title)
                    .setPositiveButton(actionButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submit();
                        }
                    })
                    .create();

            ParseUtils.setKeyboardHidden(dialog);
        }

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof FormDialogListener)) {
            throw new RuntimeException(activity.toString() + " must implement IFormDialogListener");
        }
        this.listener = (FormDialogListener) activity;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FormDialogListener)) {
            throw new RuntimeException(context.toString() + " must implement IFormDialogListener");
        }
        this.listener = (FormDialogListener) context;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ParseUtils.hideKeyboard(getActivity());
    }

    /**
     * onFormSubmitted gets null values when an update changed nothing. onRowChanged comes from a
     * geometry edit button after submit.
     */
    public interface FormDialogListener {
        void onFormSubmitted(TableStruct dataStruct, Pageable table, int rowIndex, String keyValue, String[] values);

        void onRowChanged(Pageable table, int requestId, int rowIndex, String condition);
    }

    /**
     * Snapshots what the user typed or picked, position by position. TextView inputs give their
     * text and spinners give their selected index as an Integer; other positions stay null.
     */
    private Object[] saveValues() {
        final int n = views.length;
        Object[] savedValues = new Object[n];
        for (int i = 0; i < n; i++) {
            View view = views[i];
            if (view != null) {
                // EditText is a TextView subclass, so this branch covers both fields and date
                // views. Spinner is not a TextView.
                if (view instanceof TextView) {
                    savedValues[i] = ((TextView) view).getText().toString();
                } else if (view instanceof Spinner) {
                    savedValues[i] = ((Spinner) view).getSelectedItemPosition();
                }
            }
        }
        return savedValues;
    }

    private void restoreValues(Object[] savedValues) {
        // Values are applied only when the snapshot has exactly one entry per view, so none land
        // on the wrong position.
        if (savedValues != null && views != null && savedValues.length == views.length) {
            final int n = views.length;
            for (int i = 0; i < n; i++) {
                View view = views[i];
                Object value = savedValues[i];
                if (view != null && value != null) {
                    if (view instanceof TextView && value instanceof String) {
                        ((TextView) view).setText((String) value);
                    } else if (view instanceof Spinner && value instanceof Integer) {
                        ((Spinner) view).setSelection((int) value);
                    }
                }
            }
        }
    }

    /**
     * True from onSaveInstanceState until the next onPause. onDestroy parks the state only while
     * it is set.
     */
    private boolean savePending = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        savePending = true;
        // Only the hash goes into the Bundle. The state itself is kept in App.instance under that
        // hash by onDestroy.
        outState.putInt("FORM_DIALOG", hashCode());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (savePending) {
            // saveValues runs here while the views still hold the user's input.
            App.instance.putObject(hashCode(), new SavedState(title, requestId, rowFormat, table, rowIndex, keyValue, values, saveValues()));
        }
        // Clearing the pools releases views tied to this Activity, so the next dialog builds new
        // ones.
        labelPool.clear();
        editPool.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here means a pause with no later save leaves nothing parked in
        // App.instance.
        savePending = false;
    }

    /**
     * Builds the result array, reports it through the listener, then dismisses in every case. For
     * an update, each TextView input is kept only if it differs from values, with null counting as
     * empty, and fits the column type; anything else keeps the stored value. For an insert, values
     * itself is the result, and every input counts as changed unless the type check rejects it.
     */
    final void submit() {
        String[] values = null;
        if (listener != null) {
            TableStruct dataStruct = this.rowFormat;
            final int n = this.values.length;
            final boolean isInsert = this.rowIndex < 0;
            boolean hasChanges = false;
            if (isInsert) {
                // An insert writes into this.values itself, so rejected entries keep their stored
                // content and the listener always receives an array.
                values = this.values;
                hasChanges = true;
            } else {
                values = new String[n];
            }
            final Column[] columns = dataStruct.columns;
            final short[] sortedIndices = dataStruct.sortedIndices;
            for (int i = 0; i < n; i++) {
                View view = views[i];
                boolean changed = false;
                if (view != null) {
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        String value = textView.getText().toString();
                        if (isInsert) {
                            changed = true;
                        } else {
                            String oldValue = this.values[i];
                            if (oldValue == null) {
                                oldValue = "";
                            }
                            if (!oldValue.equals(value)) {
                                changed = true;
                            }
                        }
                        if (changed) {
                            // values that do not fit the column type are discarded
                            int type = columns[sortedIndices[i]].kind.code;
                            switch (type) {
                                case DataType.KIND_REAL:
                                    // A non-empty decimal must be digits with at most one dot, after an
                                    // optional minus. For example "12.5", ".5" and "-1.5" pass, while
                                    // "1,5" is discarded and the original value is kept.
                                    if (!StringUtils.isEmpty(value) && (!value.matches("-?\\d*\\.?\\d*"))) {
                                        changed = false;
                                    }
                                    break;
                                case DataType.KIND_INT:
                                    // Integers accept digits only. "42" is kept, while "-3" or
                                    // "4.0" fails at its first non-digit and the stored value is
                                    // kept; an empty string is kept as it is.
                                    if (!StringUtils.isEmpty(value)) {
                                        char[] chars = value.toCharArray();
                                        int j = 0;
                                        int len = chars.length;
                                        while (true) {
                                            if (j >= len) {
                                                changed = true;
                                                break;
                                            } else if (!Character.isDigit(chars[j++])) {
                                                changed = false;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // On update, hasChanges becomes true only if at least one field passes, so
                        // a rejected edit on its own reports no change.
                        values[i] = changed ? value : this.values[i];
                        if (!isInsert) {
                            hasChanges |= changed;
                        }
                        continue;
                    }
                    if (!(view instanceof Spinner)) {
                        continue;
                    }
                    Spinner spinner = (Spinner) view;
                    int position = spinner.getSelectedItemPosition();
                    // The tag holds the position set in buildRows, so a restored selection that
                    // differs from it also counts as a change.
                    int prev = (int) spinner.getTag();
                    if (position != prev) {
                        String newValue;
                        // Position 0 is the none entry, sent as an empty string. Position p maps
                        // to options[p - 1], sent by its label or, when that is empty, by its
                        // name.
                        if (position == 0) {
                            newValue = "";
                        } else {
                            DataType.Option[] options = (DataType.Option[]) columns[sortedIndices[i]].kind.value;
                            DataType.Option option = options[position - 1];
                            newValue = TextUtils.isEmpty(option.label) ? option.name : option.label;
                        }
                        hasChanges = true;
                        values[i] = newValue;
                        continue;
                    }
                }
                // Reached for null views, views that are neither text nor spinner, and unchanged
                // spinners; the stored value is passed on.
                values[i] = this.values[i];
            }
            // Null values tell the listener that an update changed nothing; an insert always sends
            // the array.
            listener.onFormSubmitted(dataStruct, table, rowIndex, keyValue, hasChanges ? values : null);
        }
        dismiss();
    }

    /**
     * Carries the constructor fields, the loaded row and the saveValues snapshot from onDestroy to
     * the next onCreateDialog through App.instance.
     */
    private final class SavedState {
        String title;
        int requestId;
        TableStruct rowFormat;
        Pageable table;
        int rowIndex;
        String keyValue;
        String[] values;
        Object[] savedValues;

        private SavedState(String title, int requestId, TableStruct rowFormat, Pageable table, int rowIndex, String keyValue, String[] values, Object[] savedValues) {
            this.title = title;
            this.requestId = requestId;
            this.rowFormat = rowFormat;
            this.table = table;
            this.rowIndex = rowIndex;
            this.keyValue = keyValue;
            this.values = values;
            this.savedValues = savedValues;
        }
    }

    /**
     * Pairs the wrapper added to the container with the view recorded in views. input is null for
     * a geometry row on insert.
     */
    private final class RowViews {
        View layout;
        View input;

        RowViews(View layout, View input) {
            this.layout = layout;
            this.input = input;
        }
    }
}
