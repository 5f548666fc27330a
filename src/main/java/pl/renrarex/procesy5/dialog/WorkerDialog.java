/*
 * Lets a worker choose a new work status from a spinner and add a comment, and reports the result
 * to the host activity when the dialog closes. newInstance stores the code, old status and comment
 * in the arguments, with server connection values in a nested "params" bundle. onCreateDialog
 * reads those, or saved state, and inflates the layout. onActivityCreated then fills the spinner,
 * either at once or after the column types of the worker_gps_log table arrive through TypeCache; a
 * progress view is shown while requestId is set. The send button records the choice and dismisses,
 * and onDismiss always calls the listener, with empty strings when nothing was chosen.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.cache.TypeCache;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.worker.WorkerGpsLog;
import pl.renrarex.procesy5.worker.WorkerLabels;

public final class WorkerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private WorkerDialogListener listener;

	private int code;
	private View rootView;
	private EditText editText;
	private Spinner spinner;
	/**
	 * Index into WorkerLabels.workerStates, set only by the send button; while it is -1, onDismiss
	 * reports an empty result.
	 */
	private int selectedIndex = -1;
	/**
	 * Returned unchanged to the listener with every result, and reused for the server type
	 * request.
	 */
	private Bundle params;
	/**
	 * status is the workerStates index used for the first spinner selection, -1 for none;
	 * requestId is non-negative only while a type request is pending.
	 */
	int status = -1, requestId = -1;
	String oldStatus = "";

	/**
	 * Empty values are left out of the bundles, so readers get null or their defaults; a negative
	 * sslStatus is also left out and later reads as 0.
	 */
	public static WorkerDialog newInstance(int code, String oldStatus, String comment, String serverUrl, String serverUser,
			String serverToken, String serverPass, int sslStatus) {
		Bundle params = new Bundle();
		if (!TextUtils.isEmpty(serverUser)) {
			params.putString("USER", serverUser);
		}
		if (!TextUtils.isEmpty(serverPass)) {
			params.putString("PASS", serverPass);
		}
		if (!TextUtils.isEmpty(serverUrl)) {
			params.putString("URL", serverUrl);
		}
		if (!TextUtils.isEmpty(serverToken)) {
			params.putString("TOKEN", serverToken);
		}
		if (sslStatus >= 0) {
			params.putInt("SSL", sslStatus);
		}

		WorkerDialog workerDialog = new WorkerDialog();
		Bundle args = new Bundle();
		args.putInt("code", code);
		if (!TextUtils.isEmpty(oldStatus)) {
			args.putString("old", oldStatus);
		}
		if (!TextUtils.isEmpty(comment)) {
			args.putString("desc", comment);
		}
		workerDialog.setArguments(args);

		Bundle args2 = workerDialog.getArguments();
		if (args2 == null) {
			args2 = new Bundle();
			workerDialog.setArguments(args2);
		}
		// The server values live under one nested key so onCreateDialog and onSaveInstanceState
		// can move them as a unit.
		args2.putBundle("params", params);

		return workerDialog;
	}

	/**
	 * Position 0 is a placeholder and position p shows workerLabels[p - 1]; a state index is
	 * shifted by one, e.g. -1 becomes 0 and 2 becomes 3, and clamped to the last entry.
	 */
	final void populateSpinner(int selected) {
		Spinner spinner = this.spinner;
		String[] values = new String[WorkerLabels.workerLabels.length + 1];
		values[0] = "[" + getString(R.string.select) + "]";
		System.arraycopy(WorkerLabels.workerLabels, 0, values, 1, WorkerLabels.workerLabels.length);

		spinner.setAdapter(new StatusAdapter(getActivity(), Arrays.asList(values)));
		int sel = selected + 1;
		if (sel < 0) {
			sel = 0;
		} else if (sel > WorkerLabels.workerLabels.length) {
			sel = WorkerLabels.workerLabels.length;
		}

		spinner.setSelection(sel);
	}

	private boolean isRequestRunning() {
		return requestId >= 0;
	}

	final void updateProgress() {
		boolean running = isRequestRunning();
		View root = rootView;
		// INVISIBLE rather than GONE keeps the content's space so the dialog does not shrink while
		// the progress view shows.
		root.findViewById(R.id.content).setVisibility(running ? View.INVISIBLE : View.VISIBLE);
		root.findViewById(R.id.progress_layout).setVisibility(running ? View.VISIBLE : View.GONE);
	}

	public final boolean hasListener() {
		return this.listener != null;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set when the column types must be requested first; the spinner is filled once they arrive
		boolean populating = false;
		// When the stored token equals WorkerGpsLog.serverUrl, no type lookup is done and the
		// spinner is filled from the current labels.
		if (this.params.getString("TOKEN", "").equals(WorkerGpsLog.serverUrl)) {
			populating = false;
		} else {
			Bundle params = this.params;
			if (params != null) {
				String url = params.getString("URL");
				String user = params.getString("USER");
				String pass = params.getString("PASS");
				int ssl = params.getInt("SSL");
				ServerSettings settings = new ServerSettings(url, user, pass, ssl);
				final String key = settings.key;
				String fullName = "default_db:worker_gps_log";
				
				// Cached types are used directly, with the first column's name passed to
				// configure, so no request or progress view is needed.
				Column[] types = TypeCache.getCachedTypes(key, fullName);
				if (types != null && types.length > 0) {
					WorkerGpsLog.configure(key, types[0].name, types);
					populating = false;
				} else {
					boolean running = isRequestRunning();
					// Only one type request is started at a time; populating tells the end of this
					// method that the callback will fill the spinner.
					if (!running) {
						populating = true;
						
						requestId = TypeCache.requestType(settings, url, fullName, "worker_gps_log",
								"worker_gps_log", new TypeCache.PendingFilter() {
									// Called for finished type requests; it returns true only for
									// this server key and table, leaving other responses
									// unclaimed.
									@Override
									public boolean matches(String serverKey, TableInfo table, String name,
											Column[] columns, String error, int errorCode) {
										boolean processed = false;
										String fullName = table.fullName;
										if (serverKey.equals(key) && fullName.equals("default_db:worker_gps_log")) {
											// Cleared before updateProgress so the content becomes
											// visible again.
											requestId = -1;
											// The response can arrive after detach, so view work
											// runs only while a listener is attached.
											if (hasListener()) {
												updateProgress();
											}
											Column[] newTypes = TypeCache.getCachedTypes(serverKey, fullName);
											WorkerGpsLog.configure(key, name, newTypes);
											if (newTypes != null) {
												// Only a WORK_DECLARE_TYPE column of kind
												// KIND_GEOM_OTHER supplies the server's list of
												// allowed states as options.
												int index = Column.indexOfLabel("WORK_DECLARE_TYPE", newTypes);
												if (index >= 0) {
													DataType.Tagged tagged = newTypes[index].kind;
													if (tagged.code == DataType.KIND_GEOM_OTHER) {
														DataType.Option[] values = (DataType.Option[]) tagged.value;
														if (values != null) {
															String[] names = null, labels = null;
															if (values != null) {
																int count = values.length;
																if (count > 0) {
																	names = new String[count];
																	// Starting at -1 with pre-increment visits indexes 0
																	// to count - 1; null option names become empty
																	// strings.
																	for (int index2 = -1; ++index2 < count;) {
																		String optionName = values[index2].name;
																		names[index2] = optionName == null ? "" : optionName;
																	}
																}
															}
															if (values != null) {
																int count = values.length;
																if (count > 0) {
																	labels = new String[count];
																	for (int index2 = -1; ++index2 < count;) {
																		String label = values[index2].label;
																		// An option without a label shows its name instead.
																		if (TextUtils.isEmpty(label)) {
																			label = values[index2].name;
																		}
																		labels[index2] = label;
																	}
																}
															}
															// Take over the server's work states when a known one is missing there
															if (names != null) {
																boolean hasChanged = false;
																// Replaces the local state arrays as soon as any
																// non-empty known state is absent from the server's
																// names, e.g. a local "BUSY" the server lacks;
																// status is then looked up again because indexes may
																// have shifted.
																for (String value : WorkerLabels.workerStates) {
																	if (!TextUtils.isEmpty(value)
																			&& !org.apache.commons.lang3.ArrayUtils.contains(names, value)) {
																		hasChanged = true;
																		break;
																	}
																}
																if (hasChanged) {
																	WorkerLabels.setWorkerArrays(names, labels);
																	status = WorkerLabels.indexOfState(oldStatus);
																}
															}
														}
													}
												}
											}

											if (hasListener()) {
												populateSpinner(status);
											}

											// Errors are shown after the spinner is filled, so the
											// dialog stays usable with the current labels.
											if (error != null) {
												Dialogs.showDialogWithIcon(getFragmentManager(), getString(R.string.error),
														getString(R.string.request) + ": DescribeFeatureTypeAdvanced"
																+ Labels.lineSeparator + getString(R.string.table)
																+ ": " + "default_db:worker_gps_log" + Labels.lineSeparator
																+ getString(R.string.error) + ": " + error,
														Labels.actionClose, R.drawable.ic_error_black_36dp);
											}
											processed = true;
										}
										return processed;
									}
								});
						updateProgress();
					}
				}
			}
		}

		// When a request was started, the callback fills the spinner instead.
		if (!populating) {
			populateSpinner(status);
		}
	}

	@Override
	public final void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof WorkerDialogListener)) {
			throw new RuntimeException(activity.toString() + " must implement IWorkerDialogListener");
		}
		this.listener = (WorkerDialogListener) activity;
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public final void onAttach(final Context context) {
		super.onAttach(context);
		if (!(context instanceof WorkerDialogListener)) {
			throw new RuntimeException(context.toString() + " must implement IWorkerDialogListener");
		}
		this.listener = (WorkerDialogListener) context;
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn:
			// Subtracting one removes the placeholder; position 0 gives -1, which shows a hint
			// instead of dismissing.
			this.selectedIndex = this.spinner.getSelectedItemPosition() - 1;
			if (this.selectedIndex >= 0) {
				dismiss();
			} else {
				Dialogs.showSnackbar(this.spinner, getResources().getString(R.string.message_sel_work_status));
			}
			break;
		}
	}

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Saved state wins over arguments; it carries the key "new", so a restored dialog keeps
		// the user's spinner choice rather than recomputing it from the old status.
		Bundle args = savedInstanceState != null ? savedInstanceState : this.getArguments();

		String comment = "";
		if (args != null) {
			this.code = args.getInt("code", 0);
			comment = args.getString("desc", "");
			this.oldStatus = args.getString("old", this.oldStatus);
			// Without "new", the initial selection is the index of the old status in the current
			// state list.
			this.status = args.containsKey("new") ? args.getInt("new") : WorkerLabels.indexOfState(this.oldStatus);
			if (args.containsKey("params")) {
				this.params = args.getBundle("params");
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_worker, null);
		this.spinner = (Spinner) root.findViewById(R.id.spinner);
		EditText editText = (EditText) root.findViewById(R.id.edit_text);
		editText.setText(comment);
		this.editText = editText;
		View sendButton = root.findViewById(R.id.btn);
		sendButton.setOnClickListener(this);

		AlertDialog alertDialog = builder.setView(root).setTitle(getResources().getString(R.string.title_worker_dialog))
				.setIcon(R.drawable.ic_access_time_black_48dp).create();
		ParseUtils.setKeyboardHidden(alertDialog);
		rootView = root;
		return alertDialog;
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		this.listener = null;
		// A pending type request is cancelled when the fragment leaves its activity.
		if (requestId >= 0) {
			RequestManager.cancel(requestId);
		}
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		ParseUtils.hideKeyboard(getActivity());

		// Every dismissal reports, including back or outside taps; only after a valid send does it
		// pass the chosen state string and comment, otherwise empty strings.
		if (this.listener != null) {
			if (this.selectedIndex >= 0) {
				this.listener.onWorkerDialogResult(this.code, this.oldStatus, WorkerLabels.workerStates[this.selectedIndex],
						this.editText.getText().toString(), this.params);
			} else {
				this.listener.onWorkerDialogResult(this.code, "", "", "", this.params);
			}
		}

		super.onDismiss(dialog);
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("code", this.code);
		outState.putString("old", this.oldStatus);
		// Stored as a state index (position minus one), the same form "new" is read in
		// onCreateDialog.
		outState.putInt("new", this.spinner.getSelectedItemPosition() - 1);
		outState.putString("desc", this.editText.getText().toString());
		if (this.params != null) {
			outState.putBundle("params", this.params);
		}
	}

	/**
	 * Uses one row layout for both the closed spinner and its drop-down; the placeholder row is
	 * tinted and has no icon, and other rows get an icon by state name.
	 */
	private final class StatusAdapter extends ArrayAdapter<String> {

		private List<String> items;
		private Context context;

		StatusAdapter(Context context, List<String> objects) {
			super(context, R.layout.list_item_img_text, objects);
			this.items = objects;
			this.context = context;
		}

		private View createView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			// Without an inflater a blank view is returned, so the row shows nothing.
			if (inflater == null) {
				view = new View(context);
			} else {
				if (convertView == null) {
					view = inflater.inflate(R.layout.list_item_img_text, parent, false);
				} else {
					view = convertView;
				}
				TextView name = (TextView) view.findViewById(R.id.name);
				name.setText(items.get(position));
				ImageView img = (ImageView) view.findViewById(R.id.img);
				if (position == 0) {
					name.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
					img.setVisibility(View.GONE);
				} else {
					img.setVisibility(View.VISIBLE);
					int imgRes;
					// Row positions are one past state indexes, so the state is read at position -
					// 1.
					switch (WorkerLabels.workerStates[position - 1]) {
					case "DUTY":
						imgRes = R.drawable.ic_visibility_black_24dp;
						break;
					case "BUSY":
						imgRes = R.drawable.ic_event_busy_black_24dp;
						break;
					case "FREE":
						imgRes = R.drawable.ic_accessibility_black_24dp;
						break;
					case "MAYDAY":
						imgRes = R.drawable.ic_warning_black_24dp;
						break;
					case "WORK":
						imgRes = R.drawable.ic_work_black_24dp;
						break;
					// Any state without its own icon, such as one taken from the server list, gets
					// the help icon.
					default:
						imgRes = R.drawable.ic_help_black_24dp;
					}
					img.setImageDrawable(ContextCompat.getDrawable(getContext(), imgRes));
				}
			}
			return view;
		}

		@Override
		public final View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}
	}

	public interface WorkerDialogListener {
		public void onWorkerDialogResult(int code, String oldStatus, String newStatus, String desc, Bundle params);
	}
}
