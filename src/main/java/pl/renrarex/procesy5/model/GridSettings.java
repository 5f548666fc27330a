/*
 * Holds a grid's scale, column count and row count, each paired with a dirty flag that its setter
 * raises so callers can tell which values were changed. The three-value constructor marks all
 * three dirty, and the copy constructor keeps the flags as they are.
 */
package pl.renrarex.procesy5.model;

public final class GridSettings {
    public float scale;
    public int cols, rows;
    public boolean colsDirty, rowsDirty, scaleDirty;

    public GridSettings() {}

    public GridSettings(GridSettings src) {
        this.scale = src.scale;
        this.cols = src.cols;
        this.rows = src.rows;
        this.colsDirty = src.colsDirty;
        this.rowsDirty = src.rowsDirty;
        this.scaleDirty = src.scaleDirty;
    }

    public GridSettings(int scale, int cols, int rows) {
        this.scale = scale;
        this.cols = cols;
        this.rows = rows;

        this.rowsDirty = true;
        this.colsDirty = true;
        this.scaleDirty = true;
    }

    public void setScale(float value) {
        scale = value;
        scaleDirty = true;
    }

    public void setRows(int value) {
        rows = value;
        rowsDirty = true;
    }

    public void setCols(int value) {
        cols = value;
        colsDirty = true;
    }

    /**
     * Equality needs the values and all three dirty flags to match, so a copy whose flag was
     * raised differs from one with the same values and a clear flag.
     */
    @Override
    public boolean equals(final Object o) {
        if (!(o != null && o instanceof GridSettings))
            return false;

        final GridSettings g = (GridSettings) o;
        return scale == g.scale
                && cols  == g.cols
                && rows  == g.rows
                && rowsDirty  == g.rowsDirty
                && colsDirty  == g.colsDirty
                && scaleDirty  == g.scaleDirty;
    }
}
