/*
 * Contract for a paged row view over a TimelineModel. Implementations convert between absolute and
 * page-relative positions, move the page window and hand out a Cursor over the page's rows.
 */
package pl.renrarex.procesy5.model;

public interface Pageable {

	int getViewId();
	void setPageSize(int size);
	String[] getRow(int position);
	TimelineModel getQuery();
	void scrollTo(int position);
	int toRelative(int position);
	int toAbsolute(int relative);
	void onDetach();
	void refresh();
	Selection updateRow(TableStruct columns, int index, String id, String[] row);
	int getCount();
	Cursor cursorAt(int position);
	int getOffset();
	int getPageRows();
	boolean isFirstPage();
	boolean isLastPage();
	void goFirst();
	void goLast();
	TimelineModel.Window goPrevious();
	TimelineModel.Window goNext();
}
