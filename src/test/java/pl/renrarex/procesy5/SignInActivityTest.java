/*
 * Checks under Robolectric that the sign-in screen opens ready for use: the form holds a username
 * field with suggestions, a password field and an SSL checkbox, the save-password box is shown and
 * the progress layout is hidden.
 */
package pl.renrarex.procesy5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void startsWithTheSignInForm() {
        final SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        final View form = activity.findViewById(R.id.login_form);
        assertTrue(form.findViewById(R.id.username) instanceof AutoCompleteTextView);
        assertTrue(form.findViewById(R.id.password) instanceof EditText);
        assertTrue(form.findViewById(R.id.chk_ignore_ssl) instanceof CheckBox);
        assertEquals(View.VISIBLE, form.findViewById(R.id.chk_save_pass).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_layout).getVisibility());
        final Button signIn = activity.findViewById(R.id.btn_sign_in);
        // The button may be enabled only after setup returns, so the test polls for it instead of
        // asserting at once.
        Waits.until(signIn::isEnabled);
        // Only the ending of the version label is compared, so any text before it may change.
        assertTrue(((TextView) activity.findViewById(R.id.ver)).getText().toString().endsWith(", OL4.5.0"));
    }
}
