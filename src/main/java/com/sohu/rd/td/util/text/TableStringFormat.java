/*
 * Renders a rectangular two-dimensional Object array as text in several forms: boxed ASCII tables
 * drawn with '+', '-' and '|', an HTML table, or plain delimited lines. It can also turn nested
 * Object arrays into a nested Array(...) script literal. The two boxed formatters share the same
 * steps: they first measure every cell with displayWidth, then fix each column's width and each
 * row's height, wrapping over-long cells with subLines. They then emit one border line, followed
 * by the cell sub-lines padded to the measured widths. The class holds no instance state, and
 * every method is static.
 */
package com.sohu.rd.td.util.text;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * All behaviour lives in static methods, so callers never need an instance.
 */
public class TableStringFormat implements Serializable {
	//这一堆静态变量都用于定制判定那些个样式符号
	public static final char horizontal='-';
	public static final char vertical='|';
	public static final char infall='+';
	public static final char space=' ';
	
	/**
	 * These are the only three accepted alignment codes, and any other value makes both boxed
	 * formatters return null.
	 */
	public static final int flushRight=1;
	public static final int flushCenter=2;
	public static final int flushLeft=3;
	
	public static final int defaultFlush=flushRight;
	public static final int defaultMinWidth=1;
	/**
	 * Integer.MAX_VALUE as the maximum width means a cell is never wrapped unless the caller
	 * passes a smaller limit.
	 */
	public static final int defaultMaxWidth=Integer.MAX_VALUE;
	public static final int defaultLeftSpace=1;
	public static final int defaultRightSpace=1;
	
	/**
	 * Uses right alignment, a minimum column width of 1, no wrapping and one space of margin on
	 * each side of every cell.
	 */
	public static String[] tableFormat(Object table[][]){
		return TableStringFormat.tableFormat(table,flushRight,defaultMinWidth,defaultMaxWidth,defaultLeftSpace,defaultRightSpace);
	}
	
	public static String[] tableFormat(Object table[][],int flush){
		return TableStringFormat.tableFormat(table,flush,defaultMinWidth,defaultMaxWidth,defaultLeftSpace,defaultRightSpace);
	}
	
