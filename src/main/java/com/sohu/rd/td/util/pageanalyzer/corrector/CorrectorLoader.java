/*
 * Turns a corrector spec string into an array of initialized CharactorCorrector instances by
 * looking up each name in a fixed registry of classes, ignoring letter case.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import com.sohu.rd.td.util.config.ConfigFormatException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CorrectorLoader 
{
	/**
	 * Keys are lowercase and must be matched as spelled, including commafiler; load lowercases the
	 * given name before the lookup.
	 */
	static HashMap<String, Class> correctorMap = new HashMap<String, Class>();
	
	static 
	{
		correctorMap.put("tagfilter", TagFilter.class);
		correctorMap.put("commafiler", CommaFilter.class);
		correctorMap.put("urlunilizor", UrlUnilizor.class);
		correctorMap.put("stringinserter", StringInserter.class);
		correctorMap.put("returntagfilter", ReturnTagFilter.class);
		
		correctorMap.put("videourlunilizor", VideoUrlUnilizor.class);
		correctorMap.put("fucksinapingback", FuckSinaPingBack.class);
		correctorMap.put("pickupyahoovideourl", PickUpYahooVideoURL.class);
		correctorMap.put("newsurltimeextractor", NewsURLTimeExtractor.class);
		correctorMap.put("timeunilizor", TimeUnilizor.class);
		
		correctorMap.put("baidupicthumbnailurl", BaiduPicThumbnailURL.class);
		correctorMap.put("fuck51ditu", Fuck51ditu.class);
		correctorMap.put("mapbar", MapBar.class);
		correctorMap.put("mapsearchcorrector", MapSearchCorrector.class);
	}
	
	public static CharactorCorrector [] parse(String spec) throws Exception 
	{
		return load(spec);
	}
	
	public static CharactorCorrector [] load(String spec) throws Exception 
	{
		// Items are split on a double bar, so a single bar inside an argument survives:
		// TagFilter||FuckSinaPingBack(a|b) yields two correctors, and the second is initialized
		// with a|b.
		String[] strArray = spec.split("\\|\\|");
		List<CharactorCorrector> correctorList = new LinkedList<CharactorCorrector>();
		for(int i=0; i<strArray.length; i++)
		{
			String correctorStr = strArray[i];
			/*
			 * === parse arg
			 */
			String correctorName = correctorStr;
			String correctorArg = null;
			// The argument runs from the first '(' to the last ')', so it may contain parentheses
			// itself; without '(', init receives null.
			if(correctorStr.indexOf('(')>=0)
			{
				correctorName = correctorStr.substring(0, correctorStr.indexOf('('));
				correctorArg = correctorStr.substring(correctorStr.indexOf('(')+1, correctorStr.lastIndexOf(')'));
			}
			/*
			 * === load Corrector
			 */
			Class correctorClass = correctorMap.get(correctorName.toLowerCase());
			if(correctorClass==null)
			{
				throw new ConfigFormatException("CorrectorLoader() unknown corrector name ["+correctorName+"]");
			}
			// newInstance needs a public no-argument constructor; init is called once, with the
			// parsed argument, before the corrector is added.
			CharactorCorrector corrector = (CharactorCorrector) correctorClass.newInstance();
			corrector.init(correctorArg);
			
			if(corrector==null)
			{
				throw new ConfigFormatException("CorrectorLoader() newInstance corrector name ["+correctorName+"] fail.");
			}
			/*
			 * === add to list
			 */
			correctorList.add(corrector);
		}
		// A spec made only of separators, such as ||, splits to nothing and yields null rather
		// than an empty array.
		if(!correctorList.isEmpty())
			return correctorList.toArray(new CharactorCorrector[correctorList.size()]);
		else
			return null;
	}
	
}
