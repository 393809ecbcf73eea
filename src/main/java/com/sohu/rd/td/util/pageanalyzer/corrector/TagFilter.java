/*
 * Removes HTML tags from text by cutting it into alternating text and tag pieces with
 * splitByHtmlTag and keeping only the pieces that do not start with '<'. The splitter is static
 * and public, and correct asks it to drop trailing tags, which would be discarded anyway.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 滤除HTML Tag
 * 
 */
public class TagFilter implements CharactorCorrector {
	
	@Override
	public void init(String arg) {
		
	}
	
	/**
	 * 滤除HTML Tag
	 */
	@Override
	public String correct(String charactor) {
		StringBuffer buffer = new StringBuffer(charactor.length());
		List<String> strList = splitByHtmlTag(charactor, true);
		
		Iterator<String> iterator = strList.iterator();
		while (iterator.hasNext()) {
			String str = iterator.next();
			// Text pieces never start with '<' because the splitter cuts just before each '<', so
			// this test separates tags from text.
			if (!str.startsWith("<")) {
				buffer.append(str);
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * 用HTML Tag切分字符串
	 * 
	 * @param source 将被切分的字符串
	 * @param trimTailTag 是否滤除字符串尾部的HTML Tag
	 * @return 切分后的文本段和HTML Tag列表
	 */
	public static List<String> splitByHtmlTag(String source, boolean trimTailTag) {
		List<String> strList = new ArrayList<String>(50);
		int start = 0, end = 0;

		while (true) {
			end = source.indexOf("<", start);
			if (end < 0) {
				if (start < source.length()) {
					strList.add(source.substring(start));
				}
				break;
			}
			if (start < end) {
				strList.add(source.substring(start, end));
			}

			start = end;
			end = source.indexOf(">", start);
			// A '<' with no later '>' makes the rest of the string one piece starting with '<', so
			// correct drops it.
			if (end < 0) {
				strList.add(source.substring(start));
				break;
			}
			end++;

			strList.add(source.substring(start, end));
			start = end;
            // Stops once the last '>' ends the string, so no empty trailing piece is added.
            if (start == source.length())
                break;
		}
		
		if (trimTailTag) {
			// At least one piece is kept, e.g. "a<b>c</b>" splits to ["a","<b>","c","</b>"] and
			// trims to ["a","<b>","c"], but "<br>" alone stays.
			while (strList.size() > 1 && strList.get(strList.size() - 1).startsWith("<")) {
				strList.remove(strList.size() - 1);
			}
		}

		return strList;
	}
}
