/*
 * Handles the overwrite prompt raised by the file browser in save mode. The positive button
 * reports the file with the browser's request code, which also closes the browser; any button
 * closes the prompt.
 */
package pl.renrarex.procesy5.dialog;

import android.content.DialogInterface;

import java.io.File;

final class OverwriteConfirmListener implements DialogInterface.OnClickListener {

    final FileBrowserDialog browser;
    final File file;

    OverwriteConfirmListener(final FileBrowserDialog browser, final File file) {
        this.browser = browser;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            browser.notifyFileSelected(browser.requestCode, file);
        }
        dialog.dismiss();
    }
}
