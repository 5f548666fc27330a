/*
 * Draws an image span so its vertical middle lines up with the middle of the surrounding text
 * rather than resting on the baseline. getSize reports line metrics that stretch around the text's
 * center, and draw moves the canvas so the drawable lands on that same center.
 */
package pl.renrarex.procesy5.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.style.ImageSpan;

/**
 * image span vertically centered on the text
 */
public final class CenteredImageSpan extends ImageSpan {

	public CenteredImageSpan(final Drawable drawable) {
		super(drawable);
	}

	@Override
	public final void draw(final Canvas canvas,
						   final CharSequence text,
						   final int start, final int end,
						   final float x, final int top, final int y, final int bottom, final Paint paint) {
		final Drawable drawable = this.getDrawable();
		canvas.save();
		final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		// The baseline plus descent, minus half the font height, is the text's middle; subtracting
		// half the drawable height puts the drawable's top there. With ascent -20, descent 5 and a
		// 16-pixel drawable: y - 12 - 8 + 5 = y - 15.
		final int transY = y - (fm.descent - fm.ascent) / 2 -
				(drawable.getBounds().bottom - drawable.getBounds().top) / 2 + fm.descent;
		canvas.translate(x, transY);
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public final int getSize(final Paint paint, final CharSequence text, final int start, final int end, @Nullable final Paint.FontMetricsInt fontMetricsInt) {
		final Drawable drawable = this.getDrawable();
		final Rect rect = drawable.getBounds();
		// The metrics are only rewritten when the layout asks for them. They are set to the
		// drawable's height centered on the text; with ascent -20, descent 5 and height 16, the
		// center is -8, so ascent becomes -16 and descent 0.
		if (fontMetricsInt != null) {
			final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			final int fHeight = fm.descent - fm.ascent;
			final int dHeight = rect.bottom - rect.top;
			final int centerY = fm.ascent + fHeight / 2;
			fontMetricsInt.ascent = centerY - dHeight / 2;
			fontMetricsInt.top = fontMetricsInt.ascent;
			fontMetricsInt.bottom = centerY + dHeight / 2;
			fontMetricsInt.descent = fontMetricsInt.bottom;
		}
		return rect.right;
	}
}
