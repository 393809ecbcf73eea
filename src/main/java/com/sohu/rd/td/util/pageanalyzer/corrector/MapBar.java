package com.sohu.rd.td.util.pageanalyzer.corrector;

/**
 * 解码mapbar数据中的 \\uXXXX 转义，其它字符保持不变
 */
public class MapBar implements CharactorCorrector
{
	public void init(String arg)
	{
	}

	public String correct(String charactor)
	{
		if (charactor == null)
			return null;
		StringBuilder sb = new StringBuilder(charactor.length());
		for (int i = 0; i < charactor.length(); i++)
		{
			char ch = charactor.charAt(i);
			// Needs four characters after the u; if they are not hex, the backslash is kept and
			// scanning goes on from the u.
			if (ch == '\\' && i + 5 < charactor.length() && charactor.charAt(i + 1) == 'u')
			{
				try
				{
					ch = (char) Integer.parseInt(charactor.substring(i + 2, i + 6), 16);
					i += 5;
				}
				catch (NumberFormatException e)
				{
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
