/*
 * Cuts values out of page text by finding configured begin and end tags, level after level, and
 * arranges them into a table indexed by charactor, then row, then score. parseCharactor runs the
 * first level over the whole content and each later level inside the previous level's pieces,
 * keeping every offset relative to the original content; the last level groups pieces into rows.
 * matchGroup, cutToResultToGet and correctCharactor each reshape an AnalysedResult's table:
 * aligning grouped charactors by offset, limiting row counts or filling a placeholder, and
 * rewriting data through correctors. String helpers pull out numbers and convert to and from an
 * escaped form.
 */
package com.sohu.rd.td.util.pageanalyzer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract  class PageAnalyzerUtil {

	/**
	 * 
	 * 函数功能说明  按层级逐级解析出二维数组，parse出的Result数组长度不一
	 * 
	 **/
	protected static AnalysedResultScore [][] parseCharactor(String content,CharactorConfig config)
	{
		
		List resultList =  new LinkedList();;
		AnalysedResultScore [][] resultScoreTable = null; 
		CharactorLevelConfig[] lvArray = config.getLevelConfigArray();//可能有多个层级，根据层级逐级分析

		// Every level but the last turns its input into a flat list of pieces, and the last turns
		// it into rows: with three levels this runs parseAll, parseRefine, then parseRefine2Score,
		// and with one level only parseAll2Score runs. An empty level array leaves the result
		// null.
		for (int iLV = 0;iLV<lvArray.length;iLV++)
		{
			CharactorLevelConfig lvConfig = lvArray[iLV];
			if (iLV != lvArray.length -1)
			{
				if (iLV == 0)//第1级时
				{
					resultList = parseAll(content,lvConfig);
				}
				else
				{
					resultList = parseRefine(resultList,lvConfig);
				}
			}
			else //最后1级
			{
				if (iLV == 0)
				{
					resultScoreTable = parseAll2Score(content,lvConfig);
				}
				else
				{
					resultScoreTable = parseRefine2Score(resultList,lvConfig);
				}
			}
		}
		
		return resultScoreTable;
	}
	
	/**
	 * For each match group of charactor indexes, merges the members' rows into one sequence by
	 * repeatedly taking the next row whose first score has the smallest offset, then walks it
	 * filling the group's slots in order; each filled group becomes one aligned row. Example,
	 * group [A,B] with A rows at offsets 10 and 50 and B at 30: the sequence A10, B30, A50 gives
	 * row [A10,B30], and A50 forms a second row with an empty B only when B is not critical.
	 */
	protected static AnalysedResult matchGroup(AnalysedResult analysedResult)
	{
		// Only the outer array is copied, so replacing a charactor's rows below leaves the input's
		// table unchanged, while the row arrays themselves are shared.
		AnalysedResultScore[][][] resultTable = new AnalysedResultScore[analysedResult.getResultTable().length][][];
		for (int i = 0 ; i<resultTable.length; i++)
		{
			resultTable[i] = analysedResult.getResultTable()[i];
		}
		AnalysisPageConfig analysisPageConfig = analysedResult.getAnalysisPageConfig();
		// Groups are handled in the map's iteration order; a charactor in several groups is
		// matched in a later group against the rows an earlier group already rewrote.
		Map matchGroupMap = analysisPageConfig.getMatchGroupMap();
		for(Iterator matchGroupIterator = matchGroupMap.values().iterator(); matchGroupIterator.hasNext();)
		{
			int[] charactorSuffixArray = (int[])matchGroupIterator.next();
			if (charactorSuffixArray==null || charactorSuffixArray.length < 2)
			{
				continue;
			}
			List charactorSequence = new LinkedList();//这个链表中多个charactor中结果的匹配
			int[] searchPointArray = new int[charactorSuffixArray.length];
			int finish = 0;
			for(;;)
			{
				
				int minOffset = -1;
				int minOffsetCharactor = 0; //初试值为任意一个charactor
				for (int i=0;i<charactorSuffixArray.length;i++)
				{
					if (searchPointArray[i] < resultTable[charactorSuffixArray[i]].length)//有字符串未结束
					{
						if (minOffset == -1)//minOffset还未被初始化
						{
							// Each unfinished member's next row is compared by its first score's
							// offset, so every row read here must hold at least one score.
							minOffset = resultTable[charactorSuffixArray[i]][searchPointArray[i]][0].getOffset();
							minOffsetCharactor = i;
						}
						if (resultTable[charactorSuffixArray[i]][searchPointArray[i]][0].getOffset() < minOffset)
						{
							minOffset = resultTable[charactorSuffixArray[i]][searchPointArray[i]][0].getOffset();
							minOffsetCharactor = i;
						}
					}
					else //字符串走完
					{
						if (searchPointArray[i] == resultTable[charactorSuffixArray[i]].length)
							finish++;
						if (finish == charactorSuffixArray.length)
							break;
						searchPointArray[i]++; //小技巧，下次检查此字符串时不会再重复计入finish
					}
				}
				
				class MatchCharactor
				{
					public int charactorSuffix;
					public AnalysedResultScore[] charactorResult;
				}
				if (finish==charactorSuffixArray.length)
				{
					ListIterator charactorIterator = charactorSequence.listIterator();
					int matchStatus=0;//当前匹配的charactorSuffixArray[matchStatus]
					
					AnalysedResultScore[][] charactorResultGroup = new AnalysedResultScore[charactorSuffixArray.length][];

					List matchResultList = new LinkedList();//[][]
					
					while (charactorIterator.hasNext())
					{
						MatchCharactor matchCharactor = (MatchCharactor)charactorIterator.next();
						// Worked case with B critical, group [A,B] and sequence A10, A50, B60: A10
						// fills slot 0, A50 misses slot 1 so the group is dropped and A50 is
						// retried from slot 0, then B60 completes [A50,B60] and A10 is lost.
						if (matchCharactor.charactorSuffix != charactorSuffixArray[matchStatus] )//未命中
						{
							// A missing critical charactor drops the partly filled group and restarts
							// matching from slot 0. The item is stepped back and tried again there
							// only when the group had taken an earlier item; one that reached this
							// slot by skipping from slot 0 was tried there already and is dropped.
							if (analysisPageConfig.getCharactor(charactorSuffixArray[matchStatus]).isCritical())//关键的字符串丢失后需要该组结果全部不成立
							{
								boolean filled = false;
								for (int iSlot = 0; iSlot < matchStatus; iSlot++)
								{
									filled = filled || charactorResultGroup[iSlot] != null;
								}
								if (filled)
								{
									charactorIterator.previous();//后退，因为从起点匹配
								}
								matchStatus = 0;
								charactorResultGroup = new AnalysedResultScore[charactorSuffixArray.length][];
								
 							}
							else
							{
								// A non-critical miss leaves this slot null and retries the same
								// item at the next slot; passing the last slot emits the row as it
								// stands.
								matchStatus++;
								charactorIterator.previous();//后退，因为matchStatus移位了
								if (matchStatus == charactorSuffixArray.length)
								{
									matchResultList.add(charactorResultGroup);
									charactorResultGroup = new AnalysedResultScore[charactorSuffixArray.length][];
									matchStatus = 0;
									
								}
							}
						}
						else
						{
							charactorResultGroup[matchStatus] = matchCharactor.charactorResult;
							matchStatus++;
							if (matchStatus == charactorSuffixArray.length)
							{
								matchResultList.add(charactorResultGroup);
								charactorResultGroup = new AnalysedResultScore[charactorSuffixArray.length][];
								matchStatus = 0;
								
							}
						}
					}
					// A group left partly filled when the sequence ends is a row too, unless a
					// charactor still missing is critical.
					if (matchStatus > 0)
					{
						while (matchStatus < charactorSuffixArray.length && !analysisPageConfig.getCharactor(charactorSuffixArray[matchStatus]).isCritical())
						{
							matchStatus++;
						}
						if (matchStatus == charactorSuffixArray.length)
						{
							matchResultList.add(charactorResultGroup);
						}
					}
					// The matched rows replace the rows of the group's charactors; the others stay.
					for (int iCharactor=0;iCharactor<charactorSuffixArray.length;iCharactor++)
					{
						// Every member gets the same number of rows, so index iResult names the
						// same group in each member's table; empty slots become zero-length arrays
						// so later code can read their length without a null check.
						resultTable[charactorSuffixArray[iCharactor]] = new AnalysedResultScore[matchResultList.size()][];
					}
					ListIterator matchResultIterator = matchResultList.listIterator();
					for (int iResult = 0;matchResultIterator.hasNext();iResult++)
					{
						charactorResultGroup = (AnalysedResultScore[][])matchResultIterator.next();
						for (int iCharactor=0;iCharactor<charactorSuffixArray.length;iCharactor++)
						{
							resultTable[charactorSuffixArray[iCharactor]][iResult] = charactorResultGroup[iCharactor];
							if (resultTable[charactorSuffixArray[iCharactor]][iResult]==null)
								resultTable[charactorSuffixArray[iCharactor]][iResult] = new AnalysedResultScore[0];
						}
					}
					break;
				}
				MatchCharactor matchCharactor = new MatchCharactor();
				matchCharactor.charactorSuffix = charactorSuffixArray[minOffsetCharactor];
				matchCharactor.charactorResult = resultTable[charactorSuffixArray[minOffsetCharactor]][searchPointArray[minOffsetCharactor]];
				charactorSequence.add(matchCharactor);
				searchPointArray[minOffsetCharactor]++;
			}
		}
		AnalysedResult newAnalysedResult = new AnalysedResult();
		newAnalysedResult.setAnalysisPageConfig(analysisPageConfig);
		newAnalysedResult.setResultTable(resultTable);
		return newAnalysedResult;

	}

	/**
	 * Changes the given object in place and returns it. When every charactor has no rows and a
	 * placeholder is set, the table becomes getCharactorAccount charactors of one row holding one
	 * placeholder score. Otherwise a non-null resultToGet of N cuts each charactor with more than
	 * N rows down to N.
	 */
	protected static AnalysedResult cutToResultToGet(AnalysedResult analysedResult)
	{
		boolean isEmptyResult = true;
		for(int iCharactor = 0;iCharactor<analysedResult.getResultTable().length;iCharactor++)
		{
			if (analysedResult.getResultTable()[iCharactor].length  > 0)
			{
				isEmptyResult = false; 
				break;
			}
		}
		if (isEmptyResult)
		{
			if (analysedResult.getAnalysisPageConfig().getPlaceHolder4EmptyPage()!= null)
			{
				analysedResult.setResultTable(new AnalysedResultScore[analysedResult.getAnalysisPageConfig().getCharactorAccount()][1][1]);
				for(int iCharactor = 0;iCharactor<analysedResult.getResultTable().length;iCharactor++)
				{
					analysedResult.getResultTable()[iCharactor][0][0] = new AnalysedResultScore();
					analysedResult.getResultTable()[iCharactor][0][0].setData(analysedResult.getAnalysisPageConfig().getPlaceHolder4EmptyPage());
				}
				return analysedResult; //空白页的情况
			}
			return analysedResult;//空白页的情况
		}
		if (analysedResult.getAnalysisPageConfig().getResultToGet() == null)
		{
			return analysedResult;//全部取出。
		}
		AnalysedResultScore[][] tempResultArray = null;
		for (int iCharactor=0;iCharactor<analysedResult.getResultTable().length;iCharactor++)
		{
			if (analysedResult.getResultTable()[iCharactor].length  > analysedResult.getAnalysisPageConfig().getResultToGet().intValue())
			{
				tempResultArray = new AnalysedResultScore[analysedResult.getAnalysisPageConfig().getResultToGet().intValue()][];
				// Reverse select keeps the last N rows in their original order: with 10 rows and N
				// of 3, rows 7, 8 and 9 are copied; otherwise rows 0 to 2.
				if (analysedResult.getAnalysisPageConfig().getCharactor(iCharactor).isReverseSelect())//倒序，要小心顺序问题
				{
					System.arraycopy(analysedResult.getResultTable()[iCharactor], analysedResult.getResultTable()[iCharactor].length-tempResultArray.length, tempResultArray, 0, tempResultArray.length);
				}
				else
				{
					System.arraycopy(analysedResult.getResultTable()[iCharactor], 0, tempResultArray, 0, tempResultArray.length);
				}
				analysedResult.getResultTable()[iCharactor] = tempResultArray;
			}
		}
		
		return analysedResult;
	}
	/**
	 * Rewrites each score's data in place through the charactor's correctors in array order, each
	 * taking the previous output, so with correctors c0 and c1 the stored value is
	 * c1.correct(c0.correct(data)); charactors with a null corrector array are skipped.
	 */
	protected static AnalysedResult correctCharactor(AnalysedResult analysedResult)
	{
		for (int iCharactor=0;iCharactor<analysedResult.getResultTable().length;iCharactor++)
		{
			if (analysedResult.getAnalysisPageConfig().getCharactor(iCharactor).getCorrectorArray()!= null)
			{
				for(int iResult=0;iResult<analysedResult.getResultTable()[iCharactor].length;iResult++)
				{
					for (int iScore=0;iScore<analysedResult.getResultTable()[iCharactor][iResult].length;iScore++)
					{
						String data = analysedResult.getResultTable()[iCharactor][iResult][iScore].getData();
						for(int iCorrect=0;iCorrect<analysedResult.getAnalysisPageConfig().getCharactor(iCharactor).getCorrectorArray().length;iCorrect++)
						{
							data = analysedResult.getAnalysisPageConfig().getCharactor(iCharactor).getCorrectorArray()[iCorrect].correct(data);
						}
						analysedResult.getResultTable()[iCharactor][iResult][iScore].setData(data);
					}
				}
			}
		}
		return analysedResult;
		
	}
	/**
	 * Returns the first acceptable piece at or after startOffset, or null. The piece begins
	 * beginOffset characters after the beginTag position (the loader adds the tag length to it)
	 * and ends endOffset characters after the next endTag. Example: in "a<b>xy</b>" with beginTag
	 * "<b>", beginOffset 3 and endOffset 0, start is 4, end is 6 and the data is "xy".
	 */
	private static AnalysedResultScore parseOnce(String content,int baseOffset,CharactorLevelConfig lvConfig,int startOffset)
	{
		AnalysedResultScore result = null;
		int innerStartOffset = startOffset;
		while (result == null)
		{  
			int start = content.indexOf(lvConfig.getBeginTag(),innerStartOffset);
			if(start<0)
			{
				break;
			}
			start += lvConfig.getBeginOffset();
			int end = content.indexOf(lvConfig.getEndTag(), start);
			end += lvConfig.getEndOffset();
			// When endTag is not found indexOf gives -1 before endOffset is added; an end below 0
			// or before start stops the search with no piece.
			if(end<0 || end<start)
			{
				break;
			}
			String data = content.substring(start,end);	
			// A piece containing badCharactor is rejected and the search resumes at its end, so
			// the next beginTag after it is tried.
			if(lvConfig.getBadCharactor()==null || data.indexOf(lvConfig.getBadCharactor())<0)
			{
				result = new AnalysedResultScore();
				result.setData(data);
				result.setOffset(start + baseOffset);
				break;
			}
			innerStartOffset = end;
		}
		return result;
	}
	
	/**
	 * Collects every piece in order; each search resumes where the previous piece's data ends, so
	 * pieces never overlap, and offsets are relative to content because baseOffset is 0.
	 */
	private static List parseAll(String content,CharactorLevelConfig lvConfig)
	{
		List resultList = new LinkedList();
		AnalysedResultScore resultScore=null;
		int lastOffset = 0;
		do
		{
			resultScore = parseOnce(content,0,lvConfig,lastOffset);
			if (resultScore == null)
			{
				return resultList;
			}
			resultList.add(resultScore);
			// Offset plus data length is the end index: for "xy" at offset 4 the next search
			// starts at 6.
			lastOffset = resultScore.getOffset() + resultScore.getData().length();
		}while (resultScore != null);
		return resultList;
		
	}
	/**
	 * Parses this level inside each parent's data and shifts each child's offset by the parent's,
	 * so a child at 5 within a parent at 100 gets 105; children keep parent order.
	 */
	private static List parseRefine(List resultList,CharactorLevelConfig lvConfig)
	{
		List newResultList = new LinkedList();
		for (Iterator resultIterator = resultList.iterator(); resultIterator.hasNext();)
		{
			AnalysedResultScore resultScore = (AnalysedResultScore)resultIterator.next();
			List childList = parseAll(resultScore.getData(),lvConfig);
			for (Iterator childIterator = childList.iterator(); childIterator.hasNext();)
			{
				AnalysedResultScore childScore = (AnalysedResultScore)childIterator.next();
				childScore.setOffset(childScore.getOffset() + resultScore.getOffset());
				newResultList.add(childScore);
			}
		}
		return newResultList;
	}
	/**
	 * Splits the pieces into consecutive rows of getMultiTimes, the last row possibly shorter: 7
	 * pieces with getMultiTimes 3 give (7+2)/3 = 3 rows of 3, 3 and 1. No pieces give an empty
	 * table.
	 */
	private static AnalysedResultScore[][] parseAll2Score(String content,CharactorLevelConfig lvConfig)
	{
		List resultList = parseAll(content,lvConfig);
		AnalysedResultScore[][] resultTable = new AnalysedResultScore[(resultList.size() + (lvConfig.getGetMultiTimes()-1))/lvConfig.getGetMultiTimes()][];
		Iterator resultIterator = resultList.iterator();
		for (int iResult=0;iResult<resultTable.length;iResult++)
		{
			resultTable[iResult] = new AnalysedResultScore[Math.min(lvConfig.getGetMultiTimes(), (resultList.size()-iResult*lvConfig.getGetMultiTimes()))];
			for (int iScore=0;iScore<resultTable[iResult].length;iScore++)
			{
				resultTable[iResult][iScore] = (AnalysedResultScore)resultIterator.next();
			}
			
		}

		return resultTable;
	}
	/**
	 * One row per parent that yields a piece, holding at most its first getMultiTimes pieces with
	 * offsets shifted by the parent's; further pieces are dropped and parents without any give no
	 * row, so row indexes need not match parent indexes.
	 */
	private static AnalysedResultScore[][] parseRefine2Score(List resultList,CharactorLevelConfig lvConfig)
	{
		List newResultList = new LinkedList();
		for (Iterator resultIterator = resultList.iterator();resultIterator.hasNext();)
		{
			AnalysedResultScore parentResult = (AnalysedResultScore)resultIterator.next();
			List scoreList = parseAll(parentResult.getData(), lvConfig);
			if (scoreList.size() > 0)
			{
				AnalysedResultScore[] scoreArray = new AnalysedResultScore[Math.min(lvConfig.getGetMultiTimes(), scoreList.size())];
				Iterator scoreIterator = scoreList.iterator();
				for (int iScore=0;iScore<scoreArray.length;iScore++)
				{
					scoreArray[iScore] = (AnalysedResultScore)scoreIterator.next();
					scoreArray[iScore].setOffset(scoreArray[iScore].getOffset() + parentResult.getOffset());
				}
				newResultList.add(scoreArray);
			}
		}
		AnalysedResultScore[][] resultTable = (AnalysedResultScore[][])newResultList.toArray(new AnalysedResultScore[newResultList.size()][]);
		return resultTable;
	}
	
	/**
	 * Returns the first run of digits, or null when there is none: "abc123de45" gives "123".
	 * Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	public static String parseIntFromString(String source)
	{
		if (source == null) 
			return null;
		int start = 0;
		int end=source.length();
		for (;start<end && !Character.isDigit(source.charAt(start));start++)
			;
		for (int i=start+1;i<end;i++)
		{
			if (!Character.isDigit(source.charAt(i)))
			{
				end = i;
				break;
			}
		}
		if (end-start > 0)
			return source.substring(start,end);
		else
			return null;
	}
	/**
	 * Returns the last run of digits, or null when there is none: in "ab12cd345x" end stops after
	 * '5' at 9 and the backward scan stops at 'd', giving "345".
	 */
	public static String parseLastIntFromString(String source)
	{
		if (source == null) 
			return null;
		int start = 0;
		int end=source.length();
		for (int i=end-1;i>=start;i--)
		{
			if (Character.isDigit(source.charAt(i)))
			{
				end = i+1;
				break;
			}
		}
		for (int i=end-1;i>=start;i--)
		{
			if (!Character.isDigit(source.charAt(i)))
			{
				start = i+1;
				break;
			}
		}
		if (end-start > 0)
			return source.substring(start,end);
		else
			return null;
	}
	/**
	 * Returns the first run that starts at a digit or '.' and may hold one later '.': "x3.14.5"
	 * gives "3.14", the second '.' ending the run; null when no such run exists.
	 */
	public static String parseFloatFromString(String source)
	{
		if (source == null) 
			return null;
		int start = 0;
		int end=source.length();
		int point = 0;
		for (;start<end && !Character.isDigit(source.charAt(start)) && !(source.charAt(start)=='.');start++)
			;
		for (int i=start+1;i<end;i++)
		{
			if (!Character.isDigit(source.charAt(i)))
			{
				if (source.charAt(i)=='.')
				{
					point++;
				}	
				if (source.charAt(i)!='.' || point != 1)
				{
					end = i;
					break;
				}
			}
		}
		if (end-start > 0)
			return source.substring(start,end);
		else
			return null;
	}
	
	/**
	 * Mirrors parseFloatFromString from the end: the run ends at the last digit and reaches back
	 * over digits and one '.', so "a1.5b2.75" gives "2.75".
	 */
	public static String parseLastFloatFromString(String source)
	{
		if (source == null) 
			return null;
		int start = 0;
		int end=source.length();
		int point = 0;
		for (int i=end-1;i>=start;i--)
		{
			if (Character.isDigit(source.charAt(i)))
			{
				end = i+1;
				break;
			}
		}
		for (int i=end-1;i>=start;i--)
		{
			if (!Character.isDigit(source.charAt(i)))
			{
				if (source.charAt(i)=='.')
				{
					point++;
				}	
				if (source.charAt(i)!='.' || point != 1)
				{
					start = i+1;
					break;
				}
			}
		}
		if (end-start > 0)
			return source.substring(start,end);
		else
			return null;
	}
	/**
	 * Each call is a regex replaceAll applied in the order listed; the two methods undo each other,
	 * so &amp; is escaped first and unescaped last, and <br> is read before &lt; gives a '<'.
	 */
	public static String htmlTagToChar(String source)
	{
		source = source.replaceAll("<br>", "\n");
		source = source.replaceAll("&nbsp;", " ");
		source = source.replaceAll("&lt;", "<");
		source = source.replaceAll("&gt;", ">");
		source = source.replaceAll("&quot;", "\"");
		
		source = source.replaceAll("%3A", ":");
		source = source.replaceAll("%2F", "/");
		source = source.replaceAll("%3F", "?");
		source = source.replaceAll("%3D", "=");
		
		// Unescaping &amp; last means "&amp;lt;" comes out as "&lt;" rather than "<".
		source = source.replaceAll("&amp;", "&");
		return source;
	}
	public static String charToHtmlTag(String source)
	{
		// '&' goes first so entities added below are not escaped again: "a b" becomes "a&nbsp;b",
		// not "a&amp;nbsp;b".
		source = source.replaceAll ("&", "&amp;");
		source = source.replaceAll (" ", "&nbsp;");
		source = source.replaceAll ("<", "&lt;");
		source = source.replaceAll (">", "&gt;");
		source = source.replaceAll ("\"", "&quot;");
		
		source = source.replaceAll (":", "%3A");
		source = source.replaceAll ("/", "%2F");
		// The '?' is backslash-escaped because replaceAll takes a regular expression, in which a
		// bare '?' is a quantifier.
		source = source.replaceAll ("\\?", "%3F");
		source = source.replaceAll ("=", "%3D");
		
		
		// Newlines become <br> last, so its '<' and '>' are not turned into &lt; and &gt;.
		source = source.replaceAll("\n", "<br>");
		return source;
	}
}
