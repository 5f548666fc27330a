/*
 * Shows a dialog for picking a coordinate reference system for one WMS layer from that layer's
 * list of bounding boxes, and hands the choice to the host activity. show() sets the result code
 * and layer directly on a new fragment. After recreation, onCreateDialog restores them from saved
 * state by finding the layer id through MainActivity's layer adapter. onCreateDialog builds the
 * view and buttons before onActivityCreated fills the spinner. Pressing save passes the code, the
 * layer and the chosen CRS string to the listener.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.BoundingBox;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.layer.wms.WmsLayer;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class OptionDialog extends DialogFragment {

	private OptionDialogListener listener;

	private Spinner spinner;
	/**
	 * Passed back unchanged to the listener so the host can tell which request this result
	 * answers; show() sets it to 1.
	 */
	private int code;
	/**
	 * Kept only in memory, not in arguments; after recreation it comes back only if the saved
	 * layer id still resolves to a WmsLayer.
	 */
	private WmsLayer item;

	public static void show(FragmentManager fm, WmsLayer item) {
		OptionDialog dialog = new OptionDialog();
		dialog.code = 1;
		dialog.item = item;
		dialog.show(fm, (String) null);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		BoundingBox[] list = null;
		if (item != null) {
			list = item.srsList;
		}

		// Entries line up with srsList by position, so a null box becomes an empty string rather
		// than being skipped; with no layer or no list the spinner stays empty.
		String[] crs = list == null ? new String[0] : new String[list.length];
		int selection = 0;
		if (list != null) {
			BoundingBox selectedSrs = item.selectedSrs;
			for (int i = 0; i < crs.length; i++) {
				BoundingBox srs = list[i];
				if (srs == null) {
					crs[i] = "";
				} else {
					crs[i] = srs.crs;
					// Matched by reference, not by CRS name; if no entry is the selected box, the
					// first position is used.
					if (srs == selectedSrs) {
						selection = i;
					}
				}
			}
		}
		if (savedInstanceState != null) {
			int savedSelection = savedInstanceState.getInt("crs", selection);
			// A saved position outside the current list falls back to the computed one, e.g. a
			// saved 5 with three entries gives the selectedSrs index instead.
			if (savedSelection < 0 || savedSelection >= crs.length) {
				savedSelection = selection;
			}
			selection = savedSelection;
		}

		Spinner spinner = this.spinner;
		spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Arrays.asList(crs)));
		spinner.setSelection(selection);
	}

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OptionDialogListener)) {
			throw new RuntimeException(activity.toString() + " must implement IWorkerDialogListener");
		}
		// The listener is held only between attach and detach, so save clicks after detach would
		// find it null.
		this.listener = (OptionDialogListener) activity;
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public final void onAttach(final Context context) {
		super.onAttach(context);
		if (!(context instanceof OptionDialogListener)) {
			throw new RuntimeException(context.toString() + " must implement IWorkerDialogListener");
		}
		this.listener = (OptionDialogListener) context;
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.code = savedInstanceState.getInt("code", 0);

			// Requires the host to be MainActivity; if the id no longer names a WMS layer, item
			// stays null and the dialog is built without title or buttons.
			LayerNode node = ((MainActivity) getActivity()).layerAdapter.findById(savedInstanceState.getInt("id"));
			if (node instanceof WmsLayer) {
				this.item = (WmsLayer) node;
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_wms, null);
		this.spinner = (Spinner) root.findViewById(R.id.spinner);
		builder.setView(root);

		if (this.item != null) {
			builder.setTitle(getString(R.string.title_setts) + ": " + this.item.subtitle)
			.setIcon(R.drawable.ic_tune_black_36dp)
			.setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					// getSelectedItem gives null for an empty spinner, which reaches the listener
					// as a null CRS.
					Object sel= OptionDialog.this.spinner.getSelectedItem();
					listener.onOptionSelected(code, item, sel instanceof String ? (String) sel : null);
				}
			})
			.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					OptionDialog.this.getDialog().cancel();
				}
			});
		}

		AlertDialog alert = builder.create();
		ParseUtils.setKeyboardHidden(alert);
		return alert;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		this.listener = null;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("code", code);

		if (this.item != null) {
			// When item is null the id is left out, so the restore lookup reads the default id 0.
			outState.putInt("id", this.item.layerId);
		}
		
		// May store -1 when nothing is selected; onActivityCreated then replaces it through its
		// range check.
		outState.putInt("crs", this.spinner.getSelectedItemPosition());
	}

	public interface OptionDialogListener {
		public void onOptionSelected(int code, WmsLayer wmsLayer, String crs);
	}
}
