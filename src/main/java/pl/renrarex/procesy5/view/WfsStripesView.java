/*
 * Draws four horizontal bars (green, blue, red and black) whose lengths come from stripeWidths,
 * with the red and black rows filling the rest of their row in a shadow color. onMeasure sizes the
 * view to fit all four rows, and computeWidth turns a count into a bar length.
 */
package pl.renrarex.procesy5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pl.renrarex.procesy5.MainActivity;

/**
 * horizontal bars sized by stripeWidths, a shadow color fills the rest of a row
 */
public final class WfsStripesView extends View {
	/**
	 * Bar lengths in pixels, one per row. Callers write into the array directly, and onDraw reads
	 * it on every draw.
	 */
	public final int[] stripeWidths = new int[]{0, 0, 0, 0};
	private final Paint paint = new Paint();
	private final int stripeHeight = (int) (MainActivity.density * 5);
	private final int gap = (int) (MainActivity.density * 2);
	// green, blue, red, black
	private final int[] colors = new int[]{0xff32cd32, 0xff0432fc, 0xfffd0d04, 0xff000000};
	/**
	 * A 0 entry means that row has no shadow.
	 */
	private final int[] shadowColors = new int[]{0, 0, 0xffa30203, 0xff7f7f7f};

	public WfsStripesView(Context context) {
		super(context);
		initPaint();
	}

	public WfsStripesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public WfsStripesView(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// The first row is drawn at the very top, so top padding counts toward the height but does
		// not move the bars.
		int i, y = 0;
		for (i = 0; i < count; i++) {
			this.paint.setColor(this.colors[i]);
			final int w = this.stripeWidths[i];
			if (w > 0) {
				canvas.drawRect(0, y, w > width ? width : w, y + this.stripeHeight, this.paint);
			}
			// The shadow is tested even when the bar has length 0, so such a row is still filled
			// with its shadow color from x = 1 to the right edge.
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
		// The height is four bar heights plus three gaps plus vertical padding, which is 4*10 +
		// 3*4 = 52 at density 2.
		final int height = (stripeCount - 1) * this.gap + stripeCount * this.stripeHeight + this.getPaddingTop() + this.getPaddingBottom();
		this.setMeasuredDimension(width, height);
	}

	/**
	 * Returns keys/max(total, keys) of the width, rounded, and at least 1 once keys is positive.
	 * For example keys 30, total 60 and width 100 give 50. It returns 0 when width or keys is not
	 * positive or total is negative.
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
