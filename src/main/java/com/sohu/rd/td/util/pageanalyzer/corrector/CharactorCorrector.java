/*
 * Rewrites an extracted value; init takes an optional argument first.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public interface CharactorCorrector 
{
	public void init(String arg) throws Exception;
	
	public String correct(String charactor);
}
