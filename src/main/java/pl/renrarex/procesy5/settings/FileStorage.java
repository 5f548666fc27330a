/*
 * Reads, writes and deletes UTF-8 text files, mostly in the app's private files directory and in
 * one case at a full path. writeLines and readLines form a line-per-entry format that drops empty
 * lines, while readFile and readFileFromPath return the whole content as one string. Deletion runs
 * on its own thread. The line-based methods print errors instead of throwing, whereas the two
 * whole-file readers pass I/O errors to the caller.
 */
package pl.renrarex.procesy5.settings;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import pl.renrarex.procesy5.App;

public final class FileStorage {

    public static void deleteFile(final String fileName) {
        // Runs off the calling thread, so the caller gets no result and any error is only printed.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    File data = App.instance.getFilesDir();
                    File file = new File(data, fileName);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void writeLines(String fileName, ArrayList<String> lines) {
        FileOutputStream output = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            output = App.instance.openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));

            for (String line : lines) {
                // Empty or null lines are skipped, and every other line ends with the platform
                // line separator.
                if (!TextUtils.isEmpty(line)) {
                    writer.write(line);
                    writer.newLine();
                }
            }

            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opening a missing file throws to the caller, while an existing empty file gives an empty
     * string.
     */
    public static String readFile(String name) throws IOException {
        FileInputStream isr = null;
        try {
            isr = App.instance.openFileInput(name);
            if (isr != null) {
                int size = isr.available();
                if (size > 0) {

                    // One char per byte is enough, because UTF-8 never decodes to more chars than
                    // bytes.
                    char[] inputBuffer = new char[size];

                    InputStreamReader ir = new InputStreamReader(isr, StandardCharsets.UTF_8);
                    int count = ir.read(inputBuffer);

                    // The count is clamped because read returns -1 at end of stream.
                    return new String(inputBuffer, 0, Math.max(count, 0));
                }
            }
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    public static String[] readLines(String name) {
        ArrayList<String> lines = new ArrayList<>();
        FileInputStream fis = null;
        try {

            // A missing file raises an IOException that is caught below, so it ends in the null
            // return.
            fis = App.instance.openFileInput(name);

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                if (!TextUtils.isEmpty(mLine)) {
                    lines.add(mLine);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns null, not an empty array, when no non-empty line was read.
        return lines.size() > 0 ? lines.toArray(new String[lines.size()]) : null;
    }

    /**
     * Works like readFile but opens any filesystem path instead of a name in the app's files
     * directory.
     */
    public static String readFileFromPath(String path) throws IOException {
        FileInputStream isr = null;
        try {
            isr = new FileInputStream(path);
            int size = isr.available();
            if (size > 0) {
                char[] inputBuffer = new char[size];
                InputStreamReader ir = new InputStreamReader(isr, StandardCharsets.UTF_8);
                int count = ir.read(inputBuffer);
                return new String(inputBuffer, 0, Math.max(count, 0));
            }
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
