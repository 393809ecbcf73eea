/*
 * Holds one query result as a rows-by-columns object grid, with matching arrays of column names
 * and column types, all filled through the setters. toString renders the grid as a text table
 * whose first two rows are the names and the types.
 */
package com.sohu.rd.td.util.db;

import com.sohu.rd.td.util.text.TableStringFormat;

/**
 * 数据结果表
 *
 */
public class ResultTable {
	/** 结果集 **/
	private Object[][] resultObject = null;
	/** 结果列名 **/
	private String[] column = null;
	/** 结果列类型 **/
	private Class[] type = null;
	
	/** 返回结果列名 **/
	public String[] getColumn() {
		return this.column;
	}
	
	/** 返回结果列类型 **/
	public Class[] getType(){
		return this.type;
	}

	/** 返回结果集(行数 * 列数) **/
	public Object[][] getResultObject() {
		return this.resultObject;
	}
	
	public void setColumnName(String[] column) {
		this.column = column;
	}

	public void setColumnType(Class[] type) {
		this.type = type;
	}

	public void setResultObject(Object[][] resultObject) {
		this.resultObject = resultObject;
	}

	@Override
	public String toString(){
		String[] table;
		// Two extra slots hold the header rows, so a result of 3 rows gives 5 slots, with data
		// rows 0 to 2 copied into slots 2 to 4; getResultObject must already be set or length
		// throws.
		Object[][] objs = new Object[this.getResultObject().length + 2][];
		objs[0] = this.getColumn();
		objs[1] = this.getType();
		for(int i = 2; i < objs.length; i++){
			objs[i] = this.getResultObject()[i - 2];
		}
		table = TableStringFormat.tableHeadFormat(objs,2);
		StringBuilder buffer = new StringBuilder();
		// Each formatted line is ended with a newline, including the last.
		for(int i = 0; i < table.length; i++){
			buffer.append(table[i]).append('\n');
		}
		return buffer.toString();
	}
}
