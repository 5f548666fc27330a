/*
 * Row iterator: moveTo a start, then loop hasNext and read current.
 */
package pl.renrarex.procesy5.model;

public interface Cursor {
	void moveTo(int position);
	boolean hasNext();
	String[] current();
	TimelineModel.RowState getRowState();
}
