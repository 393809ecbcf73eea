/*
 * Removes every comma from the value, so "1,234" becomes "1234".
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public class CommaFilter implements CharactorCorrector
{
	public void init(String arg) 
	{
	}

	public String correct(String charactor) 
	{
		charactor = charactor.replaceAll(",", "");
		return charactor;
	}

}
