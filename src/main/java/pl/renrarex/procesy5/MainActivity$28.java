package pl.renrarex.procesy5;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

/**
 * Drops the fragment in R.id.left_drawer. FragmentTransaction.commit is asynchronous, so the
 * removal takes effect later.
 */
final class MainActivity$28 implements DrawerLayout.c {
    final MainActivity activity;

    MainActivity$28(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void a() {
        FragmentManager fragmentManager = this.activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.left_drawer);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
        if (this.activity.drawerLayout.a(8388611) != 1) {
            this.activity.drawerLayout.setDrawerLockMode(1);
        }
    }
}
