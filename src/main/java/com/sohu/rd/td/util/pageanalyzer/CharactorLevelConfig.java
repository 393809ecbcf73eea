/*
 * Holds the tags, offsets, repeat count and bad-charactor string for one level of a charactor.
 * Each value is a plain field with a getter and setter, and only getMultiTimes starts at something
 * other than null or 0.
 */
package com.sohu.rd.td.util.pageanalyzer;

public class CharactorLevelConfig implements Cloneable
{
	/**
	 * Starts at 1, while both offsets start at 0.
	 */
	private int getMultiTimes = 1;
	private String beginTag = null;
	private int beginOffset = 0;
	private String endTag = null;
	private int endOffset = 0;
	private String badCharactor = null;
	
	public String getBadCharactor() {
		return badCharactor;
	}
	public void setBadCharactor(String badCharactor) {
		this.badCharactor = badCharactor;
	}
	public int getBeginOffset() {
		return beginOffset;
	}
	public void setBeginOffset(int beginOffset) {
		this.beginOffset = beginOffset;
	}
	public String getBeginTag() {
		return beginTag;
	}
	public void setBeginTag(String beginTag) {
		this.beginTag = beginTag;
	}
	public int getEndOffset() {
		return endOffset;
	}
	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}
	public String getEndTag() {
		return endTag;
	}
	public void setEndTag(String endTag) {
		this.endTag = endTag;
	}
	public int getGetMultiTimes() {
		return getMultiTimes;
	}
	public void setGetMultiTimes(int getMultiTimes) {
		this.getMultiTimes = getMultiTimes;
	}
	
	/**
	 * A shallow copy; since every field is an int or an immutable String, the copy shares nothing
	 * that can change.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{ return super.clone(); }
}
