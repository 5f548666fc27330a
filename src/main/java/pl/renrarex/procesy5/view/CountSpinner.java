/*
 * A spinner that also tells its selection listener when the position it is given is already
 * selected, which the standard Spinner does not report.
 */
package pl.renrarex.procesy5.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.AdapterView;

/** calls onItemSelected() also when the selected item is selected again */
public final class CountSpinner extends AppCompatSpinner {
	public CountSpinner(final Context context) {
		super(context);
	}

	public CountSpinner(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CountSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public final void setSelection(final int position) {
		// This is checked before calling super, because afterwards the selected position always
		// equals the new one.
		final boolean same = position == this.getSelectedItemPosition();
		super.setSelection(position);
		if (same) {
			final AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
			if (listener != null) {
				listener.onItemSelected(this, this.getSelectedView(), position, this.getSelectedItemId());
			}
		}
	}
}
