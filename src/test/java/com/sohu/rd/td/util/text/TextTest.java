/*
 * Unit tests that pin the exact output of the text helpers. TableStringFormat renders one shared
 * two-column table as bordered text, HTML, delimited lines and a nested script array.
 * StringTableMerger combines tables by chosen column positions or by a key column. StringTools
 * joins arrays and converts text to and from hex. Each check compares whole strings or arrays, so
 * any change to padding, borders, wrapping or separators fails here.
 */
package com.sohu.rd.td.util.text;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class TextTest {
	/**
	 * The first row is the header. The widest cell, "abcdefgh" (8 chars), fixes the second column
	 * at 10 dashes: the cell plus one space on each side.
	 */
	static final Object[][] TABLE = { { "id", "name" }, { 1, "ann" }, { 22, "abcdefgh" } };

	static String lines(String[] lines) {
		return String.join("\n", lines);
	}

	@Test
	public void formatsTextAndHtmlTables() {
		// With no alignment given, cells are right-aligned and a border line follows every row.
		// tableHeadFormat with one head row draws a border only after the header and at the end.
		assertEquals(lines(new String[] { "+----+----------+", "| id |     name |", "+----+----------+",
				"|  1 |      ann |", "+----+----------+", "| 22 | abcdefgh |", "+----+----------+" }),
				lines(TableStringFormat.tableFormat(TABLE)));
		assertEquals(lines(new String[] { "+----+----------+", "| id | name     |", "+----+----------+",
				"| 1  | ann      |", "| 22 | abcdefgh |", "+----+----------+" }),
				lines(TableStringFormat.tableHeadFormat(TABLE, 1, TableStringFormat.flushLeft)));
		// centred, and the long cell wrapped at maxWidth 4
		assertEquals(lines(new String[] { "+----+------+", "| id | name |", "|  1 |  ann |", "| 22 | abcd |",
				"|    | efgh |", "+----+------+" }),
				lines(TableStringFormat.tableHeadFormat(TABLE, 0, TableStringFormat.flushCenter, 1, 4, 1, 1)));
		// wide characters are cut by display width: two columns each
		Object[][] wide = { { "中文字符" } };
		// Each of the four wide characters counts as two columns, so a width of 4 fits two
		// characters per line.
		String wrapped = lines(new String[] { "+------+", "| 中文 |", "| 字符 |", "+------+" });
		assertEquals(wrapped, lines(TableStringFormat.tableFormat(wide, TableStringFormat.flushLeft, 1, 4, 1, 1)));
		assertEquals(wrapped, lines(TableStringFormat.tableHeadFormat(wide, 0, TableStringFormat.flushLeft, 1, 4, 1, 1)));
		assertNull(TableStringFormat.tableFormat(TABLE, 7));
		// Rows of unequal length give null rather than a padded table.
		assertNull(TableStringFormat.tableFormat(new Object[][] { { "a" }, { "b", "c" } }));

		// Each attribute string is placed before the closing '>' of its tag. The header row's tr
		// gets "class='h'", and every data td gets "width='9'". The empty strings still leave
		// their spaces, which gives "<td  >".
		assertEquals("<table class='t' >\n <tr class='h' >\n  <td  >id</td>\n  <td  >name</td>\n </tr>\n"
				+ " <tr  >\n  <td width='9' >1</td>\n  <td width='9' >ann</td>\n </tr>\n"
				+ " <tr  >\n  <td width='9' >22</td>\n  <td width='9' >abcdefgh</td>\n </tr>\n</table>\n",
				TableStringFormat.htmlTableFormat(TABLE, "class='t'", new String[] { "class='h'" }, new String[] { "" },
						new String[] { "" }, new String[] { "width='9'" }));
		assertArrayEquals(new String[] { "id;name", "1;ann", "22;abcdefgh" }, TableStringFormat.charBasicFormat(TABLE, ";"));
		// Strings are single-quoted with embedded quotes backslash-escaped, nested arrays become
		// Array(...), and an empty array becomes Array().
		assertEquals("Array(Array('a','it\\'s'),Array())",
				TableStringFormat.makeScriptArray(new Object[] { new Object[] { "a", "it's" }, new Object[0] }, 2));
	}

	@Test
	public void mergesTables() {
		String[][] left = { { "k1", "a" }, { "k2", "b" } };
		String[][] right = { { "k1", "x", "y" }, { "k2", "z", "w" } };
		// Each row takes column 1 of left and column 2 of right, so the k1 row becomes a, y.
		assertTrue(Arrays.deepEquals(new String[][] { { "a", "y" }, { "b", "w" } },
				StringTableMerger.sameColumnMerge(new String[][][] { left, right }, new int[][] { { 1 }, { 2 } })));
		// The key column is kept once, and the remaining columns of each table follow in order.
		assertTrue(Arrays.deepEquals(new String[][] { { "k1", "a", "x", "y" }, { "k2", "b", "z", "w" } },
				StringTableMerger.columnHeadMerge(new String[][][] { left, right }, 1)));
		assertFalse(StringTableMerger.checkRowAccountSame(new String[][][] { left, { { "k1", "a" } } }));
		// Row counts 2 and 1 differ, so the check fails and the merge returns null.
		assertNull(StringTableMerger.sameColumnMerge(new String[][][] { left, { { "k1", "a" } } }, new int[][] { { 1 }, { 1 } }));

		// This is an outer join on column 0. Every table is extended to the union of keys, and
		// absent rows are filled with "-". b and d sit around c as in the second table, and z
		// lands before c as in the third.
		String[][][] joined = StringTableMerger.outJoinExtendRowDependColumnHead(new String[][][] {
				{ { "a", "1" }, { "c", "3" } }, { { "a", "10" }, { "b", "20" }, { "c", "30" }, { "d", "40" } },
				{ { "z", "0" }, { "c", "7" } } }, 1, "-");
		assertTrue(Arrays.deepToString(joined), Arrays.deepEquals(new String[][][] {
				{ { "a", "1" }, { "b", "-" }, { "z", "-" }, { "c", "3" }, { "d", "-" } },
				{ { "a", "10" }, { "b", "20" }, { "z", "-" }, { "c", "30" }, { "d", "40" } },
				{ { "a", "-" }, { "b", "-" }, { "z", "0" }, { "c", "7" }, { "d", "-" } } }, joined));
	}

	@Test
	public void joinsAndHexes() {
		assertEquals("a, 1, b", StringTools.arrayToString(new Object[] { "a", 1, "b" }, ", "));
		// An empty array yields null, not an empty string.
		assertNull(StringTools.arrayToString(new Object[0], ","));
		// Each character becomes two lowercase hex digits: 'A' is 41, space is 20 and '~' is 7e.
		assertEquals("41207e", StringTools.string2HEX("A ~"));
		assertEquals("some text", StringTools.hex2String(StringTools.string2HEX("some text")));
	}
}
