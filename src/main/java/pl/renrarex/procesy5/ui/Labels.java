/*
 * Holds UI strings and a text color read from App resources once, when the class is first
 * initialized, so App.instance must be set by then. The values stay fixed for the life of the
 * process. lineSeparator is the JVM's line.separator property.
 */
package pl.renrarex.procesy5.ui;

import android.support.v4.content.ContextCompat;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;

public final class Labels {
    public static final String actionCancel;
    public static final String actionClose;
    public static final String actionOk;
    public static final String actionReplace;
    public static final String labelStripeAdded = App.instance.getString(R.string.label_stripe_added);
    public static final String labelStripeDeleted = App.instance.getString(R.string.label_stripe_deleted);
    public static final String labelStripeDownloaded;
    public static final String labelStripeEdited;
    public static final String labelStripeHits;
    public static final String labelStripeWfsLayers;
    public static final String labelStripeWmsLayers;
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final int textColor = ContextCompat.getColor(App.instance, R.color.colorText);

    static {
        App app = App.instance;
        actionClose = app.getString(R.string.action_close);
        actionOk = app.getString(R.string.action_ok);
        labelStripeEdited = app.getString(R.string.label_stripe_edited);
        labelStripeDownloaded = app.getString(R.string.label_stripe_downloaded);
        labelStripeHits = app.getString(R.string.label_stripe_hits);
        labelStripeWfsLayers = app.getString(R.string.label_stripe_wfs_layers);
        labelStripeWmsLayers = app.getString(R.string.label_stripe_wms_layers);
        actionCancel = app.getString(R.string.action_cancel);
        actionReplace = app.getString(R.string.action_replace);
    }
}
