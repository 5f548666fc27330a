/*
 * Loads the app's shared icon Drawables once, when the class is first initialized, with
 * App.instance as the Context, so App.instance must already be set at that point. Some icons are
 * fetched as they are through ContextCompat. Others go through loadDrawable, which sizes and
 * mutates them, or through tintDrawable, which adds a color filter in the enabled or disabled
 * overflow-menu color. Each field holds a single Drawable object that all callers share.
 */
package pl.renrarex.procesy5.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;

public final class Icons {
    /**
     * These colors must stay declared above the tinted fields: static initializers run in text
     * order, and a field read before its initializer runs still holds 0.
     */
    private static final int overflowIconColor = ContextCompat.getColor(App.instance, R.color.colorOverflowMenuIcon);
    private static final int overflowIconDisabledColor = ContextCompat.getColor(App.instance, R.color.colorOverflowMenuIconDisabled);
    public static final Drawable attachIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_attach_file_black_24dp);
    public static final Drawable blockIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_block_black_24dp);
    public static final Drawable cancelIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_cancel_black_24dp);
    public static final Drawable chartIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_bubble_chart_black_36dp);
    public static final Drawable clusterIcon = ContextCompat.getDrawable(App.instance, R.drawable.list_cluster);
    public static final Drawable columnIcon = tintDrawable(App.instance, R.drawable.ic_view_column_white_24dp, overflowIconColor);
    public static final Drawable doneIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_done_black_24dp);
    public static final Drawable downloadIcon;
    public static final Drawable errorIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_error_black_24dp);
    /**
     * filterIcon and filterDisabledIcon come from the same resource; each is mutated before
     * tinting, so the two tints stay separate.
     */
    public static final Drawable filterDisabledIcon = tintDrawable(App.instance, R.drawable.ic_filter_list_white_24dp, overflowIconDisabledColor);
    public static final Drawable filterIcon = tintDrawable(App.instance, R.drawable.ic_filter_list_white_24dp, overflowIconColor);
    public static final Drawable infoIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_info_outline_black_24dp);
    public static final Drawable languageDisabledIcon = tintDrawable(App.instance, R.drawable.ic_language_white_24dp, overflowIconDisabledColor);
    public static final Drawable languageIcon = tintDrawable(App.instance, R.drawable.ic_language_white_24dp, overflowIconColor);
    public static final Drawable numberedListIcon = tintDrawable(App.instance, R.drawable.ic_format_list_numbered_white_24dp, overflowIconColor);
    public static final Drawable saveIcon;
    public static final Drawable scheduleIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_schedule_black_24dp);
    public static final Drawable sortDisabledIcon = tintDrawable(App.instance, R.drawable.ic_sort_white_24dp, overflowIconDisabledColor);
    public static final Drawable sortIcon = tintDrawable(App.instance, R.drawable.ic_sort_white_24dp, overflowIconColor);
    public static final Drawable terrainIcon = ContextCompat.getDrawable(App.instance, R.drawable.ic_terrain_black_24dp);
    public static final Drawable tuneIcon;

    static {
        // This block runs after the field initializers above; these icons are sized and mutated
        // through loadDrawable but get no tint.
        App app = App.instance;
        downloadIcon = loadDrawable(app, R.drawable.ic_file_download_black_24dp);
        tuneIcon = loadDrawable(app, R.drawable.ic_tune_black_24dp);
        saveIcon = loadDrawable(app, R.drawable.ic_save_black_24dp);
    }

    private static Drawable loadDrawable(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        // A new drawable has empty bounds, so it is sized to its intrinsic dimensions for code
        // that draws it directly without a view to lay it out.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mutate gives this drawable its own state, so the color filter set in tintDrawable does
        // not change other drawables loaded from the same resource.
        drawable.mutate();
        return drawable;
    }

    private static Drawable tintDrawable(Context context, int resId, int color) {
        Drawable drawable = loadDrawable(context, resId);
        // SRC_ATOP paints the color only over pixels the icon already draws, which keeps its shape
        // and alpha.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
