/*
 * Reads UTF-8 text files bundled in the app's assets, either whole or as joined lines. Both
 * methods open the asset through the application instance and print any I/O error rather than
 * throw it.
 */
package pl.renrarex.procesy5.settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import pl.renrarex.procesy5.App;

public final class AssetReader {
    public static String readAsset(String name) {
        InputStream is = null;
        try {
            is = App.instance.getAssets().open(name);
            // The buffer size comes from available(). UTF-8 never decodes to more chars than
            // bytes, so the buffer holds the asset when available() reports its full length.
            char[] content = new char[is.available()];
            InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8);
            int count = in.read(content);
            in.close();
            // The count is clamped to zero because read returns -1 at end of stream.
            return new String(content, 0, Math.max(count, 0));

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an I/O error, which yields an empty string.
        return "";
    }

    public static void readAssetLines(String name, StringBuilder builder) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(App.instance.getAssets().open(name), StandardCharsets.UTF_8));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // Line breaks are dropped: an asset with "a" and "b" on two lines appends "ab".
                builder.append(mLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
