/*
 * Turns an extent report from the map into an activity launch that returns a result. The
 * constructor fixes the title, bounding box and hosting fragment. Each onExtent call builds an
 * intent from those values plus the reported zoom and centre. The launch goes through the
 * fragment, so its onActivityResult receives the answer instead of the activity's.
 */
package pl.renrarex.procesy5;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import pl.renrarex.procesy5.dialog.ExtentMapActivity;

/**
 * Opens ExtentMapActivity at the map's current viewport, with no extras. The result goes to the
 * fragment with request code 1.
 */
public final class ExtentCallbackImpl implements MapFragment.ExtentCallback {
    final MainActivity activity;
    final String title;
    final double[] bbox;
    final Bundle extras;
    final Fragment fragment;
    final int requestCode;

    public ExtentCallbackImpl(MainActivity activity, String title, double[] bbox, Fragment fragment) {
        this.activity = activity;
        this.title = title;
        this.bbox = bbox;
        this.extras = null;
        this.fragment = fragment;
        this.requestCode = 1;
    }

    @Override
    public final void onExtent(float zoom, double lon, double lat) {
        Intent intent = ExtentMapActivity.createIntent(this.activity, this.title, this.bbox, this.extras, zoom, lon, lat);
        this.fragment.startActivityForResult(intent, this.requestCode);
    }
}
