/*
 * Handles the buttons of the delete prompt raised by the file browser. The positive button deletes
 * the file, clears the adapter's selection and reloads the listing; any button closes the prompt.
 */
package pl.renrarex.procesy5.dialog;

import android.content.DialogInterface;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final FileListAdapter adapter;

    final File file;

    DeleteConfirmListener(FileListAdapter adapter, File file) {
        this.adapter = adapter;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            file.delete();
            adapter.selectedFile = null;
            adapter.reload();
        }
        dialog.dismiss();
    }
}
