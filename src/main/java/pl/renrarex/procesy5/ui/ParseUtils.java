/*
 * Small helpers for parsing numbers and booleans with fixed fallbacks, formatting doubles, putting
 * an inline icon before text and hiding the soft keyboard. The lenient parsers catch both
 * NullPointerException and NumberFormatException, so null and unparsable text fall back in the
 * same way.
 */
package pl.renrarex.procesy5.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import pl.renrarex.procesy5.view.CenteredImageSpan;

public final class ParseUtils {
    /**
     * Like Double.parseDouble: throws NumberFormatException for unparsable text and
     * NullPointerException for null.
     */
    public static double parseDouble(String text) {
        return Double.parseDouble(text);
    }

    public static double parseDoubleOrZero(String text) {
        try {
            // Double.parseDouble trims surrounding whitespace and also accepts "NaN" and
            // "Infinity"; these are returned as they are, not replaced by zero.
            return Double.parseDouble(text);
        } catch (NullPointerException | NumberFormatException e) {
            return 0.0d;
        }
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(text);
        } catch (NullPointerException | NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    /** Prefixes the text with the drawable shown as an image span. */
    public static CharSequence withIcon(Drawable drawable, String text) {
        // The span covers only the first of the four spaces, so the image replaces that character
        // and the other three leave a gap before the text.
        SpannableString spannableString = new SpannableString("    " + text);
        spannableString.setSpan(new CenteredImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static String formatDouble(double d) {
        // String.valueOf uses Java's own format, not the locale, so 1e7 becomes "1.0E7" rather
        // than plain digits.
        return String.valueOf(d).replace(',', '.');
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                View currentFocus = activity.getCurrentFocus();
                // Without a focused view there is no window token to pass, so the keyboard is left
                // as it is.
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void setKeyboardHidden(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    public static boolean parseBoolean(String text, boolean defaultValue) {
        if (text != null) {
            String trim = text.trim();
            // The text is trimmed and compared ignoring case, so " TRUE " gives true and "yes"
            // gives the default.
            defaultValue = trim.equalsIgnoreCase("true") ? true : trim.equalsIgnoreCase("false") ? false : defaultValue;
        }
        return defaultValue;
    }

    public static short parseShortOrMinusOne(String text) {
        try {
            // Out-of-range input such as "40000" also gives -1, the same result as parsing "-1".
            return Short.parseShort(text);
        } catch (NullPointerException | NumberFormatException e) {
            return -1;
        }
    }

    public static long parseLongOrZero(String text) {
        long value = 0;
        try {
            value = Long.parseLong(text);
        } catch (NullPointerException | NumberFormatException e) {
        }
        return value;
    }
}
