/*
 * Edits an ordered list of sort rules for one table, each rule being a column name and a
 * direction, and hands the result to the attached activity. rules and rowViews are parallel lists:
 * rule i belongs to the row at index i, and every add or remove touches both at the index found by
 * the row's identity. showDialog sets the table, columns and starting sort as plain fields, not
 * arguments. Across recreation these are parked in App.instance under the fragment's hash code:
 * onSaveInstanceState records the key, onDestroy stores a SavedState, and the next onCreateDialog
 * takes it back. Save compacts the rules into a TableSort, or null when no rule names a column.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.TableSort;
import pl.renrarex.procesy5.model.TableStruct;

public final class SortDialog extends DialogFragment implements View.OnClickListener {

	protected ArrayList<SortItem> rules;
	protected ArrayList<View> rowViews;
	private String title;
	private TableStruct table;
	private Column[] columns;
	private TableSort initialSort = null;
	private SortDialogListener listener;
	private LinearLayout rowContainer;
	private boolean savePending = false;

	/**
	 * Builds a row with a column spinner on the left, a clear button at the right edge and a
	 * direction button beside it. The asc parameter makes the direction button selected, and the
	 * listeners read selected as descending, so callers pass the negated direction. For example,
	 * addRow with ascending true passes false, which leaves the button unselected and the rule
	 * ascending.
	 */
	private View createRow(final Column[] columns, int selection, boolean asc) {
		final RelativeLayout row;
		// The cast comes after multiplying: density 2.75 gives 99 px.
		final int size = (int) (MainActivity.density * 36);
		final int pad = (int) (MainActivity.density * 8);
		row = new RelativeLayout(getActivity());
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, pad, 0, 0);
		row.setLayoutParams(params);
		final Spinner spinner = new Spinner(getActivity());
		ArrayAdapter<Column> adapter = new ArrayAdapter<Column>(getActivity(), android.R.layout.simple_spinner_item, columns);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Starting disabled means the first selection event only re-enables the spinner; later
		// events replace the rule.
		if (spinner.getSelectedItemPosition() >= 0) {//hack: first selection event occurs on building view
			spinner.setEnabled(false);
		}
		spinner.setSelection(selection);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The end margin keeps the spinner clear of both buttons. At density 2, size is 72 and pad
		// is 16, so the margin is 176 px.
		lp.setMarginEnd(2 * size + 2 * pad);
		row.addView(spinner, lp);
		final ImageButton clearBtn = new ImageButton(getActivity());
		clearBtn.setBackgroundResource(R.drawable.selector_btn_light);
		clearBtn.setImageResource(R.drawable.ic_clear_black_36dp);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is looked up by identity rather than by a captured index, because
				// earlier removals shift positions.
				int i = rowViews.indexOf(row);
				if (i >= 0) {
					rules.remove(i);
					rowViews.remove(i);
					rowContainer.removeView(row);
				}
			}
		});
		lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		row.addView(clearBtn, lp);
		final ImageButton sortBtn = new ImageButton(getActivity());
		sortBtn.setBackgroundResource(R.drawable.selector_btn_light);
		sortBtn.setImageResource(asc ? R.drawable.ic_sort_black_36dp : R.drawable.ic_sort_black_asc_36dp);
		sortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton b = (ImageButton) v;
				int i = rowViews.indexOf(row);
				if (i >= 0) {
					SortItem item = rules.get(i);
					item.ascending = !item.ascending;
					b.setImageResource(item.ascending ? R.drawable.ic_sort_black_asc_36dp : R.drawable.ic_sort_black_36dp);
					// The selected flag mirrors the direction so that onItemSelected rebuilds the
					// rule with the same direction.
					b.setSelected(!item.ascending);
				}
			}
		});
		sortBtn.setSelected(asc);
		lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMarginEnd(size + pad);
		row.addView(sortBtn, lp);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final Column col;
				col = (Column) parent.getSelectedItem();
				if (!spinner.isEnabled()) {//hack: first selection event occurs on building view
					spinner.setEnabled(true);
				} else {
					int i = rowViews.indexOf(row);
					if (i >= 0) {
						rules.remove(i);
						// The rule is replaced, keeping the direction read from the button, where
						// selected means descending.
						rules.add(i, new SortItem(col.label, !sortBtn.isSelected()));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				final Column col;
				col = (Column) parent.getSelectedItem();
				if (!spinner.isEnabled()) {//hack: first selection event occurs on building view
					spinner.setEnabled(true);
				} else {
					int i = rowViews.indexOf(row);
					if (i >= 0) {
						rules.remove(i);
						rules.add(i, new SortItem(col.label, !sortBtn.isSelected()));
					}
				}
			}
		});
		return row;
	}

	public static void showDialog(FragmentManager fm, String title, TableStruct table, TableSort sort) {
		SortDialog dialog = new SortDialog();
		dialog.title = title;
		dialog.table = table;
		dialog.columns = table.columns;
		dialog.initialSort = sort;
		dialog.show(fm, "DLG_SORT");
	}

	/**
	 * Adds only the view; callers add the matching SortItem themselves. Labels are matched
	 * ignoring case, and a null or unmatched name gives a row with selection -1.
	 */
	private void addRow(String column, boolean ascending) {
		int i;
		View v;
		Column[] columns = this.columns;
		if (columns == null) {
			columns = new Column[0];
		}
		if (null != column) {
			for (i = 0; i < columns.length; i++) {
				if (columns[i].label.equalsIgnoreCase(column)) {
					v = createRow(columns, i, !ascending);
					rowViews.add(v);
					rowContainer.addView(v);
					return;
				}
			}
		}
		i = -1;
		v = createRow(columns, i, !ascending);
		rowViews.add(v);
		rowContainer.addView(v);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both onAttach overloads demand the listener and throw otherwise, then refresh the host's
		// options menu.
		if (activity instanceof SortDialogListener) {
			listener = (SortDialogListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement ISortDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SortDialogListener) {
			listener = (SortDialogListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement ISortDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		View b;
		switch (v.getId()) {
			case R.id.btn_add:
				Column[] columns = this.columns;
				if (columns == null) {
					columns = new Column[0];
				}
				// With no columns, the new rule has an empty name, which save skips. The rule is
				// descending, and asc true makes the button agree.
				rules.add(new SortItem(columns.length > 0 ? columns[0].label : "", false));
				b = createRow(columns, 0, true);
				rowViews.add(b);
				rowContainer.addView(b);
				break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog;
		if (null != savedInstanceState) {
			// restore the state kept by the application while the dialog was recreated
			if (savedInstanceState.containsKey("DLG_SORT")) {
				// The key comes from the previous instance's onSaveInstanceState. If takeObject
				// returns null, nothing is applied and table stays null.
				Object o = App.instance.takeObject(savedInstanceState.getInt("DLG_SORT"));
				if (o != null) {
					((SavedState)o).applyTo(this);
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Without a table, whether fresh or restored, an empty dialog is returned.
		if (table == null) {
			dialog = builder.create();
		} else {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_sort, null);
			rowContainer = view.findViewById(R.id.list_container);
			view.findViewById(R.id.btn_add).setOnClickListener(this);
			String[] cols;
			boolean[] asc = null;
			int count;
			// A fresh dialog builds rules from initialSort, and a missing ascending array makes
			// every rule descending. A restored dialog rebuilds rows from the restored rules.
			if (null == savedInstanceState) {
				cols = initialSort != null ? initialSort.columns : null;
				asc = initialSort != null ? initialSort.ascending : null;
				count = cols != null ? cols.length : 0;
				rules = new ArrayList<SortItem>(count + 2);
				rowViews = new ArrayList<View>(rules.size());
				for (int i = 0; i < count; i++) {
					rules.add(new SortItem(cols[i], asc != null && asc[i]));
					addRow(cols[i], asc != null && asc[i]);
				}
			} else {
				rowViews = new ArrayList<View>(rules.size());
				for (SortItem item : rules) {
					addRow(item.columnName, item.ascending);
				}
			}
			builder.setView(view)
					.setTitle(getString(R.string.action_sort) + ": " + title)
					.setIcon(R.drawable.ic_sort_black_36dp)
					.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int c, i;
							TableSort s = null;
							c = rules.size();
							String[] cols = new String[c];
							boolean[] asc = new boolean[c];
							SortItem r;
							// Packs rules that have a column name to the front. For example, rules
							// a, empty, b give c = 2, and the arrays are trimmed to length 2. If
							// no rule has a name, s stays null and the listener gets null as the
							// new sort.
							for (i = 0, c = 0; i < cols.length; i++) {
								r = rules.get(i);
								if (!TextUtils.isEmpty(r.columnName)) {
									cols[c] = r.columnName;
									asc[c] = r.ascending;
									c++;
								}
							}
							if (c > 0) {
								if (c < cols.length) {
									String[] tmp = new String[c];
									System.arraycopy(cols, 0, tmp, 0, c);
									cols = tmp;
									boolean[] tmpB = new boolean[c];
									System.arraycopy(asc, 0, tmpB, 0, c);
									asc = tmpB;
								}
								s = new TableSort(cols, asc);
							}
							listener.onSortSaved(table, initialSort, s);
						}
					})
					.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SortDialog.this.getDialog().cancel();
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// onPause clears the flag, so state is stored here only for a save made after the last
		// pause.
		if (savePending) {
			App.instance.putObject(hashCode(), new SavedState(title, table, columns, initialSort, rules));
			savePending = false;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		savePending = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		savePending = true;
		// The hash code is the key under which onDestroy parks the state and the recreated dialog
		// takes it back.
		outState.putInt("DLG_SORT", hashCode());
		super.onSaveInstanceState(outState);
	}

	public interface SortDialogListener {
		void onSortSaved(TableStruct table, TableSort oldSort, TableSort newSort);
	}

	/**
	 * Holds references to the dialog's own objects, including the rules list itself, and applyTo
	 * puts them onto the new instance.
	 */
	private final class SavedState {

		private String title;
		private TableStruct table;
		private Column[] columns;
		private TableSort initialSort;
		private ArrayList<SortItem> rules;

		private SavedState(String title, TableStruct table, Column[] columns, TableSort initialSort, ArrayList<SortItem> rules) {
			this.title = title;
			this.table = table;
			this.columns = columns;
			this.initialSort = initialSort;
			this.rules = rules;
		}

		final void applyTo(SortDialog dialog) {
			dialog.title = title;
			dialog.table = table;
			dialog.columns = columns;
			dialog.initialSort = initialSort;
			dialog.rules = rules;
		}
	}

	/**
	 * columnName may be empty for a row added when the table has no columns.
	 */
	private final class SortItem {
		String columnName;
		boolean ascending;

		SortItem(String columnName, boolean ascending) {
			this.columnName = columnName;
			this.ascending = ascending;
		}
	}
}
