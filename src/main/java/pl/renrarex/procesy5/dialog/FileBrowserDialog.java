/*
 * Lets the user browse directories, pick or name a file, and returns it to the host activity
 * through FileBrowserDialogListener. onCreateDialog reads the request code, mode, title, icon,
 * action label and extension, then binds the views. onActivityCreated then applies the sort
 * setting and opens a directory; it must come after the views exist because the adapter writes the
 * path label. FileListAdapter holds the listing, current directory and selection, and sends row
 * taps to this fragment's single onClick. The last directory and sort choice are static, so the
 * next browser reopens where the previous one stopped.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;

public final class FileBrowserDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Package-visible so the adapter can compare the sort button's drawable against this exact
     * instance to learn the sort order.
     */
    static final Drawable sortByNameIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_sort_by_alpha_white_36dp);

    private static final Drawable sortByDateIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_sort_by_date_white_36dp);

    /**
     * Shared by every instance; each navigation step updates it so a new browser opens in the
     * directory last shown.
     */
    private static File lastDirectory = null;

    /**
     * Static like lastDirectory; setSortByName keeps it in step with the sort button's icon.
     */
    private static boolean sortByName = true;

    /**
     * The adapter keeps a back reference to this fragment for the path label, the sort button and
     * row clicks.
     */
    private final FileListAdapter adapter = new FileListAdapter(this);
    private FileBrowserDialogListener listener;
    private RecyclerView recyclerView;
    private TextView pathView;
    ImageButton sortButton;
    EditText nameInput;
    /**
     * Package-visible so OverwriteConfirmListener can report the file with the same request code.
     */
    int requestCode;
    private int mode;
    private String extension;

    public static FileBrowserDialog newInstance(final int requestCode, final int mode, final int icon,
                                                final String title, final String action, final String extension) {
        final FileBrowserDialog dialog = new FileBrowserDialog();
        final Bundle bundle = new Bundle();
        bundle.putInt("code", requestCode);
        bundle.putString("title", title);
        bundle.putInt("icon", icon);
        bundle.putString("action", action);
        bundle.putInt("mode", mode);
        if (extension != null) bundle.putString("ext", extension);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Reports the file only if a host is attached, then closes the browser either way.
     */
    final void notifyFileSelected(int requestCode, File file) {
        if (listener != null) {
            listener.onFileSelected(requestCode, file);
        }
        dismiss();
    }

    /**
     * Icon and flag change together; the adapter sorts by the icon, not the flag.
     */
    private void setSortByName(boolean selected) {
        sortButton.setImageDrawable(selected ? sortByNameIcon : sortByDateIcon);
        sortByName = selected;
    }

    final void setPath(String path) {
        pathView.setText(path);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the previous sort icon before the first listing is sorted. The adapter falls
        // back to external storage when the last directory is null or gone, and the directory
        // actually opened becomes the new last one.
        setSortByName(sortByName);
        lastDirectory = adapter.openDirectory(lastDirectory);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof FileBrowserDialogListener)) throw new RuntimeException(
                activity.toString() + " must implement IFileBrowserDialogListener");
        listener = (FileBrowserDialogListener) activity;
        // Rebuilds the host's options menu once the browser attaches.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof FileBrowserDialogListener)) throw new RuntimeException(
                context.toString() + " must implement IFileBrowserDialogListener");
        listener = (FileBrowserDialogListener) context;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The file comes from the name field. If the field still equals the selected entry's
            // name, that same File object is used; otherwise, or with no selection, the name is
            // joined to the current directory. With nothing selected and an empty field the click
            // does nothing.
            case R.id.btn: {
                final File currentDir = adapter.currentDir;
                if (currentDir == null) break;
                String error = null;
                final File selectedFile = adapter.selectedFile;
                final boolean isSelected = (selectedFile != null);
                final String name = nameInput.getText().toString();
                File file = null;
                if (isSelected) {
                    if (TextUtils.equals(name, selectedFile.getName())) {
                        file = selectedFile;
                    } else {
                        file = new File(currentDir.getAbsolutePath() + File.separator + name);
                    }
                } else {
                    if (TextUtils.isEmpty(name)) break;
                    file = new File(currentDir.getAbsolutePath() + File.separator + name);
                }
                // Mode 2 accepts only a file that exists: the selected entry passes straight
                // through, a typed name must exist on disk, and a missing one raises an error
                // alert.
                if (mode == 2) {
                    if (file == selectedFile) {
                        notifyFileSelected(requestCode, file);
                    } else if (file.exists()) {
                        notifyFileSelected(requestCode, file);
                    } else {
                        error = getString(R.string.message_file_does_not_exist);
                    }
                } else if (mode == 1) {
                    // Mode 1 forces the extension: with extension "csv", "report" becomes
                    // "report.csv" and "report.csv" stays as it is. A new file is returned at
                    // once; an existing one only after the overwrite prompt confirms it. Other
                    // modes do nothing on this button.
                    if (extension != null && !file.getName().endsWith("." + extension)) {
                        file = new File(file.getAbsolutePath() + "." + extension);
                    }
                    if (!file.exists()) {
                        notifyFileSelected(requestCode, file);
                    } else {
                        Dialogs.showAlert(getActivity(),
                                getString(R.string.title_overwrite_file),
                                file.getName(),
                                getString(R.string.action_overwrite),
                                getString(R.string.action_cancel),
                                R.drawable.ic_help_outline_black_36dp,
                                new OverwriteConfirmListener(this, file));
                    }
                }
                // Only the missing-file case of mode 2 sets an error; the alert is skipped when
                // the fragment has no activity.
                if (error != null) {
                    final Activity activity = getActivity();
                    final String errorTitle = getString(R.string.error);
                    if (activity != null) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        if (errorTitle != null) {
                            builder.setTitle(errorTitle);
                        }
                        builder.setMessage(error);
                        builder.setIcon(R.drawable.ic_error_black_36dp);
                        builder.show();
                    }
                }
                break;
            }

            case R.id.btn1: {
                // Moves up one level and clears the selection; at the filesystem root there is no
                // parent, so the directory stays and the list is just reloaded.
                adapter.selectedFile = null;
                final File parent = adapter.currentDir.getParentFile();
                if (parent != null) {
                    lastDirectory = parent;
                    adapter.currentDir = parent;
                    setPath(parent.getAbsolutePath());
                }
                adapter.reload();
                break;
            }

            case R.id.btn2: {
                // Toggles the order: if the date icon is showing, date order is active, so the
                // click switches to name order, and back again.
                final boolean isByName = (sortButton.getDrawable() == sortByDateIcon);
                setSortByName(isByName);
                adapter.reload();
                break;
            }

            case R.id.btn4:
                // Goes to external storage only while it is mounted; otherwise a toast reports
                // that there is no card.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    final File homeDir = Environment.getExternalStorageDirectory();
                    if (homeDir != null) {
                        lastDirectory = adapter.openDirectory(homeDir);
                    }
                } else {
                    Dialogs.showToast(getActivity(), getString(R.string.message_no_sd_card));
                }
                break;

            case R.id.btn5: {
                final File selectedFile = adapter.selectedFile;
                // Deletion is offered only for a selected entry still present in the current
                // listing, and only for regular files, not directories; DeleteConfirmListener
                // carries it out.
                if (selectedFile != null && adapter.entries.indexOf(selectedFile) >= 0 && selectedFile.isFile()) {
                    final Context context = getActivity();
                    Dialogs.showAlert(context,
                            context.getString(R.string.message_delete_file),
                            selectedFile.getName(),
                            context.getString(R.string.action_delete),
                            context.getString(R.string.action_cancel),
                            R.drawable.ic_help_outline_black_36dp,
                            new DeleteConfirmListener(adapter, selectedFile));
                }
                break;
            }
            case R.id.content: {
                // A row tap; the holder stored itself as the row's tag when it was created.
                final FileListAdapter.FileViewHolder viewHolder = (FileListAdapter.FileViewHolder) v.getTag();
                final File file = viewHolder.file;
                final int position = adapter.entries.indexOf(viewHolder.file);
                // A negative position means the holder's file is no longer in the listing, so the
                // tap is ignored.
                if (position >= 0) {
                    // Tapping the selected row deselects it. Tapping another row first clears the
                    // old highlight. A file then becomes the selection and its name is copied into
                    // the field; a directory is entered and listed.
                    if (adapter.selectedFile == file) {
                        adapter.selectedFile = null;
                        adapter.notifyItemChanged(position);
                    } else {
                        if (adapter.selectedFile != null) {
                            int pos = adapter.entries.indexOf(adapter.selectedFile);
                            adapter.selectedFile = null;
                            adapter.notifyItemChanged(pos);
                        }
                        if (file.isFile()) {
                            adapter.selectedFile = file;
                            final String name = file.getName();
                            nameInput.setText(name);
                            adapter.notifyItemChanged(position);
                        } else if (file.isDirectory()) {
                            lastDirectory = file;
                            adapter.currentDir = file;
                            setPath(file.getAbsolutePath());
                            adapter.reload();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        String title = "";
        int icon = 0;
        String action = "";
        // Saved state takes priority over the arguments; both use the same keys because
        // onSaveInstanceState copies the arguments under them.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) bundle = getArguments();
        if (bundle != null) {
            requestCode = bundle.getInt("code", 0);
            mode = bundle.getInt("mode", 0);
            title = bundle.getString("title", "");
            icon = bundle.getInt("icon", 0);
            action = bundle.getString("action", "");
            // With no "ext" key the extension stays null and save mode appends nothing.
            extension = bundle.getString("ext", null);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_file_browser, null);
        final Button button = (Button) view.findViewById(R.id.btn);
        button.setText(action);
        // The action button, the toolbar buttons and every list row all report to this fragment's
        // onClick, which tells them apart by view id.
        button.setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setAdapter(adapter);
        nameInput = (EditText) view.findViewById(R.id.name);
        pathView = (TextView) view.findViewById(R.id.path);
        final View toolbar = view.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.btn4).setOnClickListener(this);
        toolbar.findViewById(R.id.btn1).setOnClickListener(this);
        toolbar.findViewById(R.id.btn5).setOnClickListener(this);
        sortButton = (ImageButton) toolbar.findViewById(R.id.btn2);
        sortButton.setOnClickListener(this);
        final AlertDialog dialog = builder
                .setView(view)
                .setTitle(title)
                .setIcon(ContextCompat.getDrawable(getActivity(), icon))
                .create();
        ParseUtils.setKeyboardHidden(dialog);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ParseUtils.hideKeyboard(getActivity());
        super.onDismiss(dialogInterface);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are copied from the arguments, not the fields, so the saved state always mirrors
        // what newInstance stored.
        final Bundle bundle = getArguments();
        outState.putInt("code", bundle.getInt("code", 0));
        outState.putInt("mode", bundle.getInt("mode", 0));
        outState.putString("title", bundle.getString("title", ""));
        outState.putInt("icon", bundle.getInt("icon", 0));
        outState.putString("action", bundle.getString("action", ""));
        outState.putString("ext", bundle.getString("ext", null));
    }

    public interface FileBrowserDialogListener {

        void onFileSelected(int requestCode, File file);

    }
}