	/**
	 * Returns null for invalid arguments or for an empty or ragged table. For example,
	 * {{"a","bb"},{"ccc","d"}} with the defaults gives column widths 3 and 2, the border
	 * +-----+----+, and the first row |   a | bb |.
	 */
	public static String[] tableFormat(Object table[][],int flush,int minWidth,int maxWidth,int leftSpace,int rightSpace){
		// minWidth must be at least 1 and no larger than maxWidth, and both margins must be
		// non-negative.
		if(minWidth<defaultMinWidth || minWidth>maxWidth || leftSpace<0 || rightSpace<0 )
			return null;
		if(flush!=flushRight && flush!=flushCenter && flush!=flushLeft)
			return null;
		if(table==null || table.length==0 || table[0]==null || table[0].length==0)
			return null;
		// The column count is taken from the first row, and the check inside the loop rejects any
		// row with a different length.
		String[][] strTab=new String[table.length][table[0].length];
		int[] width=new int[table[0].length];
		for(int j=0;j<table[0].length;j++)
			width[j]=minWidth;
		int[] height=new int[table.length];
		for(int i=0;i<table.length;i++)
			height[i]=1;
		int[][] lenTab=new int[table.length][table[0].length];
		for(int iHigh=0,hlen;iHigh<table.length;iHigh++){
			if(table[iHigh]==null || table[iHigh].length!=table[0].length)
				return null;
			for(int iWide=0;iWide<table[iHigh].length;iWide++){
				if(table[iHigh][iWide]!=null)
					strTab[iHigh][iWide]=table[iHigh][iWide].toString();
				else
					strTab[iHigh][iWide]="null";
				// A cell holding wide characters reserves double width; lenTab is this display
				// width, not the char count.
				lenTab[iHigh][iWide]=displayWidth(strTab[iHigh][iWide]);
				// Any single over-long cell pins the whole column at maxWidth, and later shorter
				// cells cannot widen it again. The row then becomes as tall as that cell's number
				// of pieces.
				if(lenTab[iHigh][iWide]>maxWidth){
					width[iWide]=maxWidth;
					// The cell wraps into as many sub-lines as subLines cuts it into, e.g. 中文字符
					// with maxWidth 4 gives 中文 and 字符.
					hlen=subLines(strTab[iHigh][iWide],maxWidth).size();
					height[iHigh]=Math.max(hlen,height[iHigh]);
				}else{
					width[iWide]=Math.max(lenTab[iHigh][iWide],width[iWide]);
				}
			}
		}
		
		StringBuffer buf=new StringBuffer();
		// The border is built once and reused as the top edge, the line between rows and the
		// bottom edge. Each column adds width plus both margins in '-' characters, then one '+'.
		buf.append(infall);
		for(int i=0,j;i<width.length;i++){
			for(j=0;j<width[i]+leftSpace+rightSpace;j++)
				buf.append(horizontal);
			buf.append(infall);
		}
		String headLine=buf.toString();
		List<String> resultList = new LinkedList<String>();
		
		resultList.add(headLine);
		
		for(int iHigh=0;iHigh<height.length;iHigh++){
			// Each sub-line of the row gets its own buffer. Every column appends its piece to all
			// of them before the next column starts, so the '|' separators stay aligned.
			StringBuffer[] bufArray=new StringBuffer[height[iHigh]];
			for(int iSubLine=0;iSubLine<bufArray.length;iSubLine++){
				bufArray[iSubLine]=new StringBuffer(headLine.length());
				bufArray[iSubLine].append(vertical);
			}
			for(int iWide=0,l;iWide<width.length;iWide++){
				List<String> subLines=subLines(strTab[iHigh][iWide],width[iWide]);
				// A cell with fewer pieces than the row's height is padded with empty pieces,
				// which show as blank space in the lower sub-lines.
				for(int iSubLine=0;iSubLine<height[iHigh];iSubLine++){
					for(l=0;l<leftSpace;l++)
						bufArray[iSubLine].append(space);
					// The cell text is cut into sub-lines of at most the column's display width.
					String subStr=iSubLine<subLines.size()?subLines.get(iSubLine):"";
					// Padding is computed from this sub-line's display width, so the sub-lines
					// of a wrapped row keep every column aligned.
					int subLen=displayWidth(subStr);
					switch(flush){
					case flushRight:
						for(l=0;l<width[iWide]-subLen;l++)
							bufArray[iSubLine].append(space);
						bufArray[iSubLine].append(subStr);
						break;
					case flushCenter:
						int padding=width[iWide]-subLen;
						// Rounding up puts any odd leftover space on the left. For example, a
						// padding of 3 gives 2 spaces before the text and 1 after.
						int left=(padding+1)/2;
						for(l=0;l<left;l++)
							bufArray[iSubLine].append(space);
						bufArray[iSubLine].append(subStr);
						for(l=0;l<padding-left;l++)
							bufArray[iSubLine].append(space);
						break;
					case flushLeft:
						bufArray[iSubLine].append(subStr);
						for(l=0;l<width[iWide]-subLen;l++)
							bufArray[iSubLine].append(space);
						break;
					default:
						return null;
					}
					for(l=0;l<rightSpace;l++)
						bufArray[iSubLine].append(space);
					bufArray[iSubLine].append(vertical);
				}
			}
			for(int iSubLine=0;iSubLine<bufArray.length;iSubLine++){
				resultList.add(bufArray[iSubLine].toString());
			}
			// Appending the border after every row separates all rows, and the border after the
			// last row closes the box.
			resultList.add(headLine);
		}
		
		return resultList.toArray(new String[resultList.size()]);
	}
	
	/**
	 * Each char above 255 counts as two display columns.
	 */
	private static int displayWidth(String str){
		int width=str.length();
		// For example, "ab中" has length 3 and one char above 255, so its display width is 4.
		for(int k=str.length()-1;k>=0;k--)
			if(str.charAt(k)>255)
				width++;
		return width;
	}
	
