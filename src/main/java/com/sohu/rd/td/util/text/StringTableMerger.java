/*
 * Merges String tables, each held as rows of cells, where a row's first columnHeadAccount cells
 * form its head key. sameColumnMerge lays chosen columns of equally tall tables side by side, and
 * columnHeadMerge selects every column of the first table plus only the non-head columns of the
 * others. outJoinExtendRowDependColumnHead aligns rows across tables by head. It inserts rows for
 * missing heads with placeholder cells, so every output table has the same rows in the same order
 * and passes the row-count check of sameColumnMerge.
 */
package com.sohu.rd.td.util.text;

import com.sohu.rd.td.util.VariableInteger;
import com.sohu.rd.td.util.reference.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class StringTableMerger
{
	/**
	 * Returns null when row counts differ or columnIndex has a different table count;
	 * columnIndex[t] lists table t's columns in output order, so two 3-row tables with {{0,2},{1}}
	 * give a 3x3 table of t0c0, t0c2, t1c1.
	 */
	public static String[][] sameColumnMerge(String[][][] tableArray, int[][] columnIndex)
	{
		if (!checkRowAccountSame(tableArray))
		{
			return null;
		}
		if (tableArray.length != columnIndex.length)
		{
			return null;
		}
		int totalColumnAccount = 0;
		for (int iTable = 0; iTable < tableArray.length; iTable++)
		{
			totalColumnAccount += columnIndex[iTable].length;
		}
		// The row count comes from the first table, which the check above has made equal for all
		// tables.
		String[][] retTable = new String[tableArray[0].length][totalColumnAccount];
		int colIndex = 0;
		for (int iTable = 0; iTable < tableArray.length; iTable++)
		{
			for (int iColumn = 0; iColumn < columnIndex[iTable].length; iColumn++)
			{
				for (int iRow = 0; iRow < tableArray[iTable].length; iRow++)
				{
					retTable[iRow][colIndex] = tableArray[iTable][iRow][columnIndex[iTable][iColumn]];
				}
				colIndex++;
			}
		}
		return retTable;
	}

	public static String[][] columnHeadMerge(String[][][] tableArray, int columnHeadAccount)
	{
		if (tableArray.length == 0)
		{
			return new String[0][0];
		}
		int[][] columnIndex = new int[tableArray.length][];
		// The column count comes from the first row, so each table needs at least one row; with
		// columnHeadAccount 1 and widths 3 and 4, the indices are {0,1,2} and {1,2,3}, and the
		// merged width is 6.
		columnIndex[0] = new int[tableArray[0][0].length];
		for (int iCol = 0; iCol < columnIndex[0].length; iCol++)
		{
			columnIndex[0][iCol] = iCol;
		}
		for (int iTable = 1; iTable < tableArray.length; iTable++)
		{
			// If columnHeadAccount exceeds a table's width, the array size is negative and
			// NegativeArraySizeException is thrown.
			int[] tmpTable = new int[tableArray[iTable][0].length - columnHeadAccount];
			for (int iCol = 0; iCol < tmpTable.length; iCol++)
			{
				tmpTable[iCol] = columnHeadAccount + iCol;
			}
			columnIndex[iTable] = tmpTable;
		}

		return sameColumnMerge(tableArray, columnIndex);
	}

	/**
	 * Every table is compared with the first one, so zero or one table yields true.
	 */
	public static boolean checkRowAccountSame(String[][][] tableArray)
	{
		for (int iTable = 1; iTable < tableArray.length; iTable++)
		{
			if (tableArray[iTable].length != tableArray[0].length)
				return false;
		}
		return true;
	}

	public static String[][][] outJoinExtendRowDependColumnHead(String[][][] tableArray, int columnHeadAccount,
			String placeHolder)
	{
		if(tableArray.length <= 1)
		{
			return tableArray;
		}
		if(columnHeadAccount < 1)
		{
			return null;
		}
		// headList holds head keys in output row order, and headMap maps each head to the same
		// VariableInteger object, so renumbering through headList also updates the map's
		// positions.
		ArrayList<Pair<ArrayList<String>, VariableInteger>> headList = new ArrayList<Pair<ArrayList<String>, VariableInteger>>(
				128);
		HashMap<ArrayList<String>, VariableInteger> headMap = new HashMap<ArrayList<String>, VariableInteger>(128);
		String[][] strTable = tableArray[0];
		for (int iRow = 0; iRow < strTable.length; iRow++)
		{
			ArrayList<String> head = getHead(strTable[iRow], columnHeadAccount);
			Pair<ArrayList<String>, VariableInteger> pair = new Pair<ArrayList<String>, VariableInteger>(head,
					new VariableInteger(iRow));
			headList.add(pair);
			headMap.put(head, pair.getSecond());
		}
		for (int iTable = 1; iTable < tableArray.length; iTable++)
		{
			strTable = tableArray[iTable];
			// lastPos follows the previous row's head, so a new head is placed after it; in the
			// first row, before the next already-known head of its table, or at 0.
			VariableInteger lastPos = null;
			for (int iRow = 0; iRow < strTable.length; iRow++)
			{
				ArrayList<String> head = getHead(strTable[iRow], columnHeadAccount);
				if (!headMap.containsKey(head))
				{
					int insertPos = 0;
					if(lastPos == null)
					{
						// Scans forward in the same table for the first later row whose head is
						// already known, and inserts the new head at that head's position so it
						// lands before it.
						int findPos = -1;
						for(int jRow = iRow + 1; jRow < strTable.length; jRow++)
						{
							
							ArrayList<String> nextHead = getHead(strTable[jRow], columnHeadAccount);
							if(headMap.containsKey(nextHead))
							{
								findPos = headMap.get(nextHead).intValue();
								break;
							}
						}
						if(findPos != -1)
						{
							insertPos = findPos;
						}
						else
						{
							insertPos = 0;
						}
					}
					else
					{
						insertPos = lastPos.intValue() + 1;
					}
					Pair<ArrayList<String>, VariableInteger> pair = new Pair<ArrayList<String>, VariableInteger>(head,
							new VariableInteger(insertPos));
					// Everything from insertPos onward is renumbered to its list index; for heads
					// [A,B,C] and a table with rows A, X, C, X goes to 1, giving [A,X,B,C] with B
					// at 2 and C at 3.
					headList.add(insertPos, pair);
					headMap.put(head, pair.getSecond());
					for (int iPos = insertPos; iPos < headList.size(); iPos++)
					{
						headList.get(iPos).getSecond().setValue(iPos);
					}
				}
				// lastPos follows the current row's head whether it was just inserted or already
				// known.
				lastPos = headMap.get(head);
			}
		}

		String[][][] retArray = new String[tableArray.length][][];
		for (int iTable = 0; iTable < tableArray.length; iTable++)
		{
			retArray[iTable] = new String[headList.size()][];
			strTable = tableArray[iTable];
			for (String[] row : strTable)
			{
				ArrayList<String> head = getHead(row, columnHeadAccount);
				// Each input row array is stored by reference at its head's position; if a table
				// repeats a head, the later row overwrites the earlier one.
				retArray[iTable][headMap.get(head).intValue()] = row;
			}
			for (int iRow = 0; iRow < retArray[iTable].length; iRow++)
			{
				if (retArray[iTable][iRow] == null)
				{
					ArrayList<String> head = headList.get(iRow).getFirst();
					// A filler row copies the head cells from the key and sets every other cell to
					// placeHolder, taking its width from that table's first row.
					retArray[iTable][iRow] = new String[tableArray[iTable][0].length];
					for (int iCol = 0; iCol < retArray[iTable][iRow].length; iCol++)
					{
						if (iCol < columnHeadAccount)
						{
							retArray[iTable][iRow][iCol] = head.get(iCol);
						}
						else
						{
							retArray[iTable][iRow][iCol] = placeHolder;
						}
					}
				}
			}
		}
		return retArray;
	}

	/**
	 * Returns the first columnHeadAccount cells as an ArrayList, whose element-based equals and
	 * hashCode let it serve as a map key; a shorter row throws.
	 */
	private static ArrayList<String> getHead(String[] strArray, int columnHeadAccount)
	{
		ArrayList<String> head = new ArrayList<String>(columnHeadAccount);
		for (int i = 0; i < columnHeadAccount; i++)
		{
			head.add(strArray[i]);
		}
		return head;
	}
}
