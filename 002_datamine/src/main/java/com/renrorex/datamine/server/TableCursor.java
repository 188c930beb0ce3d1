/*
 * Gives cursor access to an in-memory Table. get copies the next block of rows into a new Table
 * with the same structure, and skipOver moves ahead without copying. Both share position and clamp
 * to the rows that remain.
 */
package com.renrorex.datamine.server;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

public class TableCursor extends ICursor{
	private Table table;
	private int position;
	private int rowCount;
	
	public TableCursor(Table data){
		table = data;
		position = 0;
		// A null table gives zero rows, so get returns null at once without touching the table.
		if(data != null){
			rowCount = data.length();
		}else{
			rowCount = 0;
		}
	}
	
	protected Sequence get(int count){		
		if(position >= rowCount){
			return null;
		}

		if(position + count > rowCount){
			count = rowCount - position;
		}		

		Table newTable = new Table(table.dataStruct());
		int endRow = position + count;
		// Records are numbered from 1: with rowCount 5, position 3 and count 4, count is clamped
		// to 2, records 4 and 5 are copied and position becomes 5.
		for(int i=position+1; i<=endRow; i++){
			newTable.newLast(table.getRecord(i).getFieldValues());
		}		

		position += count;
		return newTable;
	}
	
	/**
	 * Returns the number of rows actually skipped, which is 0 once the end is reached.
	 */
	protected long skipOver(long count){
		if(position >= rowCount){
			return 0;
		}

		if(position + count > rowCount){
			count = rowCount - position;
		}	
		
		position += count;
		return count;
	}

}
