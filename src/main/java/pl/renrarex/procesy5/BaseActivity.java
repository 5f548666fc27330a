/*
 * Base for activities that adds a settings item to the options menu, opens SettingsActivity for a
 * result under a fixed request code, and hands the returned URL to MainActivity when that is the
 * receiving activity. The "main" extra is set only when the launching class is exactly
 * MainActivity, so the settings screen can tell where it was opened from.
 */
package pl.renrarex.procesy5;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity {

    /**
     * Request code that ties startActivityForResult in onOptionsItemSelected to the check in
     * onActivityResult.
     */
    private static final int SETTINGS_CODE = 1;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes and a cancelled settings screen are ignored. The intent is read only
        // on RESULT_OK, where SettingsActivity.finishWithUrl always puts the "URL" extra.
        if (requestCode == SETTINGS_CODE && resultCode == Activity.RESULT_OK) {
            final String url = data.getStringExtra("URL");

            if (this instanceof MainActivity) {
                ((MainActivity) this).applyUrl(url);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Order 4 sets the item's position in the menu. Returning true lets the menu be shown.
        final MenuItem settings = menu.add(Menu.NONE, R.id.menu_settings, 4, R.string.menu_settings);
        settings.setIcon(R.drawable.ic_settings_white_36dp);
        settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                final Intent intent = new Intent(this, SettingsActivity.class);
                if (getClass() == MainActivity.class) {
                    intent.putExtra("main", true);
                }
                startActivityForResult(intent, SETTINGS_CODE);
                break;

            default:
                // Items other than settings go to the platform handler, and its return value is
                // passed back.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
