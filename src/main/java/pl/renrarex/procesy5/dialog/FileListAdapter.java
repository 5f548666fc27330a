/*
 * Supplies the file browser's list. It holds the current directory, its sorted entries and the
 * selected file, and draws each entry as a row with an icon, a name and, for regular files, the
 * modification time. reload lists the current directory and sorts it by name or date, depending on
 * which icon the browser's sort button shows, then moves directories ahead of files. Rows send
 * their taps to the owning FileBrowserDialog, which changes currentDir and selectedFile and calls
 * reload again.
 */
package pl.renrarex.procesy5.dialog;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;

final class FileListAdapter extends RecyclerView.Adapter {

    private static final Drawable folderIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_folder_black_24dp);

    private static final Drawable fileIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_crop_portrait_black_24dp);

    /**
     * Rebuilt on every reload; the browser finds row positions here with indexOf.
     */
    final ArrayList<File> entries = new ArrayList<File>(32);

    File currentDir = null;

    /**
     * Cleared on each directory change; the matching row is drawn highlighted.
     */
    File selectedFile = null;

    final FileBrowserDialog browser;

    private final Comparator<? super File> nameComparator = new Comparator<File>() {
        @Override
        public int compare(final File file1, final File file2) {
            // Plain String comparison, so it is case-sensitive and upper-case names sort before
            // lower-case ones.
            return file1.getName().compareTo(file2.getName());
        }
    };

    private final Comparator<? super File> dateComparator = new Comparator<File>() {
        @Override
        public int compare(final File file1, final File file2) {
            final long modified1 = file1.lastModified();
            final long modified2 = file2.lastModified();
            // Newest first: when file1 was modified later it returns -1 and comes earlier.
            return ((modified1 > modified2) ? -1 : ((modified1 == modified2) ? 0 : 1));
        }
    };

    private final Comparator<? super File> directoryComparator = new Comparator<File>() {
        @Override
        public int compare(final File file1, final File file2) {
            final boolean isDirectory1 = file1.isDirectory();
            final boolean isDirectory2 = file2.isDirectory();
            // Directories rank ahead of everything else; two entries of the same kind compare
            // equal, leaving their earlier order in place.
            return ((isDirectory1 == isDirectory2) ? 0 : ((isDirectory1 && !isDirectory2) ? -1 : 1));
        }
    };

    FileListAdapter(FileBrowserDialog browser) {
        this.browser = browser;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_file, parent,
                false);
        return new FileViewHolder(itemView);
    }

    final File openDirectory(File file) {
        // A null or vanished directory falls back to external storage; if that is also
        // unavailable, null is returned and nothing changes.
        if (file == null || !file.exists()) {
            file = Environment.getExternalStorageDirectory();
            if (file == null) {
                return null;
            }
        }
        currentDir = file;
        selectedFile = null;
        browser.setPath(file.getAbsolutePath());
        reload();
        // Returns the directory actually opened so the caller can remember it.
        return file;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FileViewHolder viewHolder = (FileViewHolder) holder;
        final File file = entries.get(position);
        viewHolder.file = file;
        // The row is highlighted only when its File is the very object held in selectedFile.
        if (selectedFile == file) {
            viewHolder.itemView.setBackgroundColor(App.instance.getResources().getColor(android.R.color.holo_blue_light));
        } else {
            viewHolder.itemView.setBackgroundColor(App.instance.getResources().getColor(android.R.color.transparent));
        }
        final String name = file.getName();
        // Directories get a folder icon and no date. Regular files get a file icon and their
        // modification time in the default locale format. Anything else gets a file icon without a
        // date.
        if (file.isDirectory()) {
            viewHolder.iconView.setImageDrawable(folderIcon);
            viewHolder.dateView.setText(null);
        } else if (file.isFile()) {
            viewHolder.iconView.setImageDrawable(fileIcon);
            viewHolder.dateView.setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
        } else {
            viewHolder.iconView.setImageDrawable(fileIcon);
            viewHolder.dateView.setText(null);
        }
        viewHolder.nameView.setText(name);
    }

    public void reload() {
        // listFiles returns null when the directory cannot be listed, which leaves the list empty.
        final File[] files = currentDir.listFiles();
        entries.clear();
        if (files != null) {
            // The sort order comes from which icon the browser's sort button shows.
            final boolean sortByName = (browser.sortButton.getDrawable() == FileBrowserDialog.sortByNameIcon);
            if (sortByName) {
                Arrays.sort(files, nameComparator);
            } else {
                Arrays.sort(files, dateComparator);
            }
            // stable sort: directories first, keeping the previous order within each group
            Arrays.sort(files, directoryComparator);
            entries.addAll(Arrays.asList(files));
        }
        notifyDataSetChanged();
    }

    final class FileViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView dateView;
        final ImageView iconView;
        File file;

        FileViewHolder(final View view) {
            super(view);
            // Storing the holder as the tag and the browser as the click listener lets
            // FileBrowserDialog.onClick read the holder back and find the tapped file.
            view.setTag(this);
            view.setOnClickListener(browser);
            nameView = (TextView) view.findViewById(R.id.name);
            dateView = (TextView) view.findViewById(R.id.path);
            iconView = (ImageView) view.findViewById(R.id.img);
        }
    }
}
