/*
 * Shows a dialog for editing a group of filter terms joined by And/Or operators over a table's
 * columns, together with a bounding box picked on the map. showFilterDialog fills the fields and
 * shows the fragment. onCreateDialog inflates the layout, and populateList builds one row per term
 * with a logic toggle between rows. Every row control writes straight into its FilterTerm or into
 * the group from getFilter(), and Save hands the initial and edited values to the host's
 * FilterDialogListener. Across recreation, onSaveInstanceState records hashCode(), onDestroy
 * stores a SavedState in App.instance under that key, and onCreateDialog takes it back.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.ExtentCallbackImpl;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.MapFragment;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.FilterGroup;
import pl.renrarex.procesy5.model.FilterTerm;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.ui.ParseUtils;

import static pl.renrarex.procesy5.model.DataType.*;

/**
 * The list container keeps rows at even child positions and And/Or toggles at odd ones, so term i
 * sits at child 2*i and its preceding operator at child 2*i-1; add and delete rely on this layout.
 */
public final class FilterDialog extends DialogFragment implements View.OnClickListener {

	private static final String TAG_DLG = "DLG_FILTER";
	/**
	 * Fixed choices for geometry-kind columns; a stored value is matched against them ignoring
	 * case.
	 */
	private static final String[] geometryTypes = {"POLYGON", "LINESTRING", "POINT"};

	/**
	 * Set in onAttach, which fails if the host does not implement the interface.
	 */
	private FilterDialogListener listener;
	private TableStruct definition;
	private FilterGroup initialFilter;
	/**
	 * Edited group, created on first use by getFilter() from initialFilter; initialFilter is still
	 * passed to the listener beside it.
	 */
	private FilterGroup filter;
	private Bounds initialBox;
	/**
	 * Starts equal to initialBox and is replaced by onActivityResult, which may set it to null.
	 */
	private Bounds selectedBox;

	private int sourceId;
	/**
	 * Not read here; it is only carried through SavedState and returned in onFilterSaved.
	 */
	private Bundle savedArgs;
	private String title;
	private LinearLayout listContainer;
	private TextView bboxView;

	private ImageButton deleteButton;
	/**
	 * Position in getFilter().terms of the selected row, or -1 with none selected; the delete
	 * button is visible only while it is at least 0.
	 */
	private int selectedIndex = -1;
	private ViewGroup selectedItem = null;
	/**
	 * True only between onSaveInstanceState and the next onPause; onDestroy stashes SavedState
	 * only while it is set.
	 */
	private boolean pendingSave = false;
	/**
	 * Lazily built display labels, index-aligned with definition.columns.
	 */
	private String[] fieldNames;
	private String[] operatorNames;

