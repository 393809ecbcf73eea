/*
 * Describes one charactor: its level configs, read by index, plus a name, a match group id,
 * reverse-select and critical flags and optional correctors. The clone is shallow, so a copy
 * shares the level and corrector arrays with its source, and a change to an element shows in both.
 */
package com.sohu.rd.td.util.pageanalyzer;

import com.sohu.rd.td.util.pageanalyzer.corrector.CharactorCorrector;

public class CharactorConfig implements Cloneable
{
	private String name = null;
	private CharactorLevelConfig[] levelConfigArray = null;
	private boolean reverseSelect = false;
	private int matchGroupID = 0;
	/**
	 * Starts true, so a charactor is critical unless set otherwise.
	 */
	private boolean critical = true;
	private CharactorCorrector[] correctorArray = null;
	
	public CharactorLevelConfig[] getLevelConfigArray()
	{ return levelConfigArray; }
	public String getName()
	{ return name; }
	public void setName(String name)
	{ this.name = name; }
	/**
	 * Like getLevelConfig, this throws NullPointerException while the level array is unset.
	 */
	public int getLevelAccount()
	{ return levelConfigArray.length; }
	public CharactorLevelConfig getLevelConfig(int suffix)
	{ return levelConfigArray[suffix]; }
	public void setLevelConfigArray(CharactorLevelConfig[] levelConfigArray)
	{ this.levelConfigArray = levelConfigArray; }
	public boolean isReverseSelect() {
		return reverseSelect;
	}
	public void setReverseSelect(boolean reverseSelect) {
		this.reverseSelect = reverseSelect;
	}
	public int getMatchGroupID() {
		return matchGroupID;
	}
	public void setMatchGroupID(int matchGroupID) {
		this.matchGroupID = matchGroupID;
	}
	public boolean isCritical() {
		return critical;
	}
	public void setCritical(boolean critical) {
		this.critical = critical;
	}
	public CharactorCorrector[] getCorrectorArray() { return correctorArray; }
	public void setCorrectorArray(CharactorCorrector[] correctorArray)
	{ this.correctorArray = correctorArray; }
	
	/**
	 * Widens Object.clone to public; field values are copied, not the arrays they point to.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{ return super.clone(); }
}
