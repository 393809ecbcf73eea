package com.sohu.rd.td.util.pageanalyzer;

/**
 * One piece cut from a page: its text and its absolute start offset in the page.
 */
public class AnalysedResultScore
{
	private String data = null;
	/**
	 * 0, the page start, until setOffset is called.
	 */
	private int offset = 0;
	
	public String getData()
	{ return data; }
	public void setData(String data)
	{ this.data = data; }
	public int getOffset()
	{ return offset; }
	public void setOffset(int offset)
	{ this.offset = offset; }
}
