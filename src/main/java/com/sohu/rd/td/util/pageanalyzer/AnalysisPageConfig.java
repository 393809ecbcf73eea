/*
 * Holds the settings for one page analysis: the ordered charactors, an optional resultToGet, a
 * placeholder string and a map from integer keys to int arrays. PageAnalyzer walks the charactors
 * by index, from 0 to getCharactorAccount() - 1.
 */
package com.sohu.rd.td.util.pageanalyzer;

import java.util.Map;

public class AnalysisPageConfig
{
	private Integer resultToGet = null;
	private String placeHolder4EmptyPage = null;
	private CharactorConfig[] charactorArray = null;
	private Map<Integer, int[]> matchGroupMap = null;
	
	public void setCharactorArray(CharactorConfig[] charactorArray)
	{ this.charactorArray = charactorArray; }
	/**
	 * Throws NullPointerException until setCharactorArray has been called, because the array
	 * starts null.
	 */
	public int getCharactorAccount()
	{ return this.charactorArray.length; }
	/**
	 * The index must lie in 0 to getCharactorAccount() - 1; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public CharactorConfig getCharactor(int suffix)
	{ return this.charactorArray[suffix]; }
	public String getPlaceHolder4EmptyPage() {
		return placeHolder4EmptyPage;
	}
	public void setPlaceHolder4EmptyPage(String placeholder4EmptyPage) {
		placeHolder4EmptyPage = placeholder4EmptyPage;
	}
	public Integer getResultToGet() {
		return resultToGet;
	}
	public void setResultToGet(Integer resultToGet) {
		this.resultToGet = resultToGet;
	}
	public Map<Integer, int[]> getMatchGroupMap() {
		return matchGroupMap;
	}
	public void setMatchGroupMap(Map<Integer, int[]> groupMap) {
		this.matchGroupMap = groupMap;
	}
}
