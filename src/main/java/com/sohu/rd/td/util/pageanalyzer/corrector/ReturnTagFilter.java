/*
 * Removes every line feed and carriage return, joining the text onto one line.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public class ReturnTagFilter implements CharactorCorrector {
	
	@Override
	public void init(String arg) throws Exception {
	}

	@Override
	public String correct(String charactor) {
		
		charactor = charactor.replaceAll("\n", "");
		charactor = charactor.replaceAll("\r", "");
		
		return charactor;
	}
}
