/*
 * Draws a single black bar whose length comes from stripeWidths[0], with gray filling the rest of
 * the row. onMeasure sizes the view to one bar height plus vertical padding, and computeWidth
 * turns a count into a bar length.
 */
package pl.renrarex.procesy5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.renrarex.procesy5.MainActivity;

public final class WmsStripesView extends View {
	/**
	 * A one-element array, so any other code can change the bar length in place; the new value
	 * shows on the next draw.
	 */
	public final int[] stripeWidths = new int[]{0};
	private final Paint paint = new Paint();
	private final int stripeHeight = (int) (MainActivity.density * 5);
	private final int gap = (int) (MainActivity.density * 2);
	private final int[] colors = new int[]{0xff000000};
	private final int[] shadowColors = new int[]{0xff7f7f7f};

	public WmsStripesView(Context context) {
		super(context);
		initPaint();
	}

	public WmsStripesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public WmsStripesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	private void initPaint() {
		paint.setStrokeWidth(2);
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		final int width = this.getWidth();
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(Color.TRANSPARENT);
		canvas.drawRect(0, 0, width, this.getHeight(), this.paint);

		final int count = this.stripeWidths.length;
		int i, y = 0;
		for (i = 0; i < count; i++) {
			this.paint.setColor(this.colors[i]);
			final int w = this.stripeWidths[i];
			if (w > 0) {
				// A bar longer than the view is clipped to the view's width.
				canvas.drawRect(0, y, w > width ? width : w, y + this.stripeHeight, this.paint);
			}
			// The gray fill starts one pixel past the bar even when the bar has length 0, so an
			// empty bar shows as an all-gray row from x = 1.
			if (this.shadowColors[i] != 0 && w + 1 <= width) {
				this.paint.setColor(this.shadowColors[i]);
				canvas.drawRect(w + 1, y, width, y + this.stripeHeight, this.paint);
			}
			y += this.stripeHeight + this.gap;
		}
	}

	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int stripeCount = this.stripeWidths.length;
		final int width = (int) Math.ceil(this.getPaddingLeft() + this.getPaddingRight() + MeasureSpec.getSize(widthMeasureSpec));
		// With one row there are no gaps, so the height is the bar height plus vertical padding.
		final int height = (stripeCount - 1) * this.gap + stripeCount * this.stripeHeight + this.getPaddingTop() + this.getPaddingBottom();
		this.setMeasuredDimension(width, height);
	}

	/**
	 * Returns keys/max(total, keys) of the width, rounded, and at least 1 once keys is positive.
	 * For example keys 2, total 8 and width 40 give 10. It returns 0 for a non-positive width or
	 * keys, or a negative total.
	 */
	public static int computeWidth(final int keys, final int total, final int width) {
		int result = 0;
		if (width > 0 && keys > 0 && total >= 0) {
			final int denominator = total < keys ? keys : total;
			result = Math.round(keys / (float) denominator * width);
			if (result == 0) result = 1;
		}
		return result;
	}
}