	/**
	 * Cuts str into sub-lines of at most width display columns, each of at least one char.
	 */
	private static List<String> subLines(String str,int width){
		List<String> lines=new LinkedList<String>();
		for(int begin=0,end;begin<str.length();begin=end){
			// The end index grows while the next longer piece still fits, so "abcde" with width 2
			// gives ab, cd and e. Because end starts at begin+1, each piece holds at least one
			// char, even a wide char that exceeds the width by itself. An empty string yields an
			// empty list.
			for(end=begin+1;end<str.length() && displayWidth(str.substring(begin,end+1))<=width;end++);
			lines.add(str.substring(begin,end));
		}
		return lines;
	}
	
	/**
	*按与tableFormat函数中相同的格式将输入的table转变为一个字符串数组,
	*并且在第headAccount行之后加一条分隔线.
	**/
	public static String[] tableHeadFormat(Object table[][]){
		return TableStringFormat.tableHeadFormat(table,1,flushRight,defaultMinWidth,defaultMaxWidth,defaultLeftSpace,defaultRightSpace);
	}
	
	/**
	*按与tableFormat函数中相同的格式将输入的table转变为一个字符串数组,
	*并且在第headAccount行之后加一条分隔线.
	**/
	public static String[] tableHeadFormat(Object table[][],int headAccount){
		return TableStringFormat.tableHeadFormat(table,headAccount,flushRight,defaultMinWidth,defaultMaxWidth,defaultLeftSpace,defaultRightSpace);
	}
	
	
	/**
	*按与tableFormat函数中相同的格式将输入的table转变为一个字符串数组,
	*并且在第headAccount行之后加一条分隔线.
	*其中headAccount参数的意思是表头所占的行数.
	**/
	public static String[] tableHeadFormat(Object table[][],int headAccount,int flush){
		return TableStringFormat.tableHeadFormat(table,headAccount,flush,defaultMinWidth,defaultMaxWidth,defaultLeftSpace,defaultRightSpace);
	}
	
	/**
	*按与tableFormat函数中相同的格式将输入的table转变为一个字符串数组,
	*并且在第headAccount行之后加一条分隔线.
	*其中headAccount参数的意思是表头所占的行数.
	**/
	public static String[] tableHeadFormat(Object table[][],int headAccount,int flush,int minWidth,int maxWidth,int leftSpace,int rightSpace){
		// Lays out cells exactly like tableFormat. The difference is that inner border lines are
		// drawn only after the header, not between every row. A headAccount of zero or less, or
		// one at least as large as the row count, yields a box with no inner line.
		if(minWidth<defaultMinWidth || minWidth>maxWidth || leftSpace<0 || rightSpace<0 )
			return null;
		if(flush!=flushRight && flush!=flushCenter && flush!=flushLeft)
			return null;
		if(table==null || table.length==0 || table[0]==null || table[0].length==0)
			return null;
		String[][] strTab=new String[table.length][table[0].length];
		int[] width=new int[table[0].length];
		for(int j=0;j<table[0].length;j++)
			width[j]=minWidth;
		int[] height=new int[table.length];
		for(int i=0;i<table.length;i++)
			height[i]=1;
		int[][] lenTab=new int[table.length][table[0].length];
		for(int iHigh=0,hlen;iHigh<table.length;iHigh++){
			if(table[iHigh]==null || table[iHigh].length!=table[0].length)
				return null;
			for(int iWide=0;iWide<table[iHigh].length;iWide++){
				if(table[iHigh][iWide]!=null)
					strTab[iHigh][iWide]=table[iHigh][iWide].toString();
				else
					strTab[iHigh][iWide]="null";
				lenTab[iHigh][iWide]=displayWidth(strTab[iHigh][iWide]);
				if(lenTab[iHigh][iWide]>maxWidth){
					width[iWide]=maxWidth;
					hlen=subLines(strTab[iHigh][iWide],maxWidth).size();
					height[iHigh]=Math.max(hlen,height[iHigh]);
				}else{
					width[iWide]=Math.max(lenTab[iHigh][iWide],width[iWide]);
				}
			}
		}
		
		StringBuffer buf=new StringBuffer();
		buf.append(infall);
		for(int i=0,j;i<width.length;i++){
			for(j=0;j<width[i]+leftSpace+rightSpace;j++)
				buf.append(horizontal);
			buf.append(infall);
		}
		String headLine=buf.toString();
		List<String> resultList = new LinkedList<String>();
		
		resultList.add(headLine);
		
		for(int iHigh=0;iHigh<height.length;iHigh++){
			StringBuffer[] bufArray=new StringBuffer[height[iHigh]];
			for(int iSubLine=0;iSubLine<bufArray.length;iSubLine++){
				bufArray[iSubLine]=new StringBuffer(headLine.length());
				bufArray[iSubLine].append(vertical);
			}
			for(int iWide=0,l;iWide<width.length;iWide++){
				List<String> subLines=subLines(strTab[iHigh][iWide],width[iWide]);
				for(int iSubLine=0;iSubLine<height[iHigh];iSubLine++){
					for(l=0;l<leftSpace;l++)
						bufArray[iSubLine].append(space);
					String subStr=iSubLine<subLines.size()?subLines.get(iSubLine):"";
					int subLen=displayWidth(subStr);
					switch(flush){
					case flushRight:
						for(l=0;l<width[iWide]-subLen;l++)
							bufArray[iSubLine].append(space);
						bufArray[iSubLine].append(subStr);
						break;
					case flushCenter:
						int padding=width[iWide]-subLen;
						int left=(padding+1)/2;
						for(l=0;l<left;l++)
							bufArray[iSubLine].append(space);
						bufArray[iSubLine].append(subStr);
						for(l=0;l<padding-left;l++)
							bufArray[iSubLine].append(space);
						break;
					case flushLeft:
						bufArray[iSubLine].append(subStr);
						for(l=0;l<width[iWide]-subLen;l++)
							bufArray[iSubLine].append(space);
						break;
					default:
						return null;
					}
					for(l=0;l<rightSpace;l++)
						bufArray[iSubLine].append(space);
					bufArray[iSubLine].append(vertical);
				}
			}
			for(int iSubLine=0;iSubLine<bufArray.length;iSubLine++){
				resultList.add(bufArray[iSubLine].toString());
			}
			// Only a header row count that matches a real row before the last adds the inner line,
			// so the last row is followed by the closing border once.
			if(iHigh+1==headAccount && iHigh+1<table.length)
				resultList.add(headLine);
		}
		
		// The closing border is added once, after all rows.
		resultList.add(headLine);
		
		return resultList.toArray(new String[resultList.size()]);
	}
	
