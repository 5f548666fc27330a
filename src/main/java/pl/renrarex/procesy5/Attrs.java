package pl.renrarex.procesy5;

/**
 * Styleable attribute arrays read by the custom views.
 */
public final class Attrs {

    public static final class StyleIds {
        /** Indices: 0 header background, 1 header text, 2 grid, 3 unused, 4 cell text. */
        public static final int[] TableViewer = R.styleable.TableViewer;
    }
}
