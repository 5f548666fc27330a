// Stand-in for the support library's AppCompatActivity under its shrunk name c: the platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