	/**
	 * Builds the HTML by plain string concatenation. Each cell's toString output is inserted
	 * between <td> tags, and a null cell becomes "null".
	 */
	public static String htmlTableFormat(Object table[][],String tableTag,String[] rowHeadTag,String[] rowHeadGridTag,String[] rowBodyTag,String[] rowBodyGridTag){
		final String[] emptyStringArray = {};
		final String emptyString ="";
		
		StringBuffer html;
		try{
			// The capacity is only a size hint based on the first row's length. If that estimate
			// throws, for instance on an empty table, a 64-char buffer is used instead.
			html = new StringBuffer(table.length * table[0].length * 16); //粗略统计
		}catch(Exception e){
			html = new StringBuffer(64); //失败设定为最小值
		}

		html.append("<table ");
		if( tableTag != null ) html.append(tableTag);
		else html.append("border='1' align='center' cellpadding='1' width='75%'");
		html.append(" >\n");
		
		
		// The head arrays are used as a pair. If either one is null, both are treated as empty, so
		// no row gets header attributes.
		if( rowHeadTag == null || rowHeadGridTag == null ) {
			rowHeadTag=emptyStringArray;
			rowHeadGridTag=emptyStringArray;
		}
		
		if( rowBodyTag == null || rowBodyGridTag == null ) {
			rowBodyTag=emptyStringArray;
			rowBodyGridTag=emptyStringArray;
		}
		
		
		for(int iRow = 0; iRow < table.length; iRow++) {
			String trTag=emptyString;
			String tdTag=emptyString;
			// The first rowHeadTag.length rows take their attributes by index, so rowHeadGridTag
			// must be at least that long. The remaining rows cycle through the body arrays. With
			// one head tag and two body tags, row 0 uses the head tag, rows 1 and 3 use body tag
			// 0, and row 2 uses body tag 1.
			if(iRow < rowHeadTag.length){
				trTag=rowHeadTag[iRow];
				tdTag=rowHeadGridTag[iRow];
			}else if(rowBodyTag.length > 0 ) {
				// The body arrays are indexed by rowBodyTag.length, so rowBodyGridTag must be at
				// least that long.
				trTag=rowBodyTag[ (iRow - rowHeadTag.length) % rowBodyTag.length];
				tdTag=rowBodyGridTag[ (iRow - rowHeadTag.length) % rowBodyTag.length];
			}
			
			html.append(new StringBuilder(" <tr ")
				.append(trTag)
				.append(" >\n")
				.toString()
			);
			
			for(int iCol = 0; iCol < table[iRow].length; iCol++) {
				html.append(new StringBuilder("  <td ")
					.append(tdTag)
					.append(" >")
					.append(table[iRow][iCol])
					.append("</td>\n")
					.toString()
				);
			}
			html.append(" </tr>\n");
		}
		html.append("</table>\n");
		return html.toString();
	}
	
