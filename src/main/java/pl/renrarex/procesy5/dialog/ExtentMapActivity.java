/*
 * Shows a web map from a bundled HTML asset, centres it at a zoom and position and can draw a
 * bounding box, then returns the box the user picks as the activity result. createIntent packs the
 * inputs, and onCreate reads them from saved state or intent extras, with AppSettings defaults for
 * the map view. The asset's placeholders are replaced with the OpenLayers file names before
 * loading, and once the page finishes, setMapView and setBBOX run in it. The first button asks the
 * page for its box through getBBOX(); the page answers through the "Android" bridge, and evtBBOX
 * sets RESULT_OK with the box and the caller's params, then finishes.
 */
package pl.renrarex.procesy5.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.settings.AssetReader;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class ExtentMapActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * title, bbox and params are added only when non-null; zoom, lon and lat are always written.
     */
    public static Intent createIntent(final Context context, final String title, final double[] bbox, final Bundle params, final float zoom, final double lon, final double lat) {
        final Intent intent = new Intent(context, ExtentMapActivity.class);
        if (title != null) intent.putExtra("title", title);
        intent.putExtra("zoom", zoom);
        intent.putExtra("lon", lon);
        intent.putExtra("lat", lat);
        if (bbox != null) intent.putExtra("bbox", bbox);
        if (params != null) {
            intent.putExtra("params", params);
        }
        return intent;
    }

    /**
     * params is carried through unchanged and returned with the result, letting the caller match
     * the answer to its request.
     */
    private WebView webView;
    private String title;
    private double[] bbox;
    private float zoom;
    private double lon, lat;
    private Bundle params;
    private ImageButton bboxButton;

    /**
     * evaluateJavascript must run on the WebView's thread, so the call is posted there; this lets
     * the bridge callback and button handlers use it alike.
     */
    private void runScript(final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbox);

        webView = (WebView) findViewById(R.id.webview);

        final WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the map page and for the bridge registered under the name
        // "Android".
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        bboxButton = (ImageButton) findViewById(R.id.btn1);
        bboxButton.setOnClickListener(this);

        findViewById(R.id.btn2).setOnClickListener(this);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                System.out.println(getString(R.string.app_name) + ": "
                        + cm.message() + " --------------- JS from line "
                        + cm.lineNumber() + " of " + cm.sourceId());
                // Returning true marks the console message as handled after it is printed.
                return true;
            }
        });

        //init params
        final Bundle databundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        // Saved state takes priority over the intent, and both use the same keys, so a recreated
        // activity restores what onSaveInstanceState wrote.
        if (databundle != null) {
            title = databundle.getString("title");
            bbox = databundle.getDoubleArray("bbox");

            zoom = databundle.getFloat("zoom", AppSettings.mapZoom);
            lon = databundle.getDouble("lon", AppSettings.mapLon);
            lat = databundle.getDouble("lat", AppSettings.mapLat);

            params = databundle.getBundle("params");
        }

        if (title != null) {
            ((TextView) findViewById(R.id.name)).setText(title);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                final boolean lc = "0.1".contains(".");
                final StringBuilder b = new StringBuilder(128);
                // Builds a script such as setMapView(zoom,lon,lat); and, when a box exists,
                // appends setBBOX with bbox[0] to bbox[3] in array order.
                b.append("setMapView(").append(lc ? zoom : ParseUtils.formatDouble(zoom)).append(",").append(lc ? lon : ParseUtils.formatDouble(lon)).append(",").append(lc ? lat : ParseUtils.formatDouble(lat)).append(");");
                //set bbox on map
                if (bbox != null) {
                    b.append("setBBOX(").append(lc ? bbox[0] : ParseUtils.formatDouble(bbox[0])).append(",").append(lc ? bbox[1] : ParseUtils.formatDouble(bbox[1])).append(",").append(lc ? bbox[2] : ParseUtils.formatDouble(bbox[2])).append(",").append(lc ? bbox[3] : ParseUtils.formatDouble(bbox[3])).append(");");
                }
                // Runs only after the page has loaded, so the functions called by the script are
                // already defined.
                runScript(b.toString());
            }
        });

        //load html & js into webview:
        webView.post(new Runnable() {
            // The asset is read and loaded in a post so the loading happens after onCreate has set
            // up the clients.
            @Override
            public void run() {
                String html = AssetReader.readAsset("map_bbox.html");

                // keys and values are parallel arrays: each placeholder at index i is replaced by
                // values[i].
                final String[] keys = new String[]{
                        "{{ol_css}}",
                        "{{ol_js}}"
                };
                final String[] values = new String[]{
                        "ol_4.5.0.css",
                        "ol_4.5.0.js"};

                // An empty asset is loaded as it is, without replacement.
                if (!html.isEmpty()) {
                    // A key that indexOf cannot find from the current position will not be found
                    // later either, so it is marked dead and never searched again.
                    final boolean[] dead_key = new boolean[keys.length];
                    int pos = 0;
                    int start = -1;
                    int bestpos = -1;
                    //find first key
                    for (int ki = 0; ki < keys.length; ki++) {
                        // Finds the key that occurs earliest in the text; start holds its index
                        // and bestpos its position.
                        if (!dead_key[ki] && keys[ki] != null && !keys[ki].isEmpty() && values[ki] != null) {
                            final int p = html.indexOf(keys[ki]);//next position of key
                            if (p == -1) dead_key[ki] = true;//if key not exists then mark dead key
                            else if (bestpos == -1 || p < bestpos) {
                                bestpos = p;//next position of key
                                start = ki;//index of key
                            }
                        }
                    }
                    // With no key found, the HTML is loaded unchanged.
                    if (bestpos != -1) {
                        //start is index of key[] with first position
                        //bestpos= first position in html text

                        //allocate buffer
                        int len = html.length();
                        int add = 0;
                        for (int ki = 0; ki < keys.length; ki++) {
                            if (keys[ki] != null && values[ki] != null) {
                                // Initial capacity: three times the growth of each value longer
                                // than its key, capped at a fifth of the text; here 12 minus 10
                                // and 11 minus 9 give 6 plus 6, so 12 extra chars.
                                final int l = values[ki].length() - keys[ki].length();
                                if (l > 0)
                                    add += (l) * 3;//room for each longer value used up to 3 times
                            }
                        }
                        if (add > len / 5) add = len / 5;
                        final StringBuilder b = new StringBuilder(add + len);

                        //copy html source with replace keys
                        while (true) {
                            //copy to key
                            while (pos < bestpos) {
                                // Copies the text up to the next key unchanged.
                                b.append(html.charAt(pos));
                                pos++;
                            }

                            //replace key to value
                            b.append(values[start]);
                            // Skips the key in the source, since its value was already appended in
                            // its place.
                            pos += keys[start].length();

                            //find next key
                            start = -1;
                            bestpos = -1;
                            for (int ki = 0; ki < keys.length; ki++) {
                                if (!dead_key[ki] && keys[ki] != null && !keys[ki].isEmpty() && values[ki] != null) {
                                    // Searching from pos finds only keys after the text already
                                    // copied, so each placeholder is replaced once, in text order.
                                    final int p = html.indexOf(keys[ki], pos);//next position of key
                                    if (p == -1) dead_key[ki] = true;//if key not exists then mark dead key
                                    else if (bestpos == -1 || p < bestpos) {
                                        bestpos = p;//next position of key
                                        start = ki;//index of key
                                    }
                                }
                            }


                            // When no live key remains, the rest of the text is copied and the
                            // loop ends.
                            if (bestpos == -1) {
                                //if all keys processed
                                len = html.length();
                                while (pos < len) {
                                    b.append(html.charAt(pos));
                                    pos++;
                                }
                                break;
                            }
                        }

                        html = b.toString();
                    }
                }

                // The asset base URL lets relative names such as the inserted OpenLayers files
                // load from the app's assets.
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
            }
        });
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // Uses the same keys as createIntent, so onCreate reads saved state and intent extras the
        // same way.
        if (title != null) savedInstanceState.putString("title", title);
        if (bbox != null) savedInstanceState.putDoubleArray("bbox", bbox);

        savedInstanceState.putFloat("zoom", zoom);
        savedInstanceState.putDouble("lon", lon);
        savedInstanceState.putDouble("lat", lat);

        if (params != null) savedInstanceState.putBundle("params", params);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn1:
            // The button stays disabled while the page works out the box; the answer arrives
            // through evtBBOX.
            bboxButton.setEnabled(false);//disable bbox button
            runScript("getBBOX();");
            break;
        case R.id.btn2:
            // Cancel returns RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED, null);
            finish();
            break;
        }
    }

    @Keep()
    private final class WebAppInterface {
        Context mContext;


        WebAppInterface(Context c) {
            this.mContext = c;
        }

        @JavascriptInterface
        public void evtBBOX(final double[] bbox) {
            // Bridge methods are called off the main thread, so setting the result and finishing
            // are posted to the WebView's thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent();
                    if (bbox != null) intent.putExtra("bbox", bbox);
                    if (params != null) intent.putExtra("params", params);
                    // The result carries the box from the page and the caller's params, each only
                    // when non-null.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
