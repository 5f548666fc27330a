/*
 * Collects a username and password for a URL, validates them, and starts a sign-in request through
 * LoginHelper. As the request reports state changes, the dialog switches between the form and a
 * progress view. On one of those states, the credentials may be stored and the attached activity
 * receives the URL, the credentials, and an action code derived from the request's sslFallback.
 * The URL, username and ignore-SSL flag travel through the fragment arguments and are written back
 * under the same keys on save, so a recreated dialog refills them.
 */
package pl.renrarex.procesy5.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import pl.renrarex.procesy5.LoginHelper;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.SignInActivity;
import pl.renrarex.procesy5.net.HttpRequest;
import pl.renrarex.procesy5.net.RequestManager;
import pl.renrarex.procesy5.ui.CredentialStore;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;

public final class SignInDialog extends DialogFragment implements View.OnClickListener {

	private String url;
	private View dialogView;
	private CheckBox savePassCheckBox;
	private SignInDialogListener listener;

	/**
	 * The keys URL, USR and SSL are the ones onCreateDialog and onSaveInstanceState read and
	 * write.
	 */
	public static SignInDialog newInstance(String url, String username, boolean ignoreSSL) {
		SignInDialog dialog = new SignInDialog();
		Bundle args = new Bundle();
		args.putString("URL", url);
		args.putString("USR", username);
		args.putBoolean("SSL", ignoreSSL);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Both onAttach overloads demand the listener and throw otherwise, then refresh the host's
	 * options menu.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SignInDialogListener) {
			listener = (SignInDialogListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement ISignInDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SignInDialogListener) {
			listener = (SignInDialogListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement ISignInDialogListener");
		}
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Both values are trimmed first, so a password of only spaces counts as empty and surrounding
	 * spaces are never sent. Only the first empty field gets an error and focus.
	 */
	@Override
	public void onClick(View v) {
		final String username;
		final String password;
		final AutoCompleteTextView usernameView = dialogView.findViewById(R.id.username);
		final TextInputEditText passwordView = dialogView.findViewById(R.id.password);
		usernameView.setError(null);
		passwordView.setError(null);

		username = usernameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();

		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_username_required));
			usernameView.requestFocus();
		} else if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_pass_required));
			passwordView.requestFocus();
		} else {
			final View progress = dialogView.findViewById(R.id.progress_layout);
			final View form = dialogView.findViewById(R.id.login_form);
			final CheckBox ignoreSSL = dialogView.findViewById(R.id.chk_ignore_ssl);
			// signIn returns an id that the cancel button uses to abort this request, and each
			// click rebinds that button to the newest id.
			final int id = LoginHelper.signIn(
					url,
					username,
					password,
					ignoreSSL.isChecked(),
					new RequestManager.StateListener<HttpRequest.ResponseHandler>() {
						@Override
						public void onStateChanged(int newState, int oldState,
												   RequestManager.Request<HttpRequest.ResponseHandler> request) {
							switch (newState) {
								case 2:
									LoginHelper.crossfadeViews(true, form, progress);
									break;
								case 3:
									LoginHelper.crossfadeViews(false, form, progress);
									HttpRequest task = request.task.client;
									// Credentials are stored only when the save-password checkbox
									// is shown, passing its ticked state.
									if (savePassCheckBox.getVisibility() == View.VISIBLE) {
										CredentialStore.save(username, password, savePassCheckBox.isChecked());
									}
									if (listener != null) {
										// The action is 0 when sslFallback is 1, and 2 for any
										// other value.
										listener.onSignInRequested(SignInDialog.this, url, username, password, task.sslFallback == 1 ? 0 : 2);
									}
									break;
								case 4:
									LoginHelper.crossfadeViews(false, form, progress);
									break;
								case 5:
									// Here credentials are stored with false when the box is shown
									// but unticked, and the request message appears as a snackbar.
									if (savePassCheckBox.getVisibility() == View.VISIBLE && !savePassCheckBox.isChecked()) {
										CredentialStore.save(username, password, false);
									}
									LoginHelper.crossfadeViews(false, form, progress);
									Dialogs.showSnackbar(dialogView, request.message);
									break;
							}
						}
					});
			dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RequestManager.cancel(id);
					LoginHelper.crossfadeViews(false, form, progress);
				}
			});
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		this.url = savedInstanceState.getString("URL");
		String username = savedInstanceState.getString("USR");
		boolean ignoreSSL = savedInstanceState.getBoolean("SSL");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_sign_in, null);
		// A plain view click listener is used instead of an AlertDialog button, which would
		// dismiss the dialog on press, so the dialog stays open while the request runs.
		dialogView.findViewById(R.id.btn_sign_in).setOnClickListener(this);
		AutoCompleteTextView usernameView = dialogView.findViewById(R.id.username);
		EditText passwordView = dialogView.findViewById(R.id.password);
		if (username != null) {
			usernameView.setText(username);
		}
		if (ignoreSSL) {
			((CheckBox) dialogView.findViewById(R.id.chk_ignore_ssl)).setChecked(true);
		}
		savePassCheckBox = dialogView.findViewById(R.id.chk_save_pass);
		// Below API level 23 the checkbox is hidden, and because onClick only saves when it is
		// visible, every credential save is turned off.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			savePassCheckBox.setVisibility(View.GONE);
		} else {
			SignInActivity.setupSavedLogins(getContext(), usernameView, passwordView, savePassCheckBox);
		}
		return builder.setView(dialogView).setTitle(getResources().getString(R.string.title_sign_in)).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		ParseUtils.hideKeyboard(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The password is not kept; only the URL, the typed username and the checkbox state
		// survive recreation.
		super.onSaveInstanceState(outState);
		outState.putString("URL", url);
		AutoCompleteTextView usernameView = dialogView.findViewById(R.id.username);
		outState.putString("USR", usernameView.getText().toString());
		CheckBox ignoreSSL = dialogView.findViewById(R.id.chk_ignore_ssl);
		outState.putBoolean("SSL", ignoreSSL.isChecked());
	}

	public interface SignInDialogListener {
		void onSignInRequested(SignInDialog dialog, String url, String user, String pass, int action);
	}
}
