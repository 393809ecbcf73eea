/*
 * Rewrites a value that starts with funURL( into a .jpg URL joined from three of its arguments;
 * any other value passes through unchanged.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import java.util.LinkedList;
import java.util.List;

public class BaiduPicThumbnailURL implements CharactorCorrector
{
	public void init(String arg) 
	{
	}

	public String correct(String charactor) 
	{
		if(charactor.startsWith("funURL("))
		{
			// Drops the prefix and the last two characters; at least nine arguments must parse,
			// since the URL uses indexes 6, 7 and 8.
			String data = charactor.substring("funURL(".length(), charactor.length()-2);
			String paramArray[] = parseParamArray(data);
			charactor = "http://"+paramArray[6]+"/it/u="
					+paramArray[7]+"&gp="+paramArray[8]+".jpg";
		}
		return charactor;
	}
	
	
	
	/**
	 * Splits on commas outside single or double quotes, dropping matching quotes and keeping a
	 * backslash together with the next character; 'a,b',c gives a,b and c, and empty input gives
	 * one empty string.
	 */
	public static String[] parseParamArray(String data)
	{
		List<String> paramList = new LinkedList<String>();
		Character inStr = null;
		boolean finishOneString = true;
		
		StringBuilder sb = null;
		
		sb = new StringBuilder();
		for(int pos=0; pos<data.length();pos++)
		{
			char ch = data.charAt(pos);
			if(ch=='\''||ch=='"')
			{
				if(inStr==null)
				{
					inStr = ch;
					finishOneString = false;
				}
				else if(inStr.charValue()==ch)
				{
					inStr = null;
					finishOneString = true;
				}
				else
					sb.append(ch);
			}
			else if(ch==',')
			{
				if(finishOneString)
				{
					paramList.add(sb.toString());
					sb = new StringBuilder();
				}
				else
					sb.append(ch);
			}
			else if(ch=='\\')
			{
				sb.append(ch);
				sb.append(data.charAt(pos+1));
				pos++;
			}
			else
				sb.append(ch);
		}
		paramList.add(sb.toString());

		return paramList.toArray(new String[paramList.size()]);
	}
	
	
}
