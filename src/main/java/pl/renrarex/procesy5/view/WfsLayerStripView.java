/*
 * Draws three colored horizontal bars, one per row, whose lengths come from stripeWidths. The
 * third row also fills the rest of its row with a darker shade. onMeasure sizes the view to fit
 * all rows, and computeWidth turns a count into a bar length.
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
 * horizontal bars sized by stripeWidths, a bar with a shadow color fills the rest of its row
 */
public final class WfsLayerStripView extends View {
	/**
	 * Bar lengths in pixels, one per row. Callers write into the array directly, and onDraw reads
	 * it again on every draw.
	 */
	public final int[] stripeWidths = new int[]{0, 0, 0};
	private final Paint paint = new Paint();
	/**
	 * The row height and the gap scale with screen density and are truncated to whole pixels; at
	 * density 2 they are 10 and 4.
	 */
	private final int stripeHeight = (int) (MainActivity.density * 5);
	private final int gap = (int) (MainActivity.density * 2);
	private final int[] colors = new int[]{0xff32cd32, 0xff0432fc, 0xfffd0d04};
	private final int[] shadowColors = new int[]{0, 0, 0xffa30203};

	public WfsLayerStripView(Context context) {
		super(context);
		initPaint();
	}

	public WfsLayerStripView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public WfsLayerStripView(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// Rows start below the top padding, and each following row is placed one bar height plus
		// one gap lower.
		int i, y = this.getPaddingTop();
		for (i = 0; i < count; i++) {
			this.paint.setColor(this.colors[i]);
			final int w = this.stripeWidths[i];
			if (w > 0) {
				// A bar longer than the view is clipped to the view width.
				canvas.drawRect(0, y, w > width ? width : w, y + this.stripeHeight, this.paint);
				// The shadow starts one pixel after the bar, leaving a one-pixel gap. It is
				// skipped when there is no room, and here it is drawn only for a row whose bar is
				// visible.
				if (this.shadowColors[i] != 0 && w + 1 <= width) {
					this.paint.setColor(this.shadowColors[i]);
					canvas.drawRect(w + 1, y, width, y + this.stripeHeight, this.paint);
				}
			}
			y += this.stripeHeight + this.gap;
		}
	}

	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int stripeCount = this.stripeWidths.length;
		final int width = (int) Math.ceil(this.getPaddingLeft() + this.getPaddingRight() + MeasureSpec.getSize(widthMeasureSpec));
		// The height is rows times bar height, plus the gaps between rows, plus vertical padding.
		// At density 2 that is 3*10 + 2*4 = 38 before padding.
		final int height = (stripeCount - 1) * this.gap + stripeCount * this.stripeHeight + this.getPaddingTop() + this.getPaddingBottom();
		this.setMeasuredDimension(width, height);
	}

	/**
	 * Returns keys/max(total, keys) of the width, rounded, and never less than 1 once keys is
	 * positive. With width 200: keys 1 and total 1000 give 0.2, which rounds to 0 and is raised to
	 * 1; keys 5 and total 2 give the full 200. It returns 0 when width or keys is not positive or
	 * total is negative.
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
