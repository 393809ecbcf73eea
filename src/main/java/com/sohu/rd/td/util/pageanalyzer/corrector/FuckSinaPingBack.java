/*
 * Strips at most one leading prefix, trying the prefixes from the bar-separated init argument in
 * the order listed; init must run before correct.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public class FuckSinaPingBack implements CharactorCorrector
{
	private String killStrArray[] = null;
	
	public void init(String arg) throws Exception 
	{
		if(arg==null)
		{
			this.killStrArray = new String[0];
			return;
		}
		killStrArray = arg.split("\\|");
	}

	public String correct(String charactor) 
	{
		// Only the first match is removed: with prefixes "ab|a", "abc" becomes "c".
		for(int i=0; i<killStrArray.length; i++)
		{
			if(charactor.startsWith(killStrArray[i]))
			{
				charactor = charactor.substring(killStrArray[i].length());
				break;
			}
		}
		return charactor;
	}
	

}
