/*
 * Picks one decoding for a value by looking at its characters. It uses TagFilter when at least 10%
 * of them are above 0xFF, otherwise MapBar when backslash-u sequences reach 10% by count,
 * otherwise Fuck51ditu when weighted letters, digits and commas reach 50%. When none of these
 * applies, it falls back to TagFilter. Each block runs only while no earlier block has changed the
 * value.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

public class MapSearchCorrector implements CharactorCorrector
{
	protected String arg = null;
	protected TagFilter tagFilter = new TagFilter();
	protected MapBar mapBar = new MapBar();
	protected Fuck51ditu fuck51ditu = new Fuck51ditu();
	
	public void init(String arg) 
	{
		this.arg = arg;
	}

	public String correct(String charactor) 
	{
		try 
		{
			boolean changed = false;
			/*
			 * === 尝试过滤 tag
			 */
			do
			{
				if(changed)
					break;
				
				int len = charactor.length();
				int tCount = 0;
				for(int i=0; i<len; i++)
				{
					char ch = charactor.charAt(i);
					if(ch>0xff)
						tCount++;
				}
				// Uses float division, so an empty value gives NaN, which fails every threshold
				// and falls through to the final TagFilter.
				float r = (float)tCount/len;
				if(r>=0.1)
				{
					charactor = tagFilter.correct(charactor);
					changed = true;
				}
			}while(false);
			/*
			 * === 尝试解码 MapBar
			 */
			do
			{
				if(changed)
					break;
				
				int len = charactor.length();
				int tCount = 0;
				for(int i=0; i<len; i++)
				{
					char ch = charactor.charAt(i);
					// For example, 3 letters, 8 six-character escapes and 8 more letters give
					// 8/59, about 0.14, which selects MapBar.
					if(ch=='\\' && i<len-1 && charactor.charAt(i+1)=='u')
						tCount++;
				}
				float r = (float)tCount/len;
				if(r>=0.1)
				{
					charactor = mapBar.correct(charactor);
					changed = true;
				}
			}while(false);
			/*
			 * === 尝试解码 51dutu
			 */
			do
			{
				if(changed)
					break;
				
				int len = charactor.length();
				int tCount = 0;
				for(int i=0; i<len; i++)
				{
					char ch = charactor.charAt(i);
					// Each comma counts four, so "ab,c" scores 7 over length 4.
					if(Character.isLetterOrDigit(ch)||ch==',')
					{
						tCount++;
						if(ch==',')
							tCount+=3;
					}
				}
				float r = (float)tCount/len;
				if(r>=0.5)
				{
					charactor = fuck51ditu.correct(charactor);
					changed = true;
				}
			}while(false);
			/*
			 * === fail-over 尝试过滤 tag
			 */
			if(!changed)
			{
				charactor = tagFilter.correct(charactor);
				changed = true;
			}
			return charactor;
		}
		catch (Exception e) 
		{
			// Any exception, including one from null input, is printed, and the value is returned
			// as it stood before the failing step.
			e.printStackTrace();
		}
		return charactor;
	}
	
	public static void main(String args[])
	{
		System.err.println(new MapSearchCorrector().correct("中华人民共和国成立"));
		System.err.println(new MapSearchCorrector().correct("bb:XbQ_9b3JUc2.?"));
		System.err.println(new MapSearchCorrector().correct("CBD\\u897F\\u5355\\u534E\\u5A01\\u9152\\u5E97\\u516C\\u5BD3asdfasdf"));
	}
}
