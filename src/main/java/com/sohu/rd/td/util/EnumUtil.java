/*
 * Converts between enum sets and two encodings: a string of constant names matched by substring,
 * and a long mask with the bit at each constant's ordinal set. Because names match by substring,
 * nameConflictCheck reports whether one name contains another, which would make parseString and
 * stringHit match both.
 */
package com.sohu.rd.td.util;

import java.util.Set;
import java.util.TreeSet;

public abstract class EnumUtil {

	public static boolean nameConflictCheck(Enum[] enums) {
		// Each constant is compared only with those before it, since the inner loop stops on
		// reaching itself; e.g. READ and READ_ALL in either order give false. Mixed enum classes
		// throw ClassCastException, and an empty array returns true.
		for (Enum iEnum : enums) {
			if (!iEnum.getClass().equals(enums[0].getClass()))
				throw new ClassCastException("Type in enums conflict.");
			for (Enum jEnum : enums) {
				if (iEnum.equals(jEnum))
					break;
				if (iEnum.name().indexOf(jEnum.name()) >=0 ||
					jEnum.name().indexOf(iEnum.name()) >=0)
					return false;
			}
		}
		
		return true;
	}
	
	public static Set<Enum> parseString(String str, Enum[] enums) {
		// TreeSet keeps the result in ordinal order.
		Set<Enum> enumSet = new TreeSet<Enum>();
		for (Enum item : enums) {
			if (str.indexOf(item.name()) >= 0)
				enumSet.add(item);
		}
		
		return enumSet;
	}
	
	public static Set<Enum> parseMask(long code, Enum[] enums) {
		Set<Enum> enumSet = new TreeSet<Enum>();
		for (Enum item : enums) {
			// Bit n stands for the constant with ordinal n; e.g. code 5 selects ordinals 0 and 2.
			long mask = 1L << item.ordinal();
			if ((code & mask) == mask)
				enumSet.add(item);			
		}
		
		return enumSet;
	}
	
	public static boolean maskHit(long code, Enum item) {
		long mask = 1L << item.ordinal();
		if ((code & mask) == mask)
			return true;
		return false;
	}
	
	public static boolean stringHit(String str, Enum item) {
		// A name contained in a longer name also hits, which is the case nameConflictCheck
		// detects.
		if (str.indexOf(item.name()) >= 0)
			return true;
		return false;
	}
	
	public static String buildString(Enum[] enums) {
		return buildString(enums, ",");
	}
	
	public static String buildString(Enum[] enums, String separator) {
		return buildString(enums, "", "", separator);
	}
	
	/**
	 * Joins the names in array order, with the separator only between them; e.g. A, B with [, ]
	 * and ; give [A;B], and an empty array gives just the brackets.
	 */
	public static String buildString(Enum[] enums, String leftBracket, String rightBracket, String separator) {
		String str = "" + leftBracket;
		boolean first = true;
		for (Enum item : enums) {
			if (!first)
				str += separator;
			first = false;
			str += item.name();
		}
		
		str += rightBracket;
		return str;
	}
	
	public static long buildMask(Enum[] enums) {
		long mask = 0;
		for (Enum item : enums) {
			// enumType bit is set then value is 1
			mask |= 1L << item.ordinal();
		}
		
		return mask;
	}
}
