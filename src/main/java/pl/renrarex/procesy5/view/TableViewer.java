/*
 * A custom Android view that draws a paged table of string records: a header row, grid lines, a
 * marker strip for each row, text or a geometry icon in each cell, and a highlight on the selected
 * row. Rows come from a Pageable provider through a cursor that starts at the first visible row.
 * provFirstRow and rowsTop together hold the vertical scroll position, and scrollRows keeps that
 * position aligned to whole rows; a fling runs on a Scroller that a ValueAnimator steps frame by
 * frame. Column widths become either contentWidth, for the wrapped mode, or columnBreaks, which
 * are pages of columns that fit the view width. Call setTableListener before sizing, selection or
 * setModel, because those paths call the listener without a null check.
 */
package pl.renrarex.procesy5.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import pl.renrarex.procesy5.Attrs;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.Cursor;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.TableStruct;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.settings.AppSettings;

/**
 * The class implements the animator listener so that each animation frame can advance the fling
 * scroller.
 */
public final class TableViewer extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Sources of each callback: onViewResized from onSizeChanged, onSelectionChanged from
     * selectRecord and clearSelection, onColumnsChanged at the end of computeColumnBreaks, and
     * onRecordActivated on a double tap, after selectedRecord is set.
     */
    public interface TableListener {
        void onViewResized();
        void onSelectionChanged(boolean selected, int recordIndex);
        void onColumnsChanged();
        void onRecordActivated();
    }

    /**
     * Pixel thresholds that setTextSize uses to pick an icon size for the row height. They are
     * computed once at class load from MainActivity.density, so density must already be set when
     * this class is first used.
     */
    private static final float sizeTier16, sizeTier20, sizeTier24, sizeTier32, sizeTier48, sizeTier64;

    static {
        float density = MainActivity.density;
        sizeTier16 = 16 * density;
        sizeTier20 = 20 * density;
        sizeTier24 = 24 * density;
        sizeTier32 = 32 * density;
        sizeTier48 = 48 * density;
        sizeTier64 = 64 * density;
    }

    /**
     * Marker bar colors for the active, marked and pinned row states, in that stacking order.
     */
    final int greenColor = Color.GREEN;
    final int blueColor = Color.BLUE;
    final int redColor = Color.RED;


    private TableListener tableListener;

    public final Paint textPaint;
    public final Paint headerPaint;

    private final Paint headerBgPaint;
    private final Paint gridPaint;
    /**
     * Fills the band of the selected row behind its text, using the accent color.
     */
    private final Paint selectionPaint;

    public TableStruct table;
    public Pageable provider;
    /**
     * For each column page, the sorted position where that page starts. Index 0 is always 0, and a
     * later 0 entry ends the list, which both onDraw and getColumnsNav test for. The array is null
     * in wrapped mode.
     */
    public short[] columnBreaks;
    /**
     * Both arrays are indexed by column index, not by sorted position; columnMinWidths is only
     * used when deciding where a page breaks.
     */
    public short[] columnWidths, columnMinWidths;

    /**
     * rowsTop is the y of the top edge of the row at provFirstRow. After scrollRows it is at most
     * getBaseY and less than one row above it, so a partly hidden row can sit under the header.
     */
    public float textRowHeight, rowsTop;
    private float contentWidth;

    private float markerWidth;// width of the row marker strip left of the cells
    private float viewHeight, viewWidth;// view dimensions
    /**
     * Set once onSizeChanged has run.
     */
    public boolean sizeKnown = false;


    /**
     * Holds a record id as returned by provider.toAbsolute, not a row position, and onDraw maps
     * it back with toRelative. -1 means nothing is selected.
     */
    public int selectedRecord = -1;
    /**
     * Page-relative position of the first drawn row; onDraw, rowIndexAt and onFling all count from
     * it.
     */
    public int provFirstRow;
    /**
     * Each column takes its width plus 1 + 2 * columnGap, and columnGap is 1.5 times cellPadding.
     */
    private float cellPadding, columnGap;
    /**
     * When true, onMeasure sizes the view to the full contentWidth and no column pages are built.
     * When false, computeColumnBreaks splits the columns into pages that fit the width.
     */
    public boolean wrapContent;
    private final Paint markerPaint;
    /**
     * Key 0 holds the icon for a non-empty geometry cell and key 1 the icon for an empty one.
     * setTextSize replaces both.
     */
    private final SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();
    /**
     * Index into columnBreaks of the current page; onDraw draws up to the column before the next
     * break. columnOffset is the sorted position where drawing starts. computeColumnBreaks resets
     * both to 0.
     */
    public int firstColumn = 0;
    public int columnOffset = 0;

    private float headerHeight;
    /**
     * The last Scroller y already applied; setTableScroll scrolls the rows by the change in this
     * value.
     */
    private float scrollOffset;
    private final GestureDetector gestures;
    private final Scroller scroller;
    private final ValueAnimator scrollAnimator;
    /**
     * Left edge of clipRect. In wrapped mode each cell is intersected with it, so cells left of
     * this edge draw nothing.
     */
    private int scrollLeft = 0;

    private RectF clipRect;
    /**
     * Reused for every cell clip so that onDraw does not allocate.
     */
    private final RectF tempRect = new RectF();

    /**
     * One static instance returned by getColumnsNav, so every TableViewer overwrites the same
     * flags.
     */
    public static final Dialogs.DialogFlags navState = new Dialogs.DialogFlags();


    public TableViewer(Context context, AttributeSet attrs) {
        super(context, attrs);

        Context c = getContext();

        gestures = new GestureDetector(c, new TableGestureListener());

        // The animator only serves as a frame clock of at most 5 seconds; onAnimationUpdate
        // cancels it as soon as the scroller has finished.
        scroller = new Scroller(c, null, true);
        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        scrollAnimator.setDuration(5000);
        scrollAnimator.addUpdateListener(this);

        final float
                headerSize = AppSettings.tabHeaderFontSize * MainActivity.density,
                textSize = AppSettings.tabFontSize * MainActivity.density;

        // cellPadding has to be set before setHeaderSize and setTextSize below, because both read
        // it, through resetScrollPosition and markerWidth.
        cellPadding = AppSettings.tabCellSpacing * MainActivity.density;
        columnGap = cellPadding * 1.5f;
        wrapContent = AppSettings.tabHScroll;


        // Colors are read by index from Attrs.StyleIds.TableViewer, and the defaults above apply
        // to any attribute that is absent. The finally block recycles the array even if a read
        // fails.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, Attrs.StyleIds.TableViewer, 0, 0);

        int
                fg = 0xFF222222,
                header = 0xFF222222,
                grid = 0xFF222222,
                background = 0xFFE0E0E0;

        try {
            fg = typedArray.getInteger(4, fg);
            header = typedArray.getInteger(1, header);
            grid = typedArray.getInteger(2, grid);
            background = typedArray.getInteger(0, background);
        } finally {
            typedArray.recycle();
        }

        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setColor(header);
        headerPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // headerPaint must be assigned first. This call also sets headerHeight and resets the
        // scroll position from it.
        setHeaderSize(headerSize);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(fg);
        // Computes textRowHeight and markerWidth and loads the two geometry icons matching that
        // height.
        setTextSize(textSize);
        textPaint.setTypeface(Typeface.SANS_SERIF);

        headerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerBgPaint.setColor(background);
        headerBgPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(grid);
        gridPaint.setStyle(Paint.Style.FILL);

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.BLUE);
    }


    /**
     * Rebuilds only the clip; nothing is redrawn until the next invalidate.
     */
    public final void setScrollLeft(int value) {
        scrollLeft = value;

        updateClipRect();
    }

    /**
     * Maps a touch point to a record id, or -1 outside the padded area, above rowsTop, or past the
     * page rows. Example: rowsTop 50, row height 30, provFirstRow 4 and y 125 give (125 - 50) / 30
     * = 2.5, truncated to 2, so position 6, which is returned as provider.toAbsolute(6) if 6 is
     * less than getPageRows.
     */
    private int rowIndexAt(float x, float y) {
        if(provider == null)
            return -1;

        final float
                minX = getPaddingLeft(),
                minY = getPaddingTop(),
                maxX = viewWidth - getPaddingRight(),
                maxY = viewHeight - getPaddingBottom();

        if(x < minX || x > maxX || y < minY || y > maxY || rowsTop > y)
            return -1;

        int pos = provFirstRow + (int) ((y - rowsTop) / getRowHeight());
        if (pos < provider.getPageRows()) {
            return provider.toAbsolute(pos);
        } else {
            return -1;
        }
    }

    private void updateClipRect() {
        // A new rectangle is allocated on each call; onDraw reads it through the field.
        clipRect = new RectF(scrollLeft, 0, viewWidth, viewHeight);
    }

    private void stopScroll() {
        // The animator is cancelled only while the scroller is still running.
        if(!scroller.isFinished()) {
            scroller.forceFinished(true);
            scrollAnimator.cancel();
        }
    }

    /**
     * Does nothing without a provider or when row is outside 0 to getCount() - 1.
     */
    public final void selectRecord(int row) {
        // row is a record id, the same kind rowIndexAt returns, and is checked against getCount
        // rather than the page size. Because row is at least 0 here, the listener always receives
        // true.
        if(provider != null && row >= 0 && row < provider.getCount()) {
            selectedRecord = row;
            tableListener.onSelectionChanged(row >= 0, row);
            invalidate();
        }
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // computeScrollOffset moves the scroller to the current time, and setTableScroll applies
        // the change since the previous frame.
        if(!scroller.isFinished()) {
            scroller.computeScrollOffset();
            setTableScroll(scroller.getCurrY());
        } else
            scrollAnimator.cancel();
    }

    private void setTableScroll(int newValue) {
        // A positive delta scrolls toward later rows, like a drag up by that distance. Example:
        // going from 300 to 260 calls scrollRows(40).
        float delta = scrollOffset - newValue;
        if(delta != 0) {
            scrollRows(delta);
            scrollOffset = newValue;
            invalidate();
        }
    }

    @Override
    public final boolean isOpaque() {
        // onDraw paints the clip area white before drawing the table.
        return true;
    }

    /**
     * Rows are drawn first, then the header background, lines and titles, so the header covers the
     * part of a row scrolled up to one row above getBaseY. Every clip change does a restore
     * followed by a save, because a clip can only shrink inside a save.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(provider == null)
            return;

        final RectF clipRect = this.clipRect;

        canvas.save();
        canvas.clipRect(clipRect);

        final float
                leftMargin = getPaddingLeft(),
                rulerSpacing = columnGap;
        float left = leftMargin + markerWidth;
        final float
                top = getPaddingTop(),
                right = viewWidth - getPaddingRight(),
                lastColumnRight = right - rulerSpacing - 1,
                bottom = viewHeight - getPaddingBottom();

        // Padding leaves no room to draw anything.
        if (right - left < 0 || bottom < top)
            return;

        canvas.drawColor(Color.WHITE);

        final TableStruct table = this.table;
        // sortedIndices maps display positions to column indices.
        final short[] sn = table.sortedIndices;
        final int columnCount = sn.length;
        // firstRow is intentionally a copy of provFirstRow - increased with each written row
        int firstRow = provFirstRow;
        final float rowHeight = getRowHeight();
        float rowsY = rowsTop;
        final Column[] actualCols = table.columns;
        final boolean[] sortAscending = table.sortAscending;

        // The last position on the current page is the start of the next page minus one, or the
        // final column if there is no next page. Example: breaks {0, 4, 7, 0} with firstColumn 1
        // give 7 - 1 = 6. A null columnBreaks, as in wrapped mode, draws every column.
        final int lastSelectedCol = firstColumn + 1;
        final int lastSelectedColBr = (columnBreaks != null && lastSelectedCol < columnBreaks.length && columnBreaks[lastSelectedCol] > 0
                ? (int) columnBreaks[lastSelectedCol] : columnCount) - 1;

        if (selectedRecord >= 0) {
            // Maps the stored record id back to a page position and highlights it only within the
            // rows that fit between top and bottom.
            int c = provider.toRelative(selectedRecord);
            if (c >= firstRow && c <= (int) ((bottom - top) / rowHeight) + firstRow) {
                float r = rowsY + (c - firstRow) * rowHeight;
                canvas.drawRect(left, r, right, r + rowHeight, selectionPaint);
            }
        }

        // Baseline before the first row. Each row adds rowHeight before drawing, so text ends
        // cellPadding plus 1 px above the row's bottom line.
        float currentTextY = rowsY - cellPadding - textPaint.descent() - 1;
        Paint.Align pa = Paint.Align.LEFT;
        // The loop ends when the cursor runs out, when it returns null, or when the next row would
        // start below bottom.
        final Cursor prov = provider.cursorAt(firstRow);
        final short[] colWidths = columnWidths;
        final Paint mp = markerPaint;

        boolean hasClip = true;
        while (prov.hasNext()) {
            final String[] item = prov.current();
            if (item == null)
                break;

            final float ty, by;
            // ty and by clamp the row band to the padded area; they serve as the vertical clip and
            // as the start of the marker bars.
            if (rowsY < top)
                ty = top;
            else
                ty = rowsY;
            if (rowsY + rowHeight > bottom)
                by = bottom;
            else
                by = rowsY + rowHeight;

            final TimelineModel.RowState st = prov.getRowState();
            // Up to three bars, each 20% of the row height with 2 px gaps, stack in the strip left
            // of the cells, and a state that is not set leaves no gap. Example: a row height of 30
            // gives 6 px bars, with the second starting at ty + 10.
            if (st != null) {
                float szMark = rowHeight * .2f, xMark = left - markerWidth - 1f;
                float ytr = ty + 2;
                if (st.active) {
                    mp.setColor(greenColor);
                    canvas.drawRect(xMark, ytr, left - 1f, ytr + szMark, mp);
                    ytr += 2 + szMark;
                }
                if (st.marked) {
                    mp.setColor(blueColor);
                    canvas.drawRect(xMark, ytr, left - 1f, ytr + szMark, mp);
                    ytr += 2 + szMark;
                }
                if (st.pinned) {
                    mp.setColor(redColor);
                    canvas.drawRect(xMark, ytr, left - 1f, ytr + szMark, mp);
                }
            }

            // Left edge of the first cell. Each cell advances it by its width + 1 + 2 * columnGap,
            // the same step setColumnWidths uses.
            float cx = 1 + (rulerSpacing + left);
            currentTextY += rowHeight;
            for (int c = columnOffset; c <= lastSelectedColBr; c++) {
                final short columnIndex = sn[c];

                // Columns whose sortAscending entry is false are skipped. The cell value is read
                // at display position c, not at the column index, and positions past the row's
                // length are skipped.
                if (!sortAscending[columnIndex] || c >= item.length)
                    continue;

                String sv = item[c];
                // An empty string becomes null, so an empty text cell draws nothing while an empty
                // geometry cell still gets icon 1.
                if (TextUtils.isEmpty(sv))
                    sv = null;

                Bitmap icon = null;
                // Numbers are right-aligned at the cell's right edge. Option columns show the
                // label of the option whose name matches the value, falling back to the raw value.
                // Geometry kinds draw an icon instead of text.
                switch (actualCols[columnIndex].kind.code) {
                    case DataType.KIND_INT:
                    case DataType.KIND_REAL:
                        pa = Paint.Align.RIGHT;
                        break;
                    case DataType.KIND_GEOM_OTHER:// with list of predefined values
                        if (sv != null) {
                            DataType.Option[] opts = (DataType.Option[]) actualCols[columnIndex].kind.value;
                            if (opts != null) {
                                for (DataType.Option opt : opts) {
                                    if (TextUtils.equals(opt.name, sv)) {
                                        if (!TextUtils.isEmpty(opt.label))
                                            sv = opt.label;
                                        break;
                                    }
                                }
                            }
                        }
                        pa = Paint.Align.LEFT;
                        break;
                    case DataType.KIND_POINT:
                    case DataType.KIND_LINE:
                    case DataType.KIND_POLYGON:
                    case DataType.KIND_COLLECTION:
                        icon = sv == null ? bitmapCache.get(1) : bitmapCache.get(0);
                        sv = null;
                        break;
                    default:
                        pa = Paint.Align.LEFT;
                        break;
                }

                if (sv != null || icon != null) {
                    // Right edge of the cell, which is also the anchor for right-aligned text.
                    float xPos = colWidths[columnIndex] + cx;
                    // the last column of the page stretches to the right edge
                    if (c == lastSelectedColBr && cx < lastColumnRight)
                        xPos = lastColumnRight;

                    // Skips rows whose band lies entirely outside the padded area.
                    if (ty < by) {
                        canvas.restore();
                        canvas.save();
                        // In wrapped mode the cell is intersected with clipRect, and hasClip turns
                        // false when they do not overlap. In page mode hasClip is never cleared,
                        // so every cell draws.
                        if (wrapContent) {
                            tempRect.set(clipRect);
                            hasClip = tempRect.intersect(cx, ty, xPos, by);
                            if (hasClip)
                                canvas.clipRect(tempRect);
                        } else
                            canvas.clipRect(cx, ty, xPos, by);

                        if (hasClip) {
                            if (sv != null) {
                                Paint p = textPaint;
                                p.setTextAlign(pa);

                                canvas.drawText(sv, pa != Paint.Align.LEFT ? xPos : cx, currentTextY, p);
                            } else {
                                // The icon is centred in the column's own width and the row
                                // height, so the stretched last column does not move it.
                                canvas.drawBitmap(icon, (colWidths[columnIndex] - icon.getWidth()) * .5f + cx, (rowHeight - icon.getHeight()) * .5f + ty, null);
                            }
                        }
                    }
                }

                // The last column of the page does not advance cx, since nothing follows it.
                if (c != lastSelectedColBr)
                    cx += colWidths[columnIndex] + 1f + 2f * rulerSpacing;
            }

            rowsY += rowHeight;
            firstRow++;
            // The grid line under a row is drawn only while the next row still starts within
            // bottom.
            if (!(rowsY <= bottom))
                break;

            canvas.restore();
            canvas.save();
            canvas.clipRect(clipRect);
            canvas.drawLine(left, rowsY, right, rowsY, gridPaint);
        }

        // Bottom of the last drawn row, clamped to bottom; the vertical rulers below end here.
        rowsY = rowsTop + (firstRow - provFirstRow) * rowHeight;
        if (!(rowsY < bottom))
            rowsY = bottom;
        // Bottom of the header band, computed with the same formula as getBaseY, so the first row
        // starts right under this line.
        final float headY = headerHeight + top + 2f * cellPadding + 2f;

        canvas.restore();
        canvas.save();
        canvas.clipRect(clipRect);

        canvas.drawRect(left, top, right, headY, headerBgPaint);

        canvas.drawLine(left, top, right, top, gridPaint);
        canvas.drawLine(left, headY, right, headY, gridPaint);

        canvas.drawLine(left, top, left, rowsY, gridPaint);
        currentTextY = cellPadding + top + headerHeight - headerPaint.descent();

        // Resets the alignment that the cell loop may have left as RIGHT.
        textPaint.setTextAlign(Paint.Align.LEFT);
        // left walks from ruler to ruler: each title starts columnGap + 1 past it, and the next
        // ruler sits columnGap past the column end. The last column stretches to lastColumnRight,
        // and its ruler is drawn at right instead.
        for (int c = columnOffset; c <= lastSelectedColBr; c++) {
            final short columnIndex = sn[c];
            if (!sortAscending[columnIndex])
                continue;

            final float columnX = rulerSpacing + 1f + left;
            final String sv = actualCols[columnIndex].text;
            float columnEnd = colWidths[columnIndex] + columnX;

            if (c == lastSelectedColBr && columnX <= lastColumnRight)
                columnEnd = lastColumnRight;

            canvas.restore();
            canvas.save();
            if (wrapContent) {
                tempRect.set(clipRect);
                hasClip = tempRect.intersect(columnX, top, columnEnd, headY);
                if (hasClip)
                    canvas.clipRect(tempRect);
            } else
                canvas.clipRect(columnX, top, columnEnd, headY);

            if(hasClip)
                canvas.drawText(sv, columnX, currentTextY, headerPaint);

            left = columnEnd + rulerSpacing;

            // A ruler is drawn only while it lies within the right edge.
            if (left <= right) {
                canvas.restore();
                canvas.save();
                canvas.clipRect(clipRect);
                if (c + 1 <= lastSelectedColBr)
                    canvas.drawLine(left, top, left, rowsY, gridPaint);
                else
                    canvas.drawLine(right, top, right, rowsY, gridPaint);
            }
        }
    }

    /**
     * Notifies only if something was selected; it does not redraw, so callers such as
     * onSingleTapConfirmed invalidate.
     */
    public final void clearSelection() {
        if(selectedRecord >= 0) {
            selectedRecord = -1;
            tableListener.onSelectionChanged(false, -1);
        }
    }

    /**
     * A positive diff shows later rows. rowsTop moves by diff, whole rows that pass getBaseY move
     * into provFirstRow, and the ends are clamped. Example: base 60, row height 30, rowsTop 60,
     * first row 0 and diff 70 give rowsTop -10, then r = 2, so first row 2 and rowsTop 50.
     * Backward: rowsTop 50, first row 2 and diff -25 give 75, then r = 1, so rowsTop 45 and first
     * row 1.
     */
    public final void scrollRows(float diff) {

        if(diff == 0 || provider == null)
            return;

        final int nRows = provider.getPageRows();
        if(nRows == 0) return;

        final float baseY = getBaseY();
        final float maxY = (viewHeight - getPaddingBottom());

        if(baseY > maxY)
            return;

        final float rowHeight = getRowHeight();
        final int visibleRows = (int) ((maxY - baseY) / rowHeight);

        // If all page rows fit, nothing scrolls.
        if(nRows <= visibleRows)
            return;

        rowsTop -= diff;
        if(diff > 0) {
            // Once the rows from provFirstRow reach the last row, the position is pinned so the
            // last row ends at maxY; if that leaves a gap under the header, one more row is pulled
            // in. Example: maxY 600, base 50 and row height 30 give 18 rows, rowsTop 60, which is
            // above base, so rowsTop becomes 30 and the first row becomes nRows - 19.
            if ((int) ((maxY - rowsTop) / rowHeight) + provFirstRow >= nRows) {
                provFirstRow = nRows - visibleRows;
                rowsTop = maxY - visibleRows * rowHeight;
                if (rowsTop > baseY) {
                    rowsTop -= rowHeight;
                    provFirstRow--;
                }
            } else {
                int r;
                if ((r = (int) ((baseY - rowsTop) / rowHeight)) > 0) {
                    provFirstRow += r;
                    rowsTop += r * rowHeight;
                }
            }
        } else if (rowsTop > baseY) {
            int r;
            r = (int) ((rowsTop - baseY) / rowHeight) + 1;
            rowsTop -= r * rowHeight;
            provFirstRow -= r;
            if (provFirstRow < 0) {
                provFirstRow = 0;
                rowsTop = baseY;
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrapped mode ignores the measure specs: the width is contentWidth plus padding, and the
        // height is the minimum height plus padding.
        if(wrapContent) {
            int cw = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + contentWidth);
            int ch = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

            viewHeight = ch;
            viewWidth = cw;
            setMeasuredDimension(cw, ch);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {

        // w and h already hold the padding, as the measured size in onMeasure does.
        viewWidth = w;
        viewHeight = h;

        updateClipRect();

        sizeKnown = true;

        tableListener.onViewResized();

        invalidate();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean r = gestures.onTouchEvent(event);
        // When the detector does not consume the up event, for example after a drag without a
        // fling, any running fling is stopped and the event is taken.
        if (!r && event.getAction() == MotionEvent.ACTION_UP) {
            stopScroll();
            return true;
        }

        return r;
    }

    /**
     * headerHeight is the font's bottom minus top. The scroll position is reset because the base y
     * moves, but nothing is redrawn here.
     */
    public final void setHeaderSize(float size) {
        final Paint p = headerPaint;

        p.setTextSize(size);

        Paint.FontMetrics fm = new Paint.FontMetrics();
        p.getFontMetrics(fm);
        headerHeight = fm.bottom - fm.top;

        resetScrollPosition();
    }

    /**
     * The selection is cleared and the scroll reset before the swap, and the new provider's page
     * size comes from AppSettings.tableRowCount.
     */
    public final void setProvider(Pageable provider) {

        clearSelection();

        resetScrollPosition();

        this.provider = provider;

        if(provider != null) {
            provider.setPageSize(AppSettings.tableRowCount);
        }
    }

    public final Pageable getProvider() {
        return provider;
    }

    /**
     * With both arguments present, widths come from TableColumnSizer, with maxWidths as the drawn
     * widths and widths as the minimums. Otherwise the old width arrays are kept, but with a null
     * table contentWidth becomes 0 and columnBreaks becomes null.
     */
    public final void setModel(TableStruct model, Pageable provider) {
        this.table = model;

        if(model != null && provider != null) {

            setProvider(provider);
            TableColumnSizer.ColumnWidths widths = TableColumnSizer.measureColumns(table, this.provider, headerPaint, textPaint, textRowHeight);

            setColumnWidths(widths.maxWidths, widths.widths);
            computeColumnBreaks();
        } else {
            this.table = null;
            setProvider(null);
            setColumnWidths(columnWidths, columnMinWidths);
            computeColumnBreaks();
        }

        invalidate();
    }

    /**
     * contentWidth is the marker strip plus 1 px, plus each shown column's width plus 1 + 2 *
     * columnGap. Example: markerWidth 20, columnGap 6 and shown widths 100 and 80 give 21 + 113 +
     * 93 = 227. When the flag and width arrays differ in length, only the strip is counted.
     */
    public final void setColumnWidths(short[] maxW, short[] minW) {
        columnWidths = maxW;
        columnMinWidths = minW;

        float w = 0f;

        if(columnWidths != null && table != null) {
            w = markerWidth + 1f;

            final float wAdd = 1 + 2 * columnGap;
            final TableStruct table = this.table;
            final boolean[] vc = table.sortAscending;

            if (vc.length == columnWidths.length) {
                for(int i=0; i < columnWidths.length; i++) {
                    if(vc[i])
                        w += columnWidths[i] + wAdd;
                }
            }
        }

        contentWidth = w;
    }

    /**
     * Walks the columns in display order and adds each shown column's width + 2 * gap + 1 to
     * columnX until it passes the width. Example with no padding, width 300, gap 6 and three
     * columns of width 120 and minimum 80: x goes 134, 267, 400. 400 - 40 = 360 still does not
     * fit, so the third column opens a new page, giving {0, 2, 0}. A column that would fit at its
     * minimum width stays on the page and is cut at lastColumnRight, and a single column wider
     * than the view keeps a page to itself.
     */
    public final void computeColumnBreaks() {
        columnOffset = 0;
        firstColumn = 0;

        if(wrapContent || table == null) {
            columnBreaks = null;
        } else {
            final short[] minWidths = columnMinWidths;
            final short[] nColumnWidths = columnWidths;

            final TableStruct table = this.table;
            final short[] nn = table.sortedIndices;

            final int nColumns = nn.length;
            final float left, contentWidth = viewWidth - getPaddingRight() - (left = (float) getPaddingLeft());

            columnBreaks = new short[nColumns];

            if(!(contentWidth < 0)) {
                final float gap = columnGap;
                final float colSpacing = 2f * gap + 1f;
                final short[] actCols = columnBreaks;
                final boolean[] vc = table.sortAscending;

                int columnNo, firstCol;
                float columnX = left + 1f, w;
                int breakN = 0, colCount = 0;

                short n;
                // splits the visible columns into pages that fit into the view width
                for (columnNo = firstCol = 0; columnNo < nColumns;) {
                    n = nn[columnNo++];
                    if (!vc[n]) {
                        // A hidden final column still closes the open page if it has any shown
                        // column.
                        if (columnNo == nColumns && colCount > 0) {
                            actCols[breakN] = (short) firstCol;
                            break;
                        }
                        continue;
                    }

                    w = nColumnWidths[n];
                    columnX += w + colSpacing;
                    colCount++;
                    if (!(columnX > contentWidth) && columnNo != nColumns)
                        continue;

                    actCols[breakN] = (short) firstCol;
                    if (columnX > contentWidth) {
                        // a column that does not fit even at its minimum width opens the next page
                        if (colCount > 1 && !(columnX - (w - minWidths[n]) <= contentWidth)) {
                            if (columnNo == nColumns) {
                                breakN++;
                                columnNo--;
                                actCols[breakN] = (short) columnNo;
                                break;
                            }
                            columnNo--;
                        }
                        breakN++;
                        colCount = 0;
                        columnX = left + 1f;
                        firstCol = columnNo;
                    }
                }
            }
        }

        // In wrapped mode the layout request is posted, so it runs after this call returns and
        // onMeasure sees the new contentWidth.
        resetScrollPosition();

        if(wrapContent)
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });

        tableListener.onColumnsChanged();
    }

    public final float getBaseY() {
        // Top of the first row: the padding, then the header text with cellPadding above and
        // below, then 2 px of lines.
        return getPaddingTop() + headerHeight + cellPadding * 2f + 2;
    }

    public final void resetScrollPosition() {
        rowsTop = getBaseY();
        provFirstRow = 0;
    }

    public final float getRowHeight() {
        // The text height, plus cellPadding above and below, plus a 1 px grid line.
        return textRowHeight
                + cellPadding * 2f + 1
        ;
    }

    public final int getSelectedRecordIndex() {
        return selectedRecord;
    }

    public final void setTableListener(TableListener l) {
        tableListener = l;
    }

    public final Dialogs.DialogFlags getColumnsNav() {
        // enabled means the current page starts after position 0, and visible means a next page
        // exists. Both stay false in wrapped mode.
        final Dialogs.DialogFlags flags = navState;
        flags.enabled = flags.visible = false;

        short[] breaks;
        if(columnBreaks != null) {
            flags.enabled = columnOffset > 0;
            flags.visible = firstColumn + 1 < (breaks = columnBreaks).length && (breaks[firstColumn + 1] > 0);
        }
        return flags;
    }

    public final void setTextSize(float value) {
        // set up text paint
        Paint p = textPaint;
        p.setTextSize(value);

        Paint.FontMetrics fm = new Paint.FontMetrics();

        p.getFontMetrics(fm);
        textRowHeight = fm.bottom - fm.top;
        // Half the row height without its grid line, minus 2. Example: a text height of 20 and
        // padding 4 give 28 * 0.5 - 2 = 12.
        markerWidth = ((textRowHeight + cellPadding + cellPadding) * 0.5f) - 2;

        int iconCollection, iconGeom;
        // Picks the largest tier not above the text height. Example: density 2 and a text height
        // of 50 pass the 48 px tier (24 * 2), so the 24 icons are used.
        if(textRowHeight >= sizeTier64) {
            iconCollection = R.drawable.location64;
            iconGeom = R.drawable.location64off;
        } else if(textRowHeight >= sizeTier48) {
            iconCollection = R.drawable.location48;
            iconGeom = R.drawable.location48off;
        } else if(textRowHeight >= sizeTier32) {
            iconCollection = R.drawable.location32;
            iconGeom = R.drawable.location32off;
        } else if(textRowHeight >= sizeTier24) {
            iconCollection = R.drawable.location24;
            iconGeom = R.drawable.location24off;
        } else if(textRowHeight >= sizeTier20) {
            iconCollection = R.drawable.location20;
            iconGeom = R.drawable.location20off;
        } else if(textRowHeight >= sizeTier16) {
            iconCollection = R.drawable.location16;
            iconGeom = R.drawable.location16off;
        } else {
            iconCollection = R.drawable.location12;
            iconGeom = R.drawable.location12off;
        }

        // The old bitmaps are recycled before being replaced. onDraw reads keys 0 and 1, so both
        // must stay filled.
        Bitmap bmp = bitmapCache.get(0);
        if(bmp != null)
            bmp.recycle();
        bmp = BitmapFactory.decodeResource(getResources(), iconCollection);
        bitmapCache.put(0, bmp);

        bmp = bitmapCache.get(1);
        if(bmp != null)
            bmp.recycle();
        bmp = BitmapFactory.decodeResource(getResources(), iconGeom);
        bitmapCache.put(1, bmp);
    }


    private final class TableGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (provider != null) {
                int i = rowIndexAt(event.getX(), event.getY());
                if(i >= 0) {
                    selectedRecord = i;
                    tableListener.onRecordActivated();
                    invalidate();
                }
            }
            return true;
        }

        @Override
        public final boolean onDown(MotionEvent event) { stopScroll(); return true; }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollRows(distanceY);
            invalidate();
            return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Pageable model = provider;
            if (model == null)
                return false;
            final int nRows = model.getPageRows();
            if (nRows == 0) return false;

            final Scroller s = scroller;

            s.forceFinished(true);

            final int viewHeight = (int)TableViewer.this.viewHeight - getPaddingBottom() - getPaddingTop();

            if(viewHeight < 0) return false;

            final float rowHeight = getRowHeight();

            int endScroll;
            if((e1.getY() - e2.getY()) > 0.0f) {
                final float maxY = TableViewer.this.viewHeight - getPaddingBottom();
                final int nRest = nRows - provFirstRow;
                float restY = TableViewer.this.rowsTop + nRest * rowHeight;
                int visibleRest = (int)((maxY - TableViewer.this.rowsTop) / rowHeight);
                if(visibleRest == nRest) {
                    scrollOffset = 0;
                    endScroll = 0;
                } else {
                    scrollOffset = endScroll = (int)Math.min(viewHeight * 2, Math.abs(restY - maxY));
                }
            } else {
                scrollOffset = 0;
                endScroll = Math.min(viewHeight * 2, (int) Math.abs(provFirstRow * rowHeight + getBaseY() - TableViewer.this.rowsTop));
            }
            // The velocity is doubled before it is passed to the scroller.
            s.fling(0, (int) scrollOffset, 0, (int) (velocityY / 0.5f), 0, 0, 0, endScroll);

            scrollAnimator.start();

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if(provider == null) return true;

            int row = rowIndexAt(event.getX(), event.getY());
            if(row >= 0 && row != selectedRecord) {
                selectRecord(row);
            } else {
                clearSelection();
            }
            invalidate();
            return true;
        }
    }
}
