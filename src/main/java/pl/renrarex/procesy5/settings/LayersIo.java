/*
 * Loads and saves the layer tree as XML in a background AsyncTask, with the static currentTask
 * acting as a single busy flag shared by both operations. While a task started here is pending,
 * each call refuses to start and reports a busy message instead. On the main thread, the finished
 * or cancelled task clears currentTask only if the field still refers to it, and then hands the
 * outcome to the callback. mode 1 names a file in the app's private storage and mode 2 a full
 * filesystem path.
 */
package pl.renrarex.procesy5.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.LayerListAdapter;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.layer.Bounds;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.tablexml.LayerReader;
import pl.renrarex.procesy5.tablexml.LayerWriter;

public final class LayersIo {

    public interface LoadCallback {
        void onLoaded(LayerReader.LayerReadResult layerResult, String error);
    }

    private static final class LoadResult {
        LayerReader.LayerReadResult layer;
        String error;

        LoadResult(LayerReader.LayerReadResult layer, String error) {
            this.layer = layer;
            this.error = error;
        }
    }

    public interface StringCallback {
        void onMessage(String value);
    }

    public static boolean isBusy() {
        // True from the moment loadLayers or saveLayers starts a task until that task finishes or
        // is cancelled.
        return currentTask != null;
    }

    public static AsyncTask currentTask;

    @SuppressLint("StaticFieldLeak")
    public static AsyncTask loadLayers(final int mode, final String path, final LoadCallback callback) {
        if (currentTask != null) {
            // The callback is called without a null check here and in onPostExecute, so loadLayers
            // needs a non-null callback.
            callback.onLoaded(null, App.instance.getString(R.string.message_app_is_busy));
            return null;
        }

        AsyncTask task = new AsyncTask<Void, Void, LoadResult>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected LoadResult doInBackground(Void... unused) {
                try {
                    String xmlData;
                    if (mode == 1) {
                        xmlData = FileStorage.readFile(path);
                    } else if (mode == 2) {
                        xmlData = FileStorage.readFileFromPath(path);
                    } else {
                        // Any other mode reads nothing and ends with a result that holds neither a
                        // layer nor an error.
                        xmlData = null;
                    }
                    // An empty file also gives LoadResult(null, null), the same as an unknown
                    // mode.
                    if (xmlData != null && !TextUtils.isEmpty(xmlData)) {
                        InputStream inputStream = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
                        LayerReader.LayerReadResult layerResult = LayerReader.read(inputStream);
                        return new LoadResult(layerResult, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // getMessage can be null, and then the callback sees the same pair of nulls as
                    // for an empty file.
                    return new LoadResult(null, e.getMessage());
                }
                return new LoadResult(null, null);
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // Compared by identity, so only the task stored in currentTask clears it.
                if(currentTask==this) {
                    currentTask = null;
                }
                callback.onLoaded(result.layer, result.error);
            }

            @Override
            protected void onCancelled() {
                // AsyncTask calls onCancelled instead of onPostExecute after cancellation, so this
                // path must release the busy flag too.
                if(currentTask==this) {
                    currentTask = null;
                }
                if (callback != null) {
                    callback.onLoaded(null, App.instance.getString(R.string.cancelled));
                }
            }
        }.execute((Void) null);
        // AsyncTask callbacks are posted to the main thread, so when this runs on the main thread
        // the assignment happens before onPostExecute or onCancelled can clear it.
        currentTask = task;
        return task;
    }

    @SuppressLint("StaticFieldLeak")
    public static AsyncTask saveLayers(final int mode, final String path, final ArrayList<LayerNode> layers, final Bounds bbox, final HashMap<LayerNode, LayerListAdapter.RowState> rowStates, final StringCallback callback) {
        if (currentTask != null) {
            // Unlike loadLayers, saveLayers allows a null callback and checks it at each use.
            if (callback != null)
                callback.onMessage(App.instance.getString(R.string.message_app_is_busy));
            return null;
        }

        AsyncTask task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... unused) {
                try {
                    // Sets only the builder's starting capacity, and larger output grows it.
                    final int bufferSize = 65536;

                    StringBuilder builder = new StringBuilder(bufferSize);
                    // The document is one Layers element holding an optional bounding box followed
                    // by the layers.
                    builder.append("<Layers>");
                    if (bbox != null)
                        LayerWriter.writeBbox(builder, bbox);

                    LayerWriter.writeLayers(builder, layers, rowStates);
                    builder.append("</Layers>");
                    String stringData = builder.toString();

                    // A mode other than 1 or 2 builds the XML but writes nothing and still returns
                    // null.
                    if (mode == 1) {
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = App.instance.openFileOutput(path, Context.MODE_PRIVATE);
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

                            writer.write(stringData);

                            writer.flush();
                            // Closing the writer also closes outputStream, and the finally block
                            // closes it again in case write or flush threw first.
                            writer.close();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (mode == 2) {
                        FileOutputStream outputStream = null;
                        try {
                            // FileOutputStream replaces an existing file at path instead of
                            // appending to it.
                            outputStream = new FileOutputStream(path);
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

                            writer.write(stringData);

                            writer.flush();
                            writer.close();
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error is reported to the callback as the exception's message.
                    return e.getMessage();
                }
                return null; // ok
            }

            @Override
            protected void onPostExecute(String error) {
                if (currentTask==this) {
                    currentTask=null;
                }
                if (callback != null) {
                    // Receives null after a successful save, or the error message otherwise.
                    callback.onMessage(error);
                }
            }

            @Override
            protected void onCancelled() {
                if (currentTask==this) {
                    currentTask=null;
                }
                if (callback != null) {
                    callback.onMessage(App.instance.getString(R.string.cancelled));
                }
            }

        }.execute((Void) null);

        currentTask = task;
        return task;
    }
}