	/**
	*用缺省分隔符,即制表符\t分隔输入的table数组中的各列并转变为一个字符串数组.
	**/
	public static String[] charTabBasicFormat(Object table[][]){
		// Tab-separated lines, one per row.
		return TableStringFormat.charBasicFormat(table,"\t");
	}
	
	/**
	*用输入分隔符分隔输入table数组中的各列并转变为一个字符串数组.
	**/
	public static String[] charBasicFormat(Object table[][],String separator){
		// Only the first row is checked here. Later rows may have other lengths, and each row is
		// joined as it stands, with a null cell written as "null".
		if(table==null || table.length==0 || table[0]==null || table[0].length==0)
			return null;
		String[] retTable=new String[table.length];
		for(int iHigh=0;iHigh<table.length;iHigh++){
			StringBuffer buffer=new StringBuffer();
			for(int iWide=0;iWide<table[iHigh].length;iWide++){
				if(iWide>0)
					buffer.append(separator);
				buffer.append(table[iHigh][iWide]);
			}
			retTable[iHigh]=buffer.toString();
		}
		return retTable;
	}
	
	/**
	*打印table数组至输出流中.
	**/
	public static void print(String[] table,PrintStream outStream){
		// A null table or stream prints nothing and raises no error.
		if(table==null || outStream==null)
			return;
		for(int i=0;i<table.length;i++)
			outStream.println(table[i]);
	}
	
	/**
	*生成一个脚本语言的多维数组的描述字符串.
	*输入列表的最里层的内容应当是String或Object,并其toString方法适合于构成字符串.
	*关于dimension参数:
	*1.当dimension=1时,按正常格式构成一维"脚本数组",输出如下:
	*    Array('a','b','c')
	*2.当dimension=2时,按正常格式构成二维"脚本数组",此时输入列表中的元素必须也为列表,输出如下:
	*    Array(Array('a','b','c'))
	*3.当dimension=3时,按正常格式构成三维"脚本数组",此时输入列表中的元素必须也为列表中的列表,以此类推.
	*    Array(Array(Array('a','b','c')))
	*对于一给定的二维列表,其有意义的dimension参数仅为1与2.对于更高维的dimension参数则显得无意义.
	*同理，对于一个给定的三维列表，有意义的dimension参数仅为１２３三个.
	*当输入列表为空时，按正常显示处理，输出如下：
	*    Array()
	**/
	public static String makeScriptArray(Object table,int dimension){
		// Every level must be an Object array. Each call casts to Object[] and recurses with
		// dimension minus one until it reaches 1, so dimension should match the nesting depth. An
		// empty array at any level gives Array().
		StringBuffer arrayString=new StringBuffer(512);
		if(dimension==1){
			arrayString.append("Array(");
			Object temp[]=(Object[])table;
			for(int i=0;i<temp.length;i++){
				if(i!=0)
					arrayString.append(",");
				//反斜杠与引号转义
				arrayString.append("'").append(temp[i].toString().replace("\\","\\\\").replaceAll("'","\\\\'")).append("'");
			}
			arrayString.append(")");
		}else{
			arrayString.append("Array(");
			Object temp[]=(Object[])table;
			for(int i=0;i<temp.length;i++){
				if(i!=0)
					arrayString.append(",");
				arrayString.append(makeScriptArray(temp[i],dimension-1));
			}
			arrayString.append(")");
		}
		return arrayString.toString();
	}
}
