/*
 * Helpers that show messages as dialog fragments, alert dialogs, toasts and snackbars, each of
 * which does nothing when given a null host. The fragment-based dialogs fill in a MessageDialog
 * and show it; MessageDialog builds its AlertDialog from those fields and saves its texts and icon
 * so that it can be rebuilt after the activity is recreated.
 */
package pl.renrarex.procesy5.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import pl.renrarex.procesy5.R;

public final class Dialogs {

	/**
	 * Shows a message with only a positive button, which has no listener and just closes the
	 * dialog. When the fragment manager is null the dialog is built but never shown.
	 */
	public static void showDialogWithIcon(@Nullable final FragmentManager fragmentManager, @Nullable final String title, @Nullable final String msg, @Nullable final String buttonOk, int icon) {
		MessageDialog dialog = new MessageDialog();
		dialog.title = title;
		dialog.message = msg;
		dialog.positiveLabel = buttonOk;
		dialog.iconRes = icon;
		if(fragmentManager != null) {
			dialog.show(fragmentManager, null);
		}
	}

	/**
	 * The positive button calls the listener, the negative button only closes the dialog, and the
	 * icon is always the help drawable.
	 */
	public static void showHelpDialog(@Nullable final FragmentManager fragmentManager, @Nullable final String title, @Nullable final String msg, @Nullable final String buttonOk, @Nullable final String buttonCancel, DialogInterface.OnClickListener listener) {
		MessageDialog dialog = new MessageDialog();
		dialog.title = title;
		dialog.message = msg;
		dialog.positiveLabel = buttonOk;
		dialog.negativeLabel = buttonCancel;
		dialog.listener = listener;
		dialog.iconRes = R.drawable.ic_help_outline_black_36dp;
		if(fragmentManager != null) {
			dialog.show(fragmentManager, null);
		}
	}

	public static String formatCount(final int count) {
		// Any negative count is shown as "*", for example -1 gives "*" and 7 gives "7".
		return count >= 0 ? String.valueOf(count) : "*";
	}

	public static void showToast(final Context context, final String message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each text part is added only when it is non-null, and an icon value of 0 means no icon. The
	 * cancel button has no listener, so it only dismisses the dialog.
	 */
	public static void showAlert(final Context context, final String title, final String message, @Nullable final String okButton, @Nullable final String cancelButton, int icon, final DialogInterface.OnClickListener selectCallback) {
		if (context != null) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (title != null) {
				builder.setTitle(title);
			}
			if (message != null) {
				builder.setMessage(message);
			}
			if (okButton != null) {
				builder.setPositiveButton(okButton, selectCallback);
			}
			if (cancelButton != null) {
				builder.setNegativeButton(cancelButton, null);
			}
			if (icon != 0) {
				builder.setIcon(icon);
			}
			builder.show();
		}
	}

	public static void showSnackbar(final View view, final String message) {
		if (view != null) {
			Snackbar.make( view, message, Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * The public fields must be set before show, because onCreateDialog reads them on first
	 * creation.
	 */
	public static final class MessageDialog extends DialogFragment {
		public String title, message, positiveLabel, negativeLabel;
		public DialogInterface.OnClickListener listener;
		public int iconRes = 0;

		@Override
		public final void onSaveInstanceState(final Bundle outState) {
			super.onSaveInstanceState(outState);
			// A dialog rebuilt with its activity shows the same texts and icon. The listener can't be
			// kept, so a rebuilt dialog's positive button only closes it.
			outState.putStringArray("texts", new String[] {title, message, positiveLabel, negativeLabel});
			outState.putInt("icon", iconRes);
		}

		@Override
		public final Dialog onCreateDialog(final Bundle bundle) {
			// The bundle is null on first creation, so the caller's fields are used. On a rebuild
			// the saved texts and icon replace them, and the icon is restored only when the texts
			// were saved.
			final String[] texts = bundle == null ? null : bundle.getStringArray("texts");
			if(texts != null) {
				title = texts[0];
				message = texts[1];
				positiveLabel = texts[2];
				negativeLabel = texts[3];
				iconRes = bundle.getInt("icon");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
			if(title !=null) {
				builder.setTitle(title);
			}
			if(message !=null) {
				builder.setMessage(message);
			}
			if (positiveLabel != null) {
				builder.setPositiveButton(positiveLabel, listener);
			}
			if(negativeLabel != null) {
				builder.setNegativeButton(negativeLabel, null);
			}
			if(iconRes != 0) {
				builder.setIcon(iconRes);
			}
			return builder.create();
		}
	}

	/**
	 * A plain holder for two flags, both false until they are set.
	 */
	public static final class DialogFlags {
		public boolean enabled, visible;
	}
}
