/*
 * Checks how FormDialog writes typed values back into a row of a Pageable. The row belongs to a
 * one-row layer built in memory with an integer ID, a decimal SIZE and an integer COUNT. submit
 * opens the form on row 0, finds its EditTexts by walking the dialog's view tree, types into the
 * second and third, submits and returns the row, so repeated calls on one Pageable each start from
 * the last call's result. The main looper is idled after opening and after submitting, so the
 * dialog is shown and the changes are applied before anything is read. A second test recreates the
 * activity while the form is open and checks that the fields were rebuilt for the new screen.
 */
package pl.renrarex.procesy5.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.model.ViewManager;

@RunWith(RobolectricTestRunner.class)
public class FormDialogTest {

    private static void fields(final View view, final ArrayList<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        }
        // Depth-first walk in child order, so fields come out in layout order; the instanceof test
        // in the loop condition stops at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            fields(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Opens the form on the first row, types the decimal and the integer and submits. */
    private static String[] submit(final MainActivity activity, final Pageable rows, final String size, final String count) {
        FormDialog.newInstance(activity.getFragmentManager(), 1, "T", rows.getQuery().columns, rows, 0, null);
        ShadowLooper.idleMainLooper();
        // The idle above is needed so the fragment added by newInstance is in the manager when it
        // is looked up by the FORM_DIALOG tag.
        final FormDialog form = (FormDialog) activity.getFragmentManager().findFragmentByTag("FORM_DIALOG");
        final ArrayList<EditText> fields = new ArrayList<>();
        fields(form.getDialog().getWindow().getDecorView(), fields);
        // Field 0 is ID, field 1 is SIZE and field 2 is COUNT, following the struct's display
        // order 0, 1, 2.
        fields.get(1).setText(size);
        fields.get(2).setText(count);
        form.submit();
        ShadowLooper.idleMainLooper();
        return rows.getRow(0);
    }

    /** A fetched view of one row (ID 7, SIZE 2, COUNT 3) of a layer with a decimal and an integer column. */
    private static Pageable fetched() {
        final TableInfo info = new TableInfo("http://127.0.0.1/wfs", "default_db:t", "t", "T");
        final Column[] columns = {
                new Column("ns", "ID", null, "Id", DataType.constantFor(DataType.KIND_INT), 0, false, false, false, true),
                new Column("ns", "SIZE", null, "Size", DataType.constantFor(DataType.KIND_REAL), 0, false, true, true, true),
                new Column("ns", "COUNT", null, "Count", DataType.constantFor(DataType.KIND_INT), 0, false, true, true, true)};
        final TimelineModel layer = new TimelineModel(1, info,
                new TableStruct(info, columns, new short[]{0, 1, 2}, new boolean[]{true, true, true}), null, null, null, null, 20);
        final ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"7", "2", "3"});
        layer.mergeRange(rows, 0, 1, true);
        // The first view of a new slot over the layer serves as the Pageable the form edits.
        return new ViewManager().createSlot(layer).views[0];
    }

    @Test
    public void numbersThatDoNotFitTheirColumnKeepTheOldValue() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Pageable fetched = fetched();
        // Trace from 7, 2, 3: 12.5 fits the decimal column and is kept, while -3 is refused for
        // the integer column, so COUNT stays 3; then .5 and 42 are both taken.
        assertArrayEquals(new String[]{"7", "12.5", "3"}, submit(activity, fetched, "12.5", "-3"));
        assertArrayEquals(new String[]{"7", ".5", "42"}, submit(activity, fetched, ".5", "42"));
        // 1,5 is refused for the decimal column, so SIZE stays .5, while an empty COUNT is
        // accepted and clears it; next, -1.5 is taken but 4x is refused, leaving COUNT empty.
        assertArrayEquals(new String[]{"7", ".5", ""}, submit(activity, fetched, "1,5", ""));
        // the decimal field's keyboard offers a minus
        assertArrayEquals(new String[]{"7", "-1.5", ""}, submit(activity, fetched, "-1.5", "4x"));
    }

    @Test
    public void aFormOpenWhileTheScreenIsRecreatedBuildsItsFieldsOnTheNewScreen() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Pageable rows = fetched();
        FormDialog.newInstance(controller.get().getFragmentManager(), 1, "T", rows.getQuery().columns, rows, 0, null);
        ShadowLooper.idleMainLooper();
        // After recreate, the new activity's manager still holds the form, and its fields must use
        // the new activity as their context, not the old one.
        controller.recreate();
        final FormDialog form = (FormDialog) controller.get().getFragmentManager().findFragmentByTag("FORM_DIALOG");
        final ArrayList<EditText> fields = new ArrayList<>();
        fields(form.getDialog().getWindow().getDecorView(), fields);
        assertSame(controller.get(), fields.get(1).getContext());
    }
}
