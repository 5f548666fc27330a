/*
 * A horizontal scroll view that passes its horizontal scroll offset and its new size to optional
 * listeners. Each listener slot holds one listener, and setting a new one replaces the old one;
 * null turns the callback off.
 */
package pl.renrarex.procesy5.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public final class CustomHorizontalScroll extends HorizontalScrollView {

	/**
	 * Package-visible, so code in this package can also assign it directly; both callbacks check
	 * for null before use.
	 */
	@Nullable ScrollListener scrollListener;
	@Nullable SizeListener sizeListener;

	public CustomHorizontalScroll(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollListener != null) {
			// Only the new x offset is passed on; the vertical and old offsets are dropped.
			scrollListener.onScrolled(x);
		}
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener != null) {
			sizeListener.onSizeChanged(w, h);
		}
	}

	public final void setScrollListener(@Nullable final ScrollListener listener) {
		this.scrollListener = listener;
	}

	public final void setSizeListener(@Nullable final SizeListener listener) {
		this.sizeListener = listener;
	}

	public interface ScrollListener {
		void onScrolled(int x);
	}

	public interface SizeListener {
		void onSizeChanged(int w, int h);
	}
}
