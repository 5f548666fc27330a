package pl.renrarex.procesy5.view;

import android.graphics.Paint;

import java.util.Arrays;

import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.model.Column;
import pl.renrarex.procesy5.model.DataType;
import pl.renrarex.procesy5.model.DataType.Option;
import pl.renrarex.procesy5.model.Pageable;
import pl.renrarex.procesy5.model.TableStruct;

public final class TableColumnSizer 
{
	public final static class ColumnWidths
	{
		ColumnWidths(short[] widths, short[] maxWidths)
		{
			this.widths = widths;
			this.maxWidths = maxWidths;
		}
		
		public final short[] widths;
		public final short[] maxWidths;
	}
	
	/**
	 * Both values are in density-independent units and are scaled to pixels once, when the class
	 * loads; the short compound assignment truncates the product.
	 */
	private static short maxWidth = 256, padding = 4;
	
	static
	{
		maxWidth *= MainActivity.density;
		padding *= MainActivity.density;
	}
	
	public static ColumnWidths measureColumns(TableStruct table, Pageable pageSource, Paint headerPaint, Paint cellPaint, float geomWidth)
	{
		if(table == null) return null;
		final Column[] columns = table.columns;
		final boolean[] sortAscending = table.sortAscending;
		
	    final int len = columns.length;
		final short[] colWidths = new short[len];
		
		int rowCount;
		if(pageSource == null)
			rowCount = 0;
		else
			rowCount = pageSource.getCount();
		
		int multiCounter = 0;
		
		short[] autoCounts = null;
		if(rowCount > 0)
			autoCounts =  new short[len];
		
		for(int i = 0; i < len; ++i)
		{
			final Column column = columns[i];
			// Columns whose flag is false keep width 0.
			if(sortAscending[i] == false) continue;
			
			float prefWidth = 0;
			if(column.text != null) prefWidth = headerPaint.measureText(column.text);
			colWidths[i] = (short)(prefWidth + padding);
			
			switch(columns[i].kind.code)
			{
				default: break;
				
				case DataType.KIND_LINE:
				case DataType.KIND_MULTI:
				case DataType.KIND_POLYGON:
				case DataType.KIND_COLLECTION:
					if(autoCounts != null)
					{
						// -1 excludes this column from cell sampling, and multiCounter already
						// counts it as settled.
						autoCounts[i] = -1;
						multiCounter++;
					}
					// Geometry columns are at least as wide as the drawn shape plus padding.
					if(colWidths[i] < (short)(padding + geomWidth))
					{
						colWidths[i] = (short)(padding + geomWidth);
					}
					break;
					
				case DataType.KIND_GEOM_OTHER:
					if(autoCounts != null)
					{
						autoCounts[i] = -1;
						multiCounter++;
					}
				    final Option[] options = (Option[])columns[i].kind.value;
				    final int optionsCount;
				    if(options == null) optionsCount = 0;
				    else optionsCount = options.length;
				    
					for(int j = 0; j < optionsCount; ++j)
					{
						final Option option = options[j];
						
						final float prefixWidth;
						if(option.label != null)
							prefixWidth = cellPaint.measureText(option.label);
						else if(option.name != null)
							prefixWidth = cellPaint.measureText(option.name);
						else
							prefixWidth = cellPaint.measureText("");
							
						if(prefixWidth + padding > colWidths[i]) colWidths[i] = (short)(prefixWidth + padding);
					}
					break;
			}
		}
			
		final short[] sortedIndices = table.sortedIndices;
		final int columnCount = sortedIndices.length;
		
		// Sampling is skipped when there are no rows or every column is already excluded.
		if(rowCount != 0 && multiCounter != columnCount)
		{
			String[] strings;
			
			// widths fitted to sampled cell text, starting from the header widths
			final short[] fitWidths = Arrays.copyOf(colWidths, len);
			// columns that take no part in fitting
			final int fixedCount = multiCounter;
			
			int p = -1, k = 0;
			boolean up = true;
			// Up to 50 rows are read from each end. For example, with 120 rows it reads 0..49
			// going up and then 119..70 going down.
			int kMax = 49;
			if(kMax >= rowCount)
			{
				kMax = rowCount - 1;
			}
			// samples the first rows going up, then (with more than 5 rows) the last ones going down
			while(true)
			{
				if(up)
				{
					++p;
					if(p > kMax)
					{
						if(rowCount > 5)
						{
							up = false;
							p = rowCount - 1;
							k = p - kMax;
							if(k < 0) k = 0;
							// Auto-sized columns start counting again for the downward pass, so
							// each pass measures up to 5 cells per column.
							for(int i = 0; i < autoCounts.length; ++i)
							{
								if(autoCounts[i] == -1) continue; // not auto size
								autoCounts[i] = 0;
							}
							multiCounter = fixedCount;
						}
						else break;
					}
				}
				else
				{
					--p;
					if(p < k) break;
				}
				
				strings = pageSource.getRow(p);
				
				if(strings == null) continue;
					
				for(int q = 0; q < columnCount; ++q)
				{
					final short index = sortedIndices[q];
					final String string = strings[q];
					
					if(string == null) continue;
					// 5 means either five cells were measured or one cell reached maxWidth.
					if(autoCounts[index] == 5) continue; // capped or sampled enough
					if(autoCounts[index] == -1) continue; // not auto size

					short width = (short)(cellPaint.measureText(string) + padding);
					
					if(width > maxWidth)
					{
						width = maxWidth;
						autoCounts[index] = 5;
					}
					else
					{
						++autoCounts[index];
					}
					if(autoCounts[index] == 5)
					{
						++multiCounter;
					}
					if(width > fitWidths[index])
					{
						fitWidths[index] = width;
					}
				}
				
				if(multiCounter == columnCount) // every column settled
				{
					if(!up) break; 
					// The next ++p passes kMax, which starts the downward pass or stops when there
					// are 5 rows or fewer.
					p = kMax; // ends the upward pass
				}
			}
			
			return new ColumnWidths(colWidths, fitWidths);
		}
		else 
			return new ColumnWidths(colWidths, colWidths);
	}
}
