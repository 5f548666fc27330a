/*
 * Lets the user edit a copy of a GridSettings style in a two-tab dialog: the stroke tab edits the
 * cols color and the scale width, and the fill tab edits the rows color. Seek bars for hue,
 * saturation, value and alpha, plus a hex field, write into the copy and push the result back to
 * the swatch and texts. fillHsv and strokeHsv hold each tab's slider state. When the persist box
 * is checked, the stroke RGB is copied onto the fill before the fill tab shows and before saving.
 * onSaveInstanceState stores the dialog's hashCode and raises savePending, onDestroy then puts
 * both styles into App.instance under that key, and onCreateDialog takes them back with it.
 */
package pl.renrarex.procesy5.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.GridSettings;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class StyleDialog extends DialogFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Scaled hue-gradient drawables keyed by the hue bar's pixel width and shared by all
     * instances, so the resource is decoded and scaled once per width; the bar's height is not
     * part of the key.
     */
    private static final SparseArray<BitmapDrawable> drawableCache = new SparseArray<>(2);

    /**
     * originalStyle is only read or handed on, while style is the working copy that every control
     * writes to.
     */
    private GridSettings originalStyle, style;
    private StyleDialogListener listener;
    private View contentPanel, fillPanel;
    private ColorView fillColorView;
    private SeekBar hueSeekBar, saturationSeekBar, valueSeekBar, alphaSeekBar, strokeSeekBar;
    private EditText hexEdit;
    private CheckBox persistCheckBox;
    private TextView alphaText, hueText, saturationText, valueText, noFillText, strokeValueText;
    /**
     * True while the fill tab (position 1) is shown; decides whether edits go to style.rows and
     * fillHsv or to style.cols and strokeHsv.
     */
    private boolean fillTabSelected = false;
    /**
     * Working HSV of each tab. Sliders edit these floats and rebuild the color from them, so the
     * hue keeps its set value even when saturation or value reaches 0 and the RGB color alone
     * would no longer carry it.
     */
    private float[] fillHsv = new float[3], strokeHsv = new float[3];
    /**
     * Set by onSaveInstanceState and cleared in onPause, so onDestroy stores the styles only when
     * a state save came after the last pause.
     */
    private boolean savePending = false;

    public static StyleDialog newInstance(GridSettings gridSettings) {
        StyleDialog sd = new StyleDialog();
        // style is not created here; onCreateDialog builds it from originalStyle.
        sd.originalStyle = gridSettings;

        return sd;
    }

    /**
     * Shows the color swatch when visible, otherwise the no-fill label. The label takes the
     * swatch's old visibility before the swatch changes, so the two stay opposite as long as they
     * start that way; nothing changes when the swatch already has the wanted visibility.
     */
    private void updateFillView(int color, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        if (visible) {
            fillColorView.setColor(color);
        }

        if (fillColorView.getVisibility() != visibility) {
            noFillText.setVisibility(fillColorView.getVisibility());
            fillColorView.setVisibility(visibility);
        }
    }

    /**
     * Loads one tab's color into every color control: HSV sliders from the kept hsv array, alpha
     * from the color itself, then swatch and hex text. Used at creation, on tab switches and after
     * copying stroke to fill.
     */
    private void refreshColor(final int color, final float[] hsv, boolean visible) {
        updateHsvControls(hsv);
        final int oldAlpha = Color.alpha(color);
        alphaSeekBar.setProgress(oldAlpha);
        alphaText.setText(String.valueOf(oldAlpha));
        updateFillView(color, visible);
        updateHexText(color, visible);
    }

    /**
     * Hue maps 1:1 onto the 0..360 bar and is truncated; saturation and value in 0..1 are scaled
     * to 0..100 and rounded, so 0.456 gives 46. These setProgress calls report fromUser false, so
     * onProgressChanged does not write them back.
     */
    private void updateHsvControls(float[] hsv) {
        hueSeekBar.setProgress((int) hsv[0]);
        hueText.setText(String.valueOf((int) hsv[0]));

        final int satProgress = Math.round(hsv[1] * 100);
        saturationSeekBar.setProgress(satProgress);
        saturationText.setText(String.valueOf(satProgress));

        final int valProgress = Math.round(hsv[2] * 100);
        valueSeekBar.setProgress(valProgress);
        valueText.setText(String.valueOf(valProgress));
    }

    /**
     * Copies the stroke's RGB onto the fill while keeping the fill's own alpha, and copies the
     * stroke HSV over the fill HSV. Example: stroke 0xFFFF0000 with fill 0x80FFFF00 makes the fill
     * 0x80FF0000. Does nothing while the stroke color is unset.
     */
    private void applyHsvToStyle() {
        if (style.colsDirty) {
            style.setRows(Color.argb(Color.alpha(style.rows), Color.red(style.cols), Color.green(style.cols),
                    Color.blue(style.cols)));
            System.arraycopy(strokeHsv, 0, fillHsv, 0, fillHsv.length);
        }
    }

    /**
     * Two lowercase hex digits per channel with alpha left out, so Color.YELLOW gives ffff00; an
     * unset color shows ??????.
     */
    private void updateHexText(int color, boolean visible) {
        hexEdit.setText(visible ? String.format("%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color))
                : "??????");
    }


    //region Updater
    private void updateStrokeWidth(int scale, boolean visible) {
        // An unset width parks the bar at 0 and shows ? in place of a number.
        strokeSeekBar.setProgress(visible ? scale : 0);
        strokeValueText.setText(visible ? String.valueOf(scale) : "?");
    }
    //endregion


    //region Callbacks
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Acts only when the tab really changes.
        final boolean currentStateFill = tab.getPosition() == 1;
        if (currentStateFill != fillTabSelected) {
            fillTabSelected = tab.getPosition() == 1;

            if (fillTabSelected) {
                // With persist checked, the fill takes the stroke's RGB before it is displayed.
                if (persistCheckBox.isChecked()) {
                    applyHsvToStyle();
                }
                refreshColor(style.rows, fillHsv, style.rowsDirty);
            } else {
                refreshColor(style.cols, strokeHsv, style.colsDirty);
                // The width belongs to the stroke tab only, so it is refreshed only here.
                updateStrokeWidth((int) style.scale, style.scaleDirty);
            }

            contentPanel.setVisibility(fillTabSelected ? View.GONE : View.VISIBLE);
            fillPanel.setVisibility(fillTabSelected ? View.VISIBLE : View.GONE);
            // The persist box is shown only on the stroke tab.
            persistCheckBox.setVisibility(!fillTabSelected ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The check and the listener setup are repeated in both onAttach overloads, so the host is
     * checked whichever one the platform calls; a host without StyleDialogListener fails at once.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (!(context instanceof StyleDialogListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement IStyleDialogListener");
        }
        listener = (StyleDialogListener) context;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof StyleDialogListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement IStyleDialogListener");
        }
        listener = (StyleDialogListener) context;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored value is read back from AppSettings.colorApply when the dialog is built.
        AppSettings.setColorApply(isChecked);
    }

    @Override
    public void onClick(View v) {
        // The fill panel's button copies stroke into fill on demand, then redraws whichever tab is
        // current; nothing happens while the stroke color is unset.
        if (v.getId() == R.id.btn1) {
            if (style.colsDirty) {
                applyHsvToStyle();
                if (fillTabSelected) {
                    refreshColor(style.rows, fillHsv, style.rowsDirty);
                } else {
                    refreshColor(style.cols, strokeHsv, style.colsDirty);
                }
            }
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreation: the styles come from App.instance by the hashCode saved under HSH, and the
        // HSV arrays and tab come straight from the bundle, with the fill tab as default if TABF
        // is missing.
        if (savedInstanceState != null) { //recreation
            final GridSettings[] styles = (GridSettings[]) App.instance.takeObject(savedInstanceState.getInt("HSH"));
            originalStyle = styles[0];
            style = styles[1];

            fillTabSelected = savedInstanceState.getBoolean("TABF", true);
            strokeHsv = savedInstanceState.getFloatArray("HS");
            fillHsv = savedInstanceState.getFloatArray("HF");
        } else { //new stuff
            // New dialog: edits go to a new GridSettings built from the original, which is passed
            // on separately to onStyleSaved.
            style = new GridSettings(originalStyle);

            // default stroke: opaque yellow
            if (!style.colsDirty) {
                style.cols = Color.YELLOW;
            }
            // Defaults are written straight into the fields and the dirty flags are left as they
            // are, so the controls still show an unset color until the user edits it.
            Color.colorToHSV(style.cols, strokeHsv);

            // default fill: half-transparent yellow
            if (!style.rowsDirty) {
                style.rows = 0x80FFFF00;
            }
            Color.colorToHSV(style.rows, fillHsv);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_style, null);

        final TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        // Each tab gets a custom TextView with an icon; the leading space separates text from
        // icon.
        final TextView tab1 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.style_tab, null);
        tab1.setText(" " + getString(R.string.title_stroke));
        tab1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_line_weight_black_36dp, 0, 0, 0);
        tabs.getTabAt(0).setCustomView(tab1);
        final TextView tab2 = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.style_tab, null);
        tab2.setText(" " + getString(R.string.title_fill));
        tab2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_texture_black_36dp, 0, 0, 0);
        tabs.getTabAt(1).setCustomView(tab2);
        // Selected before the listener is attached, so this restore does not run onTabSelected.
        if (fillTabSelected) {
            tabs.getTabAt(1).select();
        }
        tabs.addOnTabSelectedListener(this);

        hueSeekBar = (SeekBar) view.findViewById(R.id.hueSeekBar);
        final SeekBar hueBar = hueSeekBar;
        // The bar's size is known only after layout, so the gradient is fitted on the first
        // pre-draw; the listener removes itself first so this runs once, and returning true lets
        // the draw go on.
        hueBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                hueBar.getViewTreeObserver().removeOnPreDrawListener(this);
                final int hueWidth = hueBar.getWidth();
                BitmapDrawable resizedHueGradient = drawableCache.get(hueWidth);
                if (resizedHueGradient == null) {
                    final Bitmap hueGradient = BitmapFactory.decodeResource(getResources(), R.drawable.hue_bar);
                    // Scaled without filtering to the bar's exact width and height.
                    final Bitmap resizedHueBitmap = Bitmap.createScaledBitmap(hueGradient, hueWidth, hueBar.getHeight(), false);
                    resizedHueGradient = new BitmapDrawable(getResources(), resizedHueBitmap);
                    drawableCache.put(hueWidth, resizedHueGradient);
                }
                hueBar.setProgressDrawable(resizedHueGradient);
                return true;
            }
        });
        saturationSeekBar = (SeekBar) view.findViewById(R.id.satSeekBar);
        valueSeekBar = (SeekBar) view.findViewById(R.id.valSeekBar);
        hexEdit = (EditText) view.findViewById(R.id.edit_text);
        fillColorView = (ColorView) view.findViewById(R.id.colorFill);
        noFillText = (TextView) view.findViewById(R.id.colorFillNone);
        hueText = (TextView) view.findViewById(R.id.txt8);
        saturationText = (TextView) view.findViewById(R.id.txt9);
        valueText = (TextView) view.findViewById(R.id.txt10);

        hueSeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar.setOnSeekBarChangeListener(this);
        valueSeekBar.setOnSeekBarChangeListener(this);

        alphaSeekBar = (SeekBar) view.findViewById(R.id.alphaSeekBar);
        alphaText = (TextView) view.findViewById(R.id.txt7);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        hexEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to a hardware Enter key-down or the keyboard's Done or Go action; other
                // events return false so default handling continues.
                if (event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
                    String value = v.getText().toString();
                    // Color.parseColor needs a leading #, so one is added when typed without.
                    if (!value.startsWith("#")) {
                        value = "#" + value;
                    }
                    try {
                        final int newColor = Color.parseColor(value);

                        // Any typed alpha is dropped and the tab keeps its current alpha. Example:
                        // ff0000 on a fill with alpha 0x80 gives 0x80FF0000.
                        final int oldAlpha = Color.alpha(fillTabSelected ? style.rows : style.cols);
                        final int alfaColor = Color.argb(oldAlpha, Color.red(newColor), Color.green(newColor),
                                Color.blue(newColor));
                        if (fillTabSelected) {
                            style.setRows(alfaColor);
                        } else {
                            style.setCols(alfaColor);
                        }
                        float[] sHsv = fillTabSelected ? fillHsv : strokeHsv;
                        // The tab's HSV is rebuilt from the new color so the sliders match it.
                        Color.colorToHSV(alfaColor, sHsv);
                        boolean visible = fillTabSelected ? style.rowsDirty : style.colsDirty;
                        updateFillView(alfaColor, visible);
                        updateHexText(alfaColor, visible);
                        updateHsvControls(sHsv);
                        alphaSeekBar.setProgress(oldAlpha);
                        alphaText.setText(String.valueOf(oldAlpha));
                    } catch (Exception ignore) {
                        // Color.parseColor throws on input it cannot read; the field then shows an
                        // error, and for an unset color ?????? is put back.
                        hexEdit.setError(getString(R.string.error_invalid_hex_color));
                        final boolean visible = fillTabSelected ? style.rowsDirty : style.colsDirty;
                        if (!visible) {
                            updateHexText(0, false);
                        }
                    }
                    //region Hide Keyboard
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after either outcome and the event is consumed.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(hexEdit.getWindowToken(), 0);
                    }
                    //endregion
                    return true;
                }
                return false;
            }
        });

        persistCheckBox = (CheckBox) view.findViewById(R.id.chk);
        persistCheckBox.setOnCheckedChangeListener(this);
        // setChecked(true) runs after the listener is set, so it writes the same value back
        // through onCheckedChanged.
        if (AppSettings.colorApply) {
            persistCheckBox.setChecked(true);
        }

        // The color controls start with the color of whichever tab opens first.
        if (fillTabSelected) {
            refreshColor(style.rows, fillHsv, style.rowsDirty);
        } else {
            refreshColor(style.cols, strokeHsv, style.colsDirty);
        }

        contentPanel = view.findViewById(R.id.content);
        contentPanel.setVisibility(fillTabSelected ? View.GONE : View.VISIBLE);

        strokeSeekBar = (SeekBar) contentPanel.findViewById(R.id.strokeSeekBar);
        strokeSeekBar.setOnSeekBarChangeListener(this);
        strokeValueText = (TextView) contentPanel.findViewById(R.id.txt5);
        // The width controls are filled here only when the stroke tab opens first; otherwise
        // onTabSelected fills them on the switch.
        if (!fillTabSelected) {
            updateStrokeWidth((int) style.scale, style.scaleDirty);
        }

        fillPanel = view.findViewById(R.id.content1);
        fillPanel.findViewById(R.id.btn1).setOnClickListener(this);

        contentPanel.setVisibility(fillTabSelected ? View.GONE : View.VISIBLE);
        fillPanel.setVisibility(fillTabSelected ? View.VISIBLE : View.GONE);

        builder.setView(view)
                .setTitle(getString(R.string.title_style))
                .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same copy as on a tab switch, so a fill never shown still gets the
                        // stroke RGB when persist is on.
                        if (persistCheckBox.isChecked()) {
                            applyHsvToStyle();
                        }

                        // The host receives both the original and the edited copy.
                        if (listener != null) listener.onStyleSaved(originalStyle, style);
                    }
                });
        final AlertDialog dialog = builder.create();

        ParseUtils.setKeyboardHidden(dialog);

        return dialog;
    }

    @Override
    public void onDestroy() {
        ParseUtils.hideKeyboard(getActivity());
        if (savePending) {
            // Stores both styles under this instance's hashCode, the key written to the bundle,
            // for the recreated dialog's onCreateDialog to take.
            App.instance.putObject(hashCode(), new GridSettings[]{originalStyle, style});
            savePending = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears a flag left by an earlier save, so a pause without a new save does not store the
        // styles.
        savePending = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the style; programmatic setProgress calls from the refresh
        // helpers pass false and are ignored.
        if (fromUser) {
            final float sHsv[];
            final int newColor;
            float savedHue;
            int oldAlpha;

            switch (seekBar.getId()) {
                case R.id.hueSeekBar: //0..360
                    // 360 and 0 are the same hue, so the end of the bar is stored as 0.
                    savedHue = progress == 360 ? 0 : progress;
                    sHsv = fillTabSelected ? fillHsv : strokeHsv;
                    sHsv[0] = savedHue;
                    hueText.setText(String.valueOf((int) sHsv[0]));
                    break;
                case R.id.satSeekBar: //0..100
                    sHsv = fillTabSelected ? fillHsv : strokeHsv;
                    // The saturation and value bars run 0..100 and map to 0..1.
                    sHsv[1] = progress / 100f;
                    saturationText.setText(String.valueOf(Math.round(sHsv[1] * 100)));
                    break;
                case R.id.valSeekBar: //0..100
                    sHsv = fillTabSelected ? fillHsv : strokeHsv;
                    sHsv[2] = progress / 100f;
                    valueText.setText(String.valueOf(Math.round(sHsv[2] * 100)));
                    break;
                // Alpha changes only the alpha byte of the current color and leaves the HSV arrays
                // alone, then returns early since no HSV rebuild is needed.
                case R.id.alphaSeekBar: //0..255
                    final int oldColor = fillTabSelected ? style.rows : style.cols;
                    alphaText.setText(String.valueOf(progress));
                    newColor = Color.argb(progress, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));
                    if (fillTabSelected) {
                        style.setRows(newColor);
                    } else {
                        style.setCols(newColor);

                    }
                    boolean visible = fillTabSelected ? style.rowsDirty : style.colsDirty;

                    updateFillView(newColor, visible);
                    updateHexText(newColor, visible);
                    return;
                case R.id.strokeSeekBar: //0..
                    // Width edits write the scale directly and touch no color.
                    style.setScale((float) progress);
                    strokeValueText.setText(String.valueOf(progress));
                    return;
                default:
                    sHsv = null;
                    break;
            }

            // Rebuilds the color from the edited HSV with the tab's current alpha. Example: hue
            // 120, saturation 1, value 1 and alpha 128 give 0x8000FF00.
            oldAlpha = Color.alpha(fillTabSelected ? style.rows : style.cols);
            newColor = Color.HSVToColor(oldAlpha, sHsv);

            if (fillTabSelected) {
                style.setRows(newColor);
            } else {
                style.setCols(newColor);

            }
            // Visibility is read from the tab's dirty flag after the setter has run.
            boolean visible = fillTabSelected ? style.rowsDirty : style.colsDirty;

            updateFillView(newColor, visible);
            updateHexText(newColor, visible);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        savePending = true;
        // Only the key goes into the bundle; the styles themselves are stored by onDestroy now
        // that savePending is set.
        outState.putInt("HSH", hashCode());
        outState.putBoolean("TABF", fillTabSelected);
        outState.putFloatArray("HS", strokeHsv);
        outState.putFloatArray("HF", fillHsv);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    //endregion


    //region Interface
    public interface StyleDialogListener {
        /**
         * Called from the Save button with the caller's original and the edited copy.
         */
        void onStyleSaved(GridSettings originalStyle, GridSettings newStyle);
    }
    //endregion
}
