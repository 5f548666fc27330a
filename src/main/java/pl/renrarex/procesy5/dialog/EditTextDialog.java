/*
 * Asks the user for a line of text in an alert dialog and hands it to the host activity, which
 * must implement EditTextDialogListener. The static show method fills the fragment's fields
 * directly. onSaveInstanceState writes them under short keys and onCreateDialog reads them back,
 * so the title, starting text, request code and extra bundle survive the fragment being recreated.
 * The callback fires only when the text differs from the starting text, and closing the dialog
 * hides the soft keyboard.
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
import android.widget.EditText;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.ui.ParseUtils;

/**
 * ALERT DIALOG WITH EDITTEXT
 */
public final class EditTextDialog extends DialogFragment {

    private int requestCode;
    private Bundle extraData;

    private String title;

    private String initialText;

    private EditTextDialogListener listener;

    public interface EditTextDialogListener {

        void onTextEntered(int requestCode, Bundle extraData, String text);
    }

    public static void show(final FragmentManager fragmentManager, final String title, final String text,
                            final Bundle extraData) {
        final EditTextDialog dialog = new EditTextDialog();
        // Every dialog opened through show reports request code 1.
        dialog.requestCode = 1;
        dialog.extraData = extraData;
        dialog.title = title;
        dialog.initialText = text;
        dialog.show(fragmentManager, "EditTextDialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to a host that does not implement the listener throws.
        if (!(activity instanceof EditTextDialogListener)) throw new RuntimeException(
                activity.toString() + " must implement IEditTextDialogListener");
        listener = (EditTextDialogListener) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof EditTextDialogListener)) throw new RuntimeException(
                context.toString() + " must implement IEditTextDialogListener");
        listener = (EditTextDialogListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These keys must match those written in onSaveInstanceState; with no saved state, the
        // fields set by show are used as they are.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("t");
            initialText = savedInstanceState.getString("txt");
            requestCode = savedInstanceState.getInt("c");
            extraData = savedInstanceState.getBundle("p");
        }
        final View view = View.inflate(getActivity(), R.layout.dialog_edittext, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text);
        editText.setText((initialText == null) ? "" : initialText);

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(title)
                .setPositiveButton(Labels.actionOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final String text = editText.getText().toString();
                        // Unchanged text sends nothing: with starting text "abc" left as "abc"
                        // there is no callback. A null starting text never equals the entry, so
                        // even an empty field is reported as "".
                        if (!text.equals(initialText)) {
                            listener.onTextEntered(requestCode, extraData, text);
                        }
                        dialog.dismiss();
                    }
                }).create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        ParseUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("t", title);
        outState.putString("txt", initialText);
        outState.putInt("c", requestCode);
        outState.putBundle("p", extraData);
        super.onSaveInstanceState(outState);
    }
}
