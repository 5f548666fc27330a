/*
 * Shows three NumberPicker wheels in an alert dialog, starting from the date and time held in a
 * Calendar. When the positive button is pressed, the chosen numbers go to a DateTimeListener. The
 * mode argument selects the layout: 0 is date and time, 1 is date only, 2 is time only. It decides
 * which ranges the three wheels get and which callback fires. In date-and-time mode the same three
 * wheels serve both tabs. The tab not on screen keeps its values in the pickers' tags, and the tab
 * listener swaps values and tags each time the user changes tab.
 */
package pl.renrarex.procesy5.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.ui.DateTimes;
import pl.renrarex.procesy5.ui.ParseUtils;

public final class DateTimeDialog extends DialogFragment {

    /**
     * Raw mode values that callers pass to show.
     */
    private static final int MODE_DATETIME = 0;
    private static final int MODE_DATE = 1;
    private static final int MODE_TIME = 2;

    public static void show(final Context context, final String title, final int mode, final Calendar calendar,
                            final DateTimeListener listener) {
        // With no calendar the dialog is never shown and the listener never hears back.
        if (calendar == null) return;
        final int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so the +1 puts January at 1 to match the 1–12 month wheel.
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DATE);
        final int hour12 = calendar.get(Calendar.HOUR);
        // Calendar.HOUR runs 0–11, so PM adds 12 to give a 0–23 hour; for 3:40 PM, HOUR is 3 and
        // the result is 15.
        final int hour = ((calendar.get(Calendar.AM_PM) == Calendar.PM) ? hour12 + 12 : hour12);
        final int minute = calendar.get(Calendar.MINUTE);
        final int second = calendar.get(Calendar.SECOND);
        final View view = View.inflate(context, R.layout.dialog_datetime, null);
        final NumberPicker picker1 = (NumberPicker) view.findViewById(R.id.number1);
        // Wrapping is turned off so a wheel does not roll from its maximum back to its minimum.
        picker1.setWrapSelectorWheel(false);
        final NumberPicker picker2 = (NumberPicker) view.findViewById(R.id.number2);
        picker2.setWrapSelectorWheel(false);
        final NumberPicker picker3 = (NumberPicker) view.findViewById(R.id.number3);
        picker3.setWrapSelectorWheel(false);
        // Date-and-time mode opens on the date tab, so it starts with date ranges; any mode other
        // than 0 or 1 falls to the time ranges.
        if (mode == MODE_DATE || mode == MODE_DATETIME) {
            setYearRange(picker1);
            setMonthRange(picker2);
            setDayRange(picker3);
        } else {
            setHourRange(picker1);
            setMinuteRange(picker2);
            // The third wheel holds seconds, which share the 0–59 range of minutes.
            setMinuteRange(picker3);
        }
        final TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(title)
                .setPositiveButton(context.getString(R.string.action_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final int value1 = picker1.getValue();
                        final int value2 = picker2.getValue();
                        final int value3 = picker3.getValue();
                        // A mode outside 0–2 matches no case, so the button then only closes the
                        // dialog.
                        switch (mode) {
                            case MODE_DATE:
                                listener.onDateSelected(value1, value2, value3);
                                break;
                            case MODE_TIME:
                                listener.onTimeSelected(value1, value2, value3);
                                break;
                            case MODE_DATETIME:
                                // Tab 0 selected means the wheels show the date, so the tags
                                // supply hour, minute and second; with tab 1 shown it is the
                                // reverse.
                                final boolean date = (tabs.getTabAt(0).isSelected());
                                final int tagValue1 = (Integer) picker1.getTag();
                                final int tagValue2 = (Integer) picker2.getTag();
                                final int tagValue3 = (Integer) picker3.getTag();
                                listener.onDateTimeSelected(
                                        (date) ? value1 : tagValue1,
                                        (date) ? value2 : tagValue2,
                                        (date) ? value3 : tagValue3,
                                        (date) ? tagValue1 : value1,
                                        (date) ? tagValue2 : value2,
                                        (date) ? tagValue3 : value3);
                                break;
                        }
                    }
                })
                .create();
        ParseUtils.setKeyboardHidden(dialog);
        final TextView separator1 = (TextView) view.findViewById(R.id.sep1);
        final TextView separator2 = (TextView) view.findViewById(R.id.sep2);
        if (mode == MODE_DATETIME) {
            // The time tab's label shows the calendar's time; the date tab's label is set further
            // down.
            tabs.getTabAt(1).setText(DateTimes.formatTime(hour, minute, second));
            // the picker tags hold the values of the tab that is not shown
            picker1.setTag(hour);
            picker2.setTag(minute);
            picker3.setTag(second);
            // Order matters here. The current wheel values belong to the tab being left, so they
            // are read first and used for that tab's label. The ranges are switched before the
            // stored values are applied, so those values fall inside the new bounds. Only then are
            // the left tab's values saved into the tags for the next switch.
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    final int value1 = picker1.getValue();
                    final int value2 = picker2.getValue();
                    final int value3 = picker3.getValue();
                    if (tab.getPosition() == 0) {
                        tabs.getTabAt(1).setText(DateTimes.formatTime(value1, value2, value3));
                        setYearRange(picker1);
                        setMonthRange(picker2);
                        setDayRange(picker3);
                        separator1.setText("-");
                        separator2.setText("-");
                    } else {
                        tabs.getTabAt(0).setText(DateTimes.formatDate(value1, value2, value3));
                        setHourRange(picker1);
                        setMinuteRange(picker2);
                        setMinuteRange(picker3);
                        separator1.setText(":");
                        separator2.setText(":");
                    }
                    picker1.setValue((Integer) picker1.getTag());
                    picker2.setValue((Integer) picker2.getTag());
                    picker3.setValue((Integer) picker3.getTag());
                    picker1.setTag(value1);
                    picker2.setTag(value2);
                    picker3.setTag(value3);
                }
            });
        } else {
            // Single-mode dialogs have nothing to switch, so the tab strip is hidden and the tags
            // are never set.
            tabs.setVisibility(View.GONE);
        }
        // Modes 0 and 1 start the wheels on the calendar's date with "-" separators; time mode
        // below uses ":" instead.
        if (mode == MODE_DATE || mode == MODE_DATETIME) {
            tabs.getTabAt(0).setText(DateTimes.formatDate(year, month, day));
            picker1.setValue(year);
            picker2.setValue(month);
            picker3.setValue(day);
            separator1.setText("-");
            separator2.setText("-");
        }
        if (mode == MODE_TIME) {
            tabs.getTabAt(0).setText(DateTimes.formatTime(hour, minute, second));
            picker1.setValue(hour);
            picker2.setValue(minute);
            picker3.setValue(second);
            separator1.setText(":");
            separator2.setText(":");
        }
        dialog.show();
    }

    /**
     * Years offered are 1900–2099.
     */
    private static void setYearRange(NumberPicker picker) {
        picker.setMinValue(1900);
        picker.setMaxValue(2099);
    }

    private static void setMonthRange(NumberPicker picker) {
        picker.setMinValue(1);
        picker.setMaxValue(12);
    }

    /**
     * The day wheel offers 1–31 whatever month is chosen.
     */
    private static void setDayRange(NumberPicker picker) {
        picker.setMinValue(1);
        picker.setMaxValue(31);
    }

    private static void setHourRange(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(23);
    }

    private static void setMinuteRange(NumberPicker picker) {
        picker.setMinValue(0);
        picker.setMaxValue(59);
    }

    /**
     * Dates arrive with months 1–12 and times with hours 0–23, as read from the wheels.
     */
    interface DateTimeListener {

        void onDateSelected(int year, int month, int day);

        void onTimeSelected(int hour, int minute, int second);

        void onDateTimeSelected(int year, int month, int day, int hour, int minute, int second);
    }

}
