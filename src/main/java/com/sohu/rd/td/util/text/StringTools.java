/*
 * Joins arrays into text and converts strings to and from lowercase hex of their bytes in the
 * platform default charset.
 */
package com.sohu.rd.td.util.text;

import java.util.ArrayList;

public class StringTools
{
	/**
	 * Returns null for a null or empty array, and a null separator acts as ""; ["a","b"] with ","
	 * gives "a,b", and later null elements appear as "null".
	 */
	public static String arrayToString(Object[] array, String seperator)
	{
		String line = null;
		String sep = seperator;
		if (array == null || array.length == 0)
		{
			return line;
		}
		if (sep == null)
		{
			sep = "";
		}
		for (int i = 0; i < array.length; i++)
		{
			if (i == 0)
			{
				line = array[i].toString();
			}
			else
			{
				line += sep + array[i];
			}
		}
		return line;
	}

	public static String string2HEX(String str)
	{
		byte[] byteArray = str.getBytes();
		StringBuilder sb = new StringBuilder(byteArray.length * 2);
		for (byte b : byteArray)
		{
			// Adding 256 and taking the remainder maps signed bytes to 0..255, so -1 becomes 255,
			// written "ff"; single digits get a leading zero.
			int n = (b + 256) % 256;
			String s = Integer.toString(n, 16);
			if (s.length() == 1)
			{
				s = "0" + s;
			}
			sb.append(s);
		}
		return sb.toString();
	}
	
	public static String hex2String(String hex)
	{
		ArrayList<Byte> byteList = new ArrayList<Byte>();
		// Two characters are read per byte, so an odd-length input throws at its last character;
		// casting 255 to byte gives -1.
		for(int i = 0; i < hex.length(); i += 2)
		{
			String s = hex.substring(i, i+2);
			int n = Integer.parseInt(s, 16);
			byte b = (byte)n;
			byteList.add(b);
		}
		byte[] byteArray = new byte[byteList.size()];
		for(int i = 0; i < byteList.size(); i++)
		{
			byteArray[i] = byteList.get(i);
		}
		return new String(byteArray);
	}
}
