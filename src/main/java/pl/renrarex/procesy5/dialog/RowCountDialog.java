/*
 * Lets the user choose a row count by typing it, by a picker that steps in twenties up to 5000, by
 * a picker of powers of two up to 32768, or by ticking an all checkbox that is reported as -1.
 * showDialog packs the request into fragment arguments, and onCreateDialog reads them back, or
 * reads the saved state after recreation. Both pickers only write into the text field. The apply
 * button parses that field and passes the result, with the caller's code and params, to the
 * attached activity.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class RowCountDialog extends DialogFragment
		implements CompoundButton.OnCheckedChangeListener, NumberPicker.OnValueChangeListener {

	private static final int[] ROW_COUNT_VALUES = new int[]{
			1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
	private static final String[] ROW_COUNT_LABELS = new String[]{
			"1", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1024", "2048", "4096", "8192", "16384", "32768"};

	private int code;
	private Bundle params;
	private String title;
	private EditText countEdit;
	private NumberPicker rowsPicker;
	private NumberPicker powerPicker;
	private CheckBox allCheckBox;
	private RowCountDialogListener listener;

	/**
	 * Any negative number becomes -1, the same value the all checkbox reports. Empty text,
	 * non-numeric text and numbers beyond int range yield def. For example, "-7" gives -1, and
	 * "abc" with def 20 gives 20.
	 */
	private int parseCount(int def) {
		try {
			int n = Integer.parseInt(countEdit.getText().toString());
			return n < 0 ? -1 : n;
		} catch (Exception ignore) {
			return def;
		}
	}

	/**
	 * all is derived from the count, so a negative initialCount opens the dialog with the checkbox
	 * ticked.
	 */
	public static void showDialog(FragmentManager fm, int code, Bundle params, String title, int initialCount) {
		RowCountDialog dialog = new RowCountDialog();
		Bundle args = new Bundle();
		args.putInt("code", code);
		if (params != null) {
			args.putBundle("params", params);
		}
		args.putString("title", title);
		args.putInt("count", initialCount);
		args.putBoolean("all", initialCount < 0);
		dialog.setArguments(args);
		dialog.show(fm, null);
	}

	/**
	 * Selects the first power of two not below count, clamped to the last entry above 32768. For
	 * example, count 100 passes 1 to 64 and stops at index 7, labelled 128, while 0 or a negative
	 * count selects index 0.
	 */
	private void initPowerPicker(NumberPicker picker, int count) {
		final int c = ROW_COUNT_LABELS.length;
		picker.setDisplayedValues(ROW_COUNT_LABELS);
		picker.setMinValue(0);
		picker.setMaxValue(c - 1);
		int i = -1;
		while (++i < c && ROW_COUNT_VALUES[i] < count) ;
		if (i == c && c > 0) i = c - 1;
		powerPicker.setValue(i);
	}

	/**
	 * Both onAttach overloads demand the listener and throw otherwise, so whichever one the
	 * platform calls sets it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof RowCountDialogListener) {
			listener = (RowCountDialogListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement IRowCountDialogListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof RowCountDialogListener) {
			listener = (RowCountDialogListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement IRowCountDialogListener");
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		countEdit.setEnabled(!isChecked);
		rowsPicker.setEnabled(!isChecked);
		powerPicker.setEnabled(!isChecked);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (listener == null) {
			dialog = builder.create();
		} else {
			// After recreation, the state written by onSaveInstanceState under the same keys
			// replaces the arguments.
			if (savedInstanceState == null) {
				savedInstanceState = getArguments();
			}
			final int count = savedInstanceState.getInt("count");
			boolean all = savedInstanceState.getBoolean("all");
			code = savedInstanceState.getInt("code", 0);
			params = savedInstanceState.getBundle("params");
			title = savedInstanceState.getString("title", "");

			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_row_count, null);
			countEdit = view.findViewById(R.id.name);
			countEdit.setText(String.valueOf(count < 0 ? 20 : count));

			rowsPicker = view.findViewById(R.id.pick1);
			rowsPicker.setWrapSelectorWheel(false);
			rowsPicker.setEnabled(!all);
			rowsPicker.setOnValueChangedListener(this);
			rowsPicker.setMinValue(0);
			rowsPicker.setMaxValue(5000);
			// Rounds down to a multiple of 20, then clamps to the picker range. For example, 47
			// gives 40, 6000 gives 5000, and -1 gives -1 minus -1, that is 0.
			int i = count - count % 20;
			if (i < 0) {
				i = 0;
			} else if (i > 5000) {
				i = 5000;
			}
			rowsPicker.setValue(i);

			powerPicker = view.findViewById(R.id.pick2);
			powerPicker.setWrapSelectorWheel(false);
			powerPicker.setEnabled(!all);
			powerPicker.setOnValueChangedListener(this);
			initPowerPicker(powerPicker, count);

			allCheckBox = view.findViewById(R.id.chk_all);
			// The listener is registered before setChecked so that a change made here also reaches
			// the text field, which the lines above do not disable.
			allCheckBox.setOnCheckedChangeListener(this);
			allCheckBox.setChecked(all);

			builder.setView(view)
					.setTitle(title)
					.setIcon(R.drawable.ic_format_list_numbered_black_36dp)
					.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// If the text cannot be parsed, the result falls back to the count the
							// dialog was opened or restored with.
							int result = allCheckBox.isChecked() ? -1 : parseCount(count);
							if (listener != null) {
								listener.onRowCountChosen(code, params, result);
							}
						}
					});
			dialog = builder.create();
			ParseUtils.setKeyboardHidden(dialog);
		}
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		ParseUtils.hideKeyboard(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("title", title);
		// Saves what is typed, falling back to the argument count, so a recreated dialog reopens
		// with the user's value.
		outState.putInt("count", parseCount(getArguments().getInt("count")));
		outState.putBoolean("all", allCheckBox.isChecked());
		outState.putInt("code", code);
		if (params != null) {
			outState.putBundle("params", params);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker == rowsPicker) { //rows
			int min = picker.getMinValue();
			int max = picker.getMaxValue();
			// step by 20 unless jumping between the ends of the range
			if (!((newVal == max && oldVal == min) || (newVal == min && oldVal == max))) {
				// A move of any size is replaced by one step of 20 from oldVal: 40 to 41 becomes
				// 60, and 40 to 39 becomes 20. A result below zero snaps to min.
				if (newVal < oldVal) {
					newVal = oldVal - 20;
				} else {
					newVal = oldVal + 20;
				}
				if (newVal < 0) {
					newVal = min;
				} else if (newVal > max) {
					newVal = max;
				}
			}
			picker.setValue(newVal);
			countEdit.setText(String.valueOf(newVal));
		} else { //power
			// Index 7 puts "128" into the field, so the text stays the only source of the result.
			countEdit.setText(ROW_COUNT_LABELS[newVal]);
		}
	}

	public interface RowCountDialogListener {
		void onRowCountChosen(int code, Bundle params, int count);
	}
}