	/**
	 * Picks the editor by column kind: a spinner of geometryTypes, a spinner of the column's
	 * options, or a text field. Each editor writes its current choice into term.value.
	 */
	private View createValueView(final DataType.Tagged type, final FilterTerm term) {
		View view;
		switch (type.code) {
			case KIND_POLYGON:
			case KIND_LINE:
			case KIND_MULTI:
			case KIND_COLLECTION: {
				final int selectedItem;
				if (!TextUtils.isEmpty(term.value)) {
					final int itemCount = FilterDialog.geometryTypes.length;
					int selected = 0;
					for (int i = 0; i < itemCount; i++) {
						// A stored "point" selects index 2; a value not in the list falls back to
						// index 0.
						if (geometryTypes[i].equalsIgnoreCase(term.value)) {
							selected = i;
							break;
						}
					}
					selectedItem = selected;
				} else {
					selectedItem = 0;
				}
				view = createSpinner(selectedItem, geometryTypes, new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						term.value = (String) parent.getSelectedItem();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			break;
			case KIND_GEOM_OTHER: {
				// For this kind, type.value carries the option list; items must line up with
				// options index for index, because selection is mapped back by position.
				final DataType.Option[] options = (DataType.Option[]) type.value;
				final String[] items;
				final int selectedItem;
				if (options == null || options.length <= 0) {
					selectedItem = 0;
					items = new String[]{""};
				} else {
					items = new String[options.length];
					DataType.Option.fillValues(options, items, 0);
					if (!TextUtils.isEmpty(term.value)) {
						int index = -1;
						final String value = term.value;
						if (options != null) {
							for (int i = 0; i < options.length; i++) {
								if (options[i].name.equals(value)) {
									index = i;
									break;
								}
							}
						}
						// A stored name missing from the options selects the first item.
						selectedItem = (index >= 0) ? index : 0;
					} else {
						selectedItem = 0;
					}
				}
				view = createSpinner(selectedItem, items, new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						final int index = parent.getSelectedItemPosition();
						// the placeholder item shown when there are no options has no value
						if (index >= 0 && options != null && index < options.length) {
							term.value = options[index].name;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			break;
			default: {
				EditText editText = new EditText(getActivity());
				// The cast comes after scaling: density 2.625 gives a 10px margin.
				final int margins = (int) (MainActivity.density * 4);
				ViewGroup.MarginLayoutParams p;
				p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				p.setMargins(0, margins, 0, margins);
				editText.setLayoutParams(p);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				editText.setText(term.value);
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each edit copies the whole text, so term.value always equals the field
						// content.
						term.value = s.toString();
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				view = editText;
			}
			break;
		}
		return view;
	}

	/**
	 * Builds the horizontal row of a "Not" toggle, whose activated state mirrors term.negated, and
	 * an operator spinner bound to term.operator.
	 */
	private View createNegationRow(final FilterTerm term) {
		LinearLayout.LayoutParams lparams;
		final int margins = (int) (MainActivity.density * 4);

		final LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, margins, 0, margins);
		row.setLayoutParams(lparams);

		final Button negate = new Button(getActivity());
		lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		negate.setLayoutParams(lparams);
		negate.setText("Not");
		negate.setActivated(term.negated);
		negate.setBackgroundResource(R.drawable.selector_btn_toggle);
		negate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				b.setActivated(!b.isActivated());
				term.negated = b.isActivated();
			}
		});
		row.addView(negate);

		final Spinner ops = new Spinner(getActivity());
		lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.setMargins((int) (MainActivity.density * 16), 0, 0, 0);
		ops.setLayoutParams(lparams);
		// The symbol list is fetched once and shared by every row's spinner.
		ArrayAdapter<String> opsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, (operatorNames == null) ? (operatorNames = FilterTerm.Operator.getSymbols()) : operatorNames);
		opsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ops.setAdapter(opsAdapter);
		// toIndex and operatorFor map operator to position and back, so the shown selection and
		// term.operator stay in step.
		ops.setSelection(FilterTerm.Operator.toIndex(term.operator));
		ops.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final int selection = parent.getSelectedItemPosition();
				if (selection >= 0) {
					term.operator = FilterTerm.Operator.operatorFor(selection);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		row.addView(ops);

		return row;
	}

	/**
	 * termIndex is the column's position in definition.columns, not the term's position; it is the
	 * initial selection and the spinner's tag.
	 */
	private View createFieldSpinner(final FilterTerm term, final int termIndex) {
		final Spinner fields = new Spinner(getActivity());
		final ArrayAdapter<String> fieldsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getFieldNames());
		final int margins = (int) (MainActivity.density * 4);
		ViewGroup.MarginLayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, (margins << 1), 0, margins);
		fields.setLayoutParams(lparams);
		fieldsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fields.setAdapter(fieldsAdapter);
		fields.setSelection(termIndex);
		fields.setTag(termIndex);
		fields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The tag holds the last applied column, so a callback that reports the same
				// column changes nothing and the term's value survives.
				final int prevSelected = (Integer) fields.getTag();
				final int currSelected = fields.getSelectedItemPosition();

