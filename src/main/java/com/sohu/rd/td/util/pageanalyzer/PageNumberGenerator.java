/*
 * Maps a page index to start + page*multiply and back, reading both numbers from a
 * "start*multiply" string.
 */
package com.sohu.rd.td.util.pageanalyzer;

/** 
 * 
 * 类功能描述 简单页码生成类
 * 用法： new PageNumberGenerator("1*30")		生成： 1,31,61,91......
 * 用法： new PageNumberGenerator("1*10")		生成： 11,21,31,41......
 */
public class PageNumberGenerator {
	private int start = 0;
	private int multiply = 10;
	public PageNumberGenerator(String type)
	{
		
		String array[] = type.split("\\*");
		start = Integer.parseInt(array[0]);
		multiply = Integer.parseInt(array[1]);
	}
	public int generate(int page)
	{
		return page*multiply + start ;
	}
	public int votiveNume(int page)
	{
		// Inverse of generate with integer division: for "1*30", 61 gives 2 and 70 also gives 2.
		page = page - start;
		page  = page / multiply;
		return page;
	}

}
