/*
 * Draws a colour swatch: a rectangle filled with the stored ARGB colour inside a black 2-pixel
 * border. When the colour is not fully opaque, a black-and-white checkerboard is painted first so
 * the transparency shows through. setColor stores the value and invalidates the view, which makes
 * onDraw repaint with it.
 */
package pl.renrarex.procesy5.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ColorView extends View {
    private final Paint paint = new Paint();
    private int color;

    public ColorView(final Context context) {
        super(context);
        initPaint();
    }

    public ColorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ColorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        paint.setStrokeWidth(2);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // x and y are the last pixel column and row, so rectangles drawn to x and y stay inside
        // the view.
        final int x = getWidth() - 1;
        final int y = getHeight() - 1;

        paint.setStyle(Paint.Style.FILL);

        //alpha
        if (Color.alpha(color) < 255) {
            // The checkerboard is drawn only when alpha is below 255: a white base, then black
            // 24-pixel squares.
            paint.setColor(Color.WHITE);
            canvas.drawRect(2, 2, x - 1, y - 1, paint);
            paint.setColor(Color.BLACK);

            int v = 2;
            int yy = 0;
            do {
                // yy flips on each row, so rows start at 2 and 26 in turn; with a 48-pixel step,
                // row one gets squares at 2, 50, 98 and row two at 26, 74, 122, giving the checker
                // offset.
                yy = yy == 0 ? 1 : 0;
                int h = yy != 0 ? 2 : 26;
                do {
                    canvas.drawRect(h, v, h + 24, v + 24, paint);
                    h += 48;
                } while (h < x);
                v += 24;
            } while (v < y);
        }

        //color
        paint.setColor(color);
        canvas.drawRect(2, 2, x - 1, y - 1, paint);

        //border
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawRect(1, 1, x, y, paint);
    }

    public void setColor(final int color) {
        this.color = color;
        invalidate();//redraw
    }
}