				if (currSelected != prevSelected) {
					fields.setTag(currSelected);
					final Column column = definition.columns[currSelected];
					final LinearLayout row = (LinearLayout) fields.getParent();
					// The value editor is the row's third child, after this spinner and the
					// negation row, so the order of addView calls in populateList and btn_add must
					// stay the same.
					row.removeViewAt(2);
					term.column = column.label;
					// The old value may not fit the new column's kind, so it is cleared before the
					// new editor is built.
					term.value = "";
					row.addView(createValueView(column.kind, term));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return fields;
	}

	/**
	 * Builds the And/Or button placed between two rows; its tag holds the operator it shows.
	 */
	private View createLogicToggle(FilterGroup.LogicalOperator logOp) {
		final Button button = new Button(getActivity());

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lparams.weight = 1.0f;
		lparams.gravity = Gravity.CENTER_HORIZONTAL;

		button.setLayoutParams(lparams);
		button.setText(FilterGroup.LogicalOperator.getLabel(getActivity(), logOp));
		button.setTag(logOp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any tag other than And turns into And, so the button flips between the two.
				FilterGroup.LogicalOperator newType = ((FilterGroup.LogicalOperator) button.getTag() == FilterGroup.LogicalOperator.And) ? FilterGroup.LogicalOperator.Or : FilterGroup.LogicalOperator.And;
				button.setTag(newType);
				button.setText(FilterGroup.LogicalOperator.getLabel(getActivity(), newType));

				// toggles sit between rows, so half the child index is the operator index
				final LinearLayout parent = (LinearLayout) button.getParent();
				// Example: children row0, toggle, row1, toggle, row2; the second toggle is child
				// 3, 3*0.5 = 1.5 truncates to 1, so operators[1], joining terms 1 and 2, is
				// replaced.
				final int operatorIndex = (int) (parent.indexOfChild(button) * 0.5);

				final FilterGroup filter = getFilter();
				filter.operators.remove(operatorIndex);
				filter.operators.add(operatorIndex, newType);
			}
		});

		return button;
	}

	/**
	 * Shared spinner setup for value editors: full width, 4dp vertical margins, the given
	 * selection and listener.
	 */
	private Spinner createSpinner(int selection, String[] items, AdapterView.OnItemSelectedListener selectionListener) {
		final Spinner spinner = new Spinner(getActivity());
		final int margins = (int) (MainActivity.density * 4);

		ViewGroup.MarginLayoutParams p;
		p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		p.setMargins(0, margins, 0, margins);
		spinner.setLayoutParams(p);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selection);
		spinner.setOnItemSelectedListener(selectionListener);
		return spinner;
	}

	/**
	 * State goes into fields, not fragment arguments; it outlives recreation only through
	 * SavedState.
	 */
	public static void showFilterDialog(FragmentManager fragmentManager, int sourceId, Bundle savedArgs, String title, TableStruct definition, FilterGroup filter, Bounds bbox) {
		FilterDialog dialog = new FilterDialog();
		dialog.sourceId = sourceId;
		dialog.savedArgs = savedArgs;
		dialog.definition = definition;
		dialog.title = title;
		dialog.initialFilter = filter;
		dialog.initialBox = bbox;
		dialog.selectedBox = bbox;
		dialog.show(fragmentManager, TAG_DLG);
	}

	/**
	 * Creates an empty vertical row container whose tap toggles selection: tapping the selected
	 * row clears it, tapping another moves the single selection there. The 32dp right padding
	 * keeps content clear of the row edge.
	 */
	private LinearLayout createFilterRow(final FilterTerm term) {
		final LinearLayout row = new LinearLayout(getActivity());
		row.setBackgroundResource(R.drawable.selector_list_item);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		row.setPadding(0, 0, (int) (32 * MainActivity.density), 0);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedItem == row) {
					selectedItem.setSelected(false);
					selectedIndex = -1;
					selectedItem = null;
				} else {
					if (selectedItem != null) {
						selectedItem.setSelected(false);
					}
					row.setSelected(true);
					// The position comes from the live terms list, so it stays right after earlier
					// rows were added or removed.
					selectedIndex = getFilter().terms.indexOf(term);
					selectedItem = row;
				}
				deleteButton.setVisibility((selectedIndex < 0) ? View.INVISIBLE : View.VISIBLE);
			}
		});
		return row;
	}

	/**
	 * Rebuilds the rows from getFilter() and shows the selected box, which starts as the initial
	 * one and is kept across recreation. A group whose terms and operators counts break the n+1
	 * rule is left unshown.
	 */
	private void populateList() {
		String bboxText = (selectedBox == null) ? null : selectedBox.toArgs();
		bboxView.setText(TextUtils.isEmpty(bboxText) ? getString(R.string.none_in_brackets) : '[' + bboxText + ']');

		FilterGroup filter = getFilter();
		if (filter == null) {
			return;
		}
		final ArrayList<FilterGroup.LogicalOperator> operators = filter.operators;
		final ArrayList<FilterTerm> terms = filter.terms;
		if (terms.size() != operators.size() + 1) {
			return;
		}
		for (int i = 0, size = terms.size(); i < size; i++) {
			FilterTerm term = terms.get(i);
			// The column position, not the term position, is passed on to the field spinner.
			int termIndex = Column.indexOfLabel(term.column, definition.columns);
			// A term whose column is not in the definition is dropped along with the operator
			// before it, or after it for the first term. i and size are decremented so the next
			// term is read at the same index.
			if (termIndex < 0) {
				// Example: terms [a,b,c] with operators [o1,o2] and b unknown drops o1 and b,
				// leaving [a,c] joined by o2. Removals change the edited group, so a later save
				// omits those terms.
				if (!operators.isEmpty()) {
					operators.remove(i > 0 ? i - 1 : 0);
				}
				terms.remove(i);
				i--;
				size--;
				continue;
			}
			// A toggle goes before every row but the first, which keeps rows at even child
			// positions.
			if (i > 0) {
				final View toggle = createLogicToggle(operators.get(i - 1));
				listContainer.addView(toggle);
			}
			final ViewGroup row = createFilterRow(term);
			View column = createFieldSpinner(term, termIndex);
			View negation = createNegationRow(term);
			View value = createValueView(definition.columns[termIndex].kind, term);
			row.addView(column);
			row.addView(negation);
			row.addView(value);
			listContainer.addView(row);
		}
	}

	/**
	 * The label is the column's text, or its label when the text is empty.
	 */
	private String[] getFieldNames() {
		if (fieldNames == null) {
			Column[] columns = definition.columns;
			int index = -1;
			fieldNames = new String[columns.length];

			for (Column column : columns) {
				++index;
				String text = column.text;
				if (TextUtils.isEmpty(text)) {
					text = column.label;
				}
				fieldNames[index] = text;
			}
		}
		return fieldNames;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// A new term uses the first column, OP_EQUALS, an empty value and no negation.
			case R.id.btn_add: {
				final Column column = definition.columns[0];
				final FilterTerm term = FilterTerm.of(column.label, FilterTerm.Operator.OP_EQUALS, "", false);

				final ViewGroup row = createFilterRow(term);
				final View fields = createFieldSpinner(term, 0);
				final View negation = createNegationRow(term);
				final View value = createValueView(column.kind, term);
				row.addView(fields);
				row.addView(negation);
				row.addView(value);

				final FilterGroup filter = getFilter();
				// With a row selected, the new term goes in before it and takes its position,
				// joined by a new And operator.
				if (selectedIndex >= 0) {
					final int idx = selectedIndex;
					final FilterGroup.LogicalOperator op = FilterGroup.LogicalOperator.And;

					filter.terms.add(idx, term);
					if (idx == 0) {
						filter.operators.add(0, op);
					} else {
						filter.operators.add(idx - 1, op);
					}

					final View toggle = createLogicToggle(FilterGroup.LogicalOperator.And);
					if (selectedIndex == 0) {
						listContainer.addView(toggle, 0);
						listContainer.addView(row, 0);
					} else {
						// Example: selectedIndex 1 gives i = 1; adding the row and then the toggle
						// at 1 turns row0,toggle,row1 into row0,toggle,new,toggle,row1, so the new
						// row sits at child 2 as term 1 should.
						final int i = (selectedIndex << 1) - 1;
						listContainer.addView(row, i);
						listContainer.addView(toggle, i);
					}
					// selectedIndex is left unchanged because the new term now occupies that
					// position, so selection moves to the new row.
					selectedItem.setSelected(false);
					selectedItem = row;
					row.setSelected(true);
				} else {
					// Without a selection the term is appended, with a toggle and an And operator
					// only when terms already exist, keeping operators one fewer than terms.
					if (filter.terms.size() > 0) {
						final View toggle = createLogicToggle(FilterGroup.LogicalOperator.And);
						listContainer.addView(toggle);
					}
					listContainer.addView(row);
					FilterGroup.LogicalOperator op = FilterGroup.LogicalOperator.And;
					if (filter.terms.size() > 0) {
						filter.operators.add(op);
					}
					filter.terms.add(term);
				}
			}
			break;
			case R.id.btn_map: {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					double[] box;
					// A selected box takes precedence, and the initial box is used once the
					// selection has been cleared.
					if (selectedBox != null) {
						box = selectedBox.coords;
					} else if (initialBox != null) {
						box = initialBox.coords;
					} else {
						box = null;
					}
					String title = getString(R.string.title_layer_extent);
					MapFragment fragment = activity.getMapFragment();
					if (fragment != null) {
						// This dialog is passed in with the title and the current box.
						fragment.requestExtent(new ExtentCallbackImpl(activity, title, box, this));
					}
				}
				break;
			}
			case R.id.btn_del: {
				if (selectedIndex >= 0) {
					final int idx = selectedIndex;
					if (selectedIndex >= 0) {
						deleteButton.setVisibility(View.INVISIBLE);
						selectedIndex = -1;
					}

					// The first term loses the operator after it, any other term the one before
					// it, keeping operators one fewer than terms.
					final FilterGroup filter = this.filter;
					filter.terms.remove(idx);
					if (idx == 0) {
						if (filter.operators.size() > 0) {
							filter.operators.remove(0);
						}
					} else {
						filter.operators.remove(idx - 1);
					}

					// rows are at even child positions, toggles between them
					int i = idx << 1;
					// Example: deleting term 2 removes child 4 and then toggle 3; deleting term 0
					// removes child 0 and then the toggle that moved to child 0, if any remain.
					listContainer.removeViewAt(i);
					if (i > 0) {
						listContainer.removeViewAt(i - 1);
					} else if (i == 0 && listContainer.getChildCount() > 0) {
						listContainer.removeViewAt(i);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK changes the box; a result without a "bbox" array
		// clears the selection.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				final double[] bounds = data.getDoubleArrayExtra("bbox");
				selectedBox = (bounds == null) ? null : new Bounds(bounds);
				String bboxText = (selectedBox == null) ? "" : selectedBox.toArgs();
				bboxView.setText(TextUtils.isEmpty(bboxText) ? getString(R.string.none_in_brackets) : '[' + bboxText + ']');
			}
		}
	}

	/**
	 * Created on first call, so callers never get null; every row callback and the Save button
	 * work on this same object.
	 */
	public FilterGroup getFilter() {
		if (filter == null) {
			if (initialFilter != null) {
				filter = new FilterGroup(initialFilter);
			} else {
				filter = new FilterGroup();
			}
		}
		return filter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The saved bundle holds only a key, while the objects are taken from App.instance, where
		// onDestroy left them; with nothing found under the key the fields keep what was set
		// before.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(TAG_DLG)) {
				int hashCode = savedInstanceState.getInt(TAG_DLG);
				final SavedState savedState = (SavedState) App.instance.takeObject(hashCode);
				if (savedState != null) {
					sourceId = savedState.sourceId;
					savedArgs = savedState.savedArgs;
					title = savedState.title;
					definition = savedState.definition;
					initialFilter = savedState.initialFilter;
					filter = savedState.filter;
					initialBox = savedState.initialBox;
					selectedBox = savedState.selectedBox;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		AlertDialog dialog;
		// Without a table definition the dialog has no content and no buttons.
		if (definition == null) {
			dialog = builder.create();
		} else {
			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter, null);

			bboxView = (TextView) view.findViewById(R.id.path);
			listContainer = (LinearLayout) view.findViewById(R.id.list_container);

			view.findViewById(R.id.btn_add).setOnClickListener(this);
			view.findViewById(R.id.btn_map).setOnClickListener(this);
			deleteButton = (ImageButton) view.findViewById(R.id.btn_del);
			deleteButton.setOnClickListener(this);

			// Starts hidden because no row is selected after a rebuild.
			deleteButton.setVisibility(View.INVISIBLE);

			// Must come after bboxView and listContainer are found, since it writes into both.
			populateList();

			builder.setView(view).setTitle(getString(R.string.action_filter) + ": " + title).setIcon(R.drawable.ic_filter_list_black_36dp).setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Both the initial and the edited filter and box are handed over, so the host
					// can compare them.
					listener.onFilterSaved(sourceId, savedArgs, definition, initialFilter, filter, initialBox, selectedBox);
				}
			}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getDialog().cancel();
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
		// Hiding the keyboard on dismiss keeps it from staying open over the activity.
		ParseUtils.hideKeyboard(getActivity());
	}

	/**
	 * Clearing here means onDestroy stores state only when onSaveInstanceState ran after the last
	 * pause.
	 */
	@Override
	public void onPause() {
		pendingSave = false;
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only hashCode() goes into the bundle; the fragment's objects go into App.instance in
		// onDestroy under that key.
		pendingSave = true;
		outState.putInt(TAG_DLG, hashCode());
		super.onSaveInstanceState(outState);
	}

	/**
	 * The host must implement FilterDialogListener, else attaching throws; the options menu is
	 * then rebuilt.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FilterDialogListener) {
			this.listener = (FilterDialogListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement IFilterDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Same check for the Activity-based attach callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof FilterDialogListener) {
			this.listener = (FilterDialogListener)activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement IFilterDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onDestroy() {
		// The same hashCode() as in onSaveInstanceState is the key, so onCreateDialog of the new
		// instance finds this state.
		if (pendingSave) {
			App.instance.putObject(hashCode(), new SavedState(sourceId, savedArgs, title, definition, initialFilter, filter, initialBox, selectedBox));
			pendingSave = false;
		}
		super.onDestroy();
	}

	/**
	 * Receives the dialog's inputs unchanged beside the edited filter and box when Save is
	 * pressed.
	 */
	public interface FilterDialogListener {
		void onFilterSaved(int sourceId, Bundle savedParams, TableStruct definition, FilterGroup initialFilter, FilterGroup filter, Bounds initialBox, Bounds selectedBox);
	}

	/**
	 * Holds every field needed to rebuild the dialog, kept in App.instance between destruction and
	 * recreation.
	 */
	private final class SavedState {
		private SavedState(int sourceId, Bundle savedArgs, String title, TableStruct definition, FilterGroup initialFilter, FilterGroup filter, Bounds initialBox, Bounds selectedBox) {
			this.sourceId = sourceId;
			this.savedArgs = savedArgs;
			this.title = title;
			this.definition = definition;
			this.initialFilter = initialFilter;
			this.filter = filter;
			this.initialBox = initialBox;
			this.selectedBox = selectedBox;
		}

		int sourceId;
		Bundle savedArgs;
		String title;
		TableStruct definition;
		FilterGroup initialFilter;
		FilterGroup filter;
		Bounds initialBox;
		Bounds selectedBox;
	}
}
