/*
 * Persists a map of keys to secrets as one flat string array in AppSettings under "creds", with
 * each secret encrypted by KeyStoreCipher under the alias "CREDS". load parses the array into a
 * map of the stored, still-encrypted values and caches it in a static field. save starts from that
 * map, loading it first if needed, edits it and writes the whole array back. When no pairs remain,
 * the preference and the keystore key are deleted together.
 */
package pl.renrarex.procesy5.ui;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import pl.renrarex.procesy5.settings.AppSettings;

@TargetApi(Build.VERSION_CODES.M)
public final class CredentialStore {
    private static HashMap<String, String> cache;

    /** Reads the stored key/value pairs; an empty store is wiped together with its key. */
    public static HashMap<String, String> load() {
        int i = 1;
        String[] storedPairs = AppSettings.getStringArray("creds");
        HashMap<String, String> hashMap = null;
        if (storedPairs != null) {
            hashMap = new HashMap<>();
            // Entries alternate key and value, and i points at the value, so a trailing odd
            // element is ignored: length 5 yields pairs from indexes 0–1 and 2–3.
            while (i < storedPairs.length) {
                hashMap.put(storedPairs[i - 1], storedPairs[i]);
                i += 2;
            }
            if (hashMap.size() == 0) {
                AppSettings.removePref("creds");
                KeyStoreCipher.deleteKey("CREDS");
                hashMap = null;
            }
        }
        cache = hashMap;
        return hashMap;
    }

    /** Stores the encrypted secret under the key, or removes the key when store is false. */
    public static void save(String key, String secret, boolean store) {
        if (cache == null) {
            load();
        }
        HashMap<String, String> hashMap = cache;
        boolean hadEntries = hashMap != null;
        // Clearing the cache makes the next save reload from AppSettings instead of reusing the
        // map edited here.
        cache = null;
        if (store) {
            hashMap = hashMap == null ? new HashMap<>() : hashMap;
            hashMap.put(key, KeyStoreCipher.encrypt("CREDS", secret));
        } else if (hashMap != null) {
            hashMap.remove(key);
        }
        if (hashMap != null && hashMap.size() > 0) {
            String[] pairs = new String[(hashMap.size() * 2)];
            int i = -1;
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                // Each entry takes two slots: with two entries, keys land at 0 and 2 and values at
                // 1 and 3.
                int next = i + 1;
                pairs[next] = entry.getKey();
                i = next + 1;
                pairs[i] = entry.getValue();
            }
            AppSettings.putStringArray("creds", pairs);
        } else if (hadEntries) {
            AppSettings.removePref("creds");
            KeyStoreCipher.deleteKey("CREDS");
        }
    }
}
