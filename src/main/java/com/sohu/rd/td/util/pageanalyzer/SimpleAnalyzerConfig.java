/*
 * Builds page analysis settings for each search engine from a configuration file, all at
 * construction time. loadConfig reads the SearchEngine section for the dictionary, the numbered
 * engine names and shared options. It then reads the numbered Charactor sections into template
 * CharactorConfig objects and checks that characters sharing a non-zero match group agree on the
 * critical and reverse flags. For each engine it clones the templates, fills their level configs
 * from the SearchEngineDictionary, and stores the result in pageConfigMap under the engine name,
 * which the two getters then read.
 */
package com.sohu.rd.td.util.pageanalyzer;

import com.sohu.rd.td.util.config.ConfigFormatException;
import com.sohu.rd.td.util.config.GenericConfiguration;
import com.sohu.rd.td.util.config.Section;
import com.sohu.rd.td.util.pageanalyzer.corrector.CorrectorLoader;
import com.sohu.rd.td.util.reference.Triple;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SimpleAnalyzerConfig
{
	/**
	 * Section names and key names looked up in the file; they are non-final statics, so
	 * reassigning one changes what later loads look for.
	 */
	public static String searchEngineSection = "SearchEngine";
	public static String charactorSectionPrefix = "Charactor";
	
	public static String seDictionaryKey = "SearchEngineDictionary";
	public static String seNameKeyPrefix = "SearchEngineName";
	public static String resultToGetKey = "ResultToGet";
	public static String placeHolderKey = "PlaceHolder4EmptyPage";
	
	public static String charactorNameKey = "name";
	public static String charactorCorrectorKey = "charactorCorrector";
	public static String charactorIsCriticalKey = "isCritical";
	public static String charactorMatchGroupKey = "matchGroupID";
	public static String charactorReverseKey = "reverseSelect";
	
	/**
	 * Maps engine name to AnalysisPageConfig; loadConfig replaces it with a freshly filled map at
	 * its end.
	 */
	private Map pageConfigMap = null;
	private SearchEngineDictionary searchEngineDictionary = null;
	
	/**
	 * Returns null for a name not read from the config.
	 */
	public AnalysisPageConfig getAnalysisPageConfig(String searchEngineName)
	{
		return (AnalysisPageConfig) pageConfigMap.get(searchEngineName);
	}
	
	/**
	 * Returns the map's live key view: the engine names as read, with a repeated name appearing
	 * once.
	 */
	public Set getSearchEngineSet()
	{
		return pageConfigMap.keySet();
		
	}
	
	/**
	 * Both constructors load immediately, so a missing section or key fails construction with the
	 * ConfigFormatException from loadConfig.
	 */
	public SimpleAnalyzerConfig(String fileName) throws Exception 
	{
		pageConfigMap = new HashMap(8);
		loadConfig(fileName, "");
	}
	
	public SimpleAnalyzerConfig(String fileName, String path) throws Exception 
	{
		pageConfigMap = new HashMap(8);
		loadConfig(fileName, path);
	}
	
	/**
	 * path selects the root section; SearchEngine and every CharactorN section are looked up as
	 * its direct children.
	 */
	protected void loadConfig(String fileName, String path) throws Exception 
	{
		GenericConfiguration config = new GenericConfiguration();
		config.read(fileName);
		
		Section root = config.getPath(path);
		if(root==null)
			throw new ConfigFormatException("can't find section ["+path+"] in config :"+fileName);
		
		Section searchEngine = root.getChild(searchEngineSection);
		if(searchEngine==null)
			throw new ConfigFormatException("can't find section ["
					+path+GenericConfiguration.pathSeparator.charAt(0)
					+searchEngineSection+"] in config :"+fileName);
		
		// The dictionary value is handed to SearchEngineDictionary, which later supplies each
		// engine's level configs by character name.
		String value = searchEngine.getProperty(seDictionaryKey);
		if(value==null)
			throw new ConfigFormatException("can't find "+seDictionaryKey+" in config :"+fileName);
		searchEngineDictionary = new SearchEngineDictionary(value);
		
		List searchEngineNameList = new LinkedList();
		String seName = null;
		// Reads SearchEngineName1, SearchEngineName2 and so on until the first missing number; the
		// first is required and a gap ends the list, so with names 1, 2 and 4 only 1 and 2 are
		// used.
		for(int iSE=0;;iSE++)
		{
			seName = seNameKeyPrefix + (iSE+1);
			value = searchEngine.getProperty(seName);
			if(value==null)
			{
				if(iSE==0)
					throw new ConfigFormatException("can't find "+seName+" in config :"+fileName);
				else
					break;
			}
			searchEngineNameList.add(value);
		}
		String [] searchEngineNameArray = new String[searchEngineNameList.size()];
		searchEngineNameList.toArray(searchEngineNameArray);
		
		Integer resultToGet = null;
		value = searchEngine.getProperty(resultToGetKey);
		// Optional; if absent, every engine gets null, and a non-numeric value throws
		// NumberFormatException.
		if(value!=null)
			resultToGet = Integer.valueOf(value);
		
		// Optional and may be null; passed unchanged to every engine's config.
		String placeHolder4EmptyPage = searchEngine.getProperty(placeHolderKey);
		
		List charactorConfigList = new LinkedList();
		String charactorSectionName = null; 
		// Uses the same numbering as the engine names: Charactor1 must exist, and the first
		// missing section ends the list.
		for(int iCharactor=0;;iCharactor++)
		{
			charactorSectionName = charactorSectionPrefix + (iCharactor+1);
			Section charactor = root.getChild(charactorSectionName);
			if(charactor==null)
			{
				if(iCharactor==0)
					throw new ConfigFormatException("can't find section ["
							+charactorSectionName+"] in config :"+fileName);
				else
					break;
			}
			
			CharactorConfig charactorConfig = new CharactorConfig();
			
			value = charactor.getProperty(charactorNameKey);
			if(value==null)
				throw new ConfigFormatException("can't find "+charactorNameKey
						+" in section ["+charactorSectionName+"] in config :"+fileName);
			charactorConfig.setName(value);
			
			// The corrector spec is parsed now, so an unknown corrector name fails the load here.
			value = charactor.getProperty(charactorCorrectorKey);
			if(value!=null)
				charactorConfig.setCorrectorArray(CorrectorLoader.parse(value));
			
			value = charactor.getProperty(charactorIsCriticalKey);
			// Boolean.valueOf gives true only for "true" in any letter case; any other text means
			// false.
			if(value!=null)
				charactorConfig.setCritical(Boolean.valueOf(value).booleanValue());
			
			value = charactor.getProperty(charactorMatchGroupKey);
			if(value!=null)
				charactorConfig.setMatchGroupID(Integer.parseInt(value));
			
			value = charactor.getProperty(charactorReverseKey);
			if(value!=null)
				charactorConfig.setReverseSelect(Boolean.valueOf(value).booleanValue());
			
			charactorConfigList.add(charactorConfig);
		}
		CharactorConfig [] charactorConfigArray = new CharactorConfig[charactorConfigList.size()];
		charactorConfigList.toArray(charactorConfigArray);
		
		/*
		 * === check all charactors in every matchGroup
		 * --- must agree on isCritical and reverseSelect
		 * --- one by one
		 */
		Map matchGroupMap = new TreeMap();
		// For each group ID the Triple holds the first member's isCritical, its reverseSelect and
		// a list of member indexes into charactorConfigArray; later members must match the first
		// two values.
		Triple triple = null;
		for(int index=0; index<charactorConfigArray.length; index++)
		{
			// Characters with group 0 belong to no match group and skip both checks.
			if(charactorConfigArray[index].getMatchGroupID()==0)
			{
				continue;
			}
			triple = (Triple) matchGroupMap.get(new Integer(charactorConfigArray[index].getMatchGroupID()));
			if(triple!=null)
			{
				if(charactorConfigArray[index].isCritical()!=((Boolean)triple.getFirst()).booleanValue())
				{
					throw new ConfigFormatException("charactor ["+charactorConfigArray[index].getName()
							+"] isCritical conflict in config :"+fileName);
				}
				if(charactorConfigArray[index].isReverseSelect()!=((Boolean)triple.getSecond()).booleanValue())
				{
					throw new ConfigFormatException("charactor ["+charactorConfigArray[index].getName()
							+"] isReverseSelect conflict in config :"+fileName);
				}
				((List)triple.getThird()).add(new Integer(index));
			}
			else
			{
				triple = new Triple();
				
				triple.setFirst(new Boolean(charactorConfigArray[index].isCritical()));
				triple.setSecond(new Boolean(charactorConfigArray[index].isReverseSelect()));
				triple.setThird(new LinkedList());
				
				((List)triple.getThird()).add(new Integer(index));
				matchGroupMap.put(new Integer(charactorConfigArray[index].getMatchGroupID()), triple);
			}
		}
		Map.Entry entry = null;
		for(Iterator iterator=matchGroupMap.entrySet().iterator(); iterator.hasNext();)
		{
			entry = (Map.Entry)iterator.next();
			triple = (Triple) entry.getValue();
			
			// A group needs at least two characters; for example, if only Charactor3 carries
			// matchGroupID 5, the load fails.
			if(((List)triple.getThird()).size()==1)
			{
				throw new ConfigFormatException("MatchGroupID ["+entry.getKey()
						+"] has only 1 Charactor in config :"+fileName);
			}
		}
		/*
		 * matchGroupID -> int[] of charactor indexes, e.g. 1:int[]
		 * ===
		 */
		Map tempMap = new TreeMap();
		// Turns each group's index list into an int array keyed by group ID in ascending order;
		// with Charactor1 and Charactor3 in group 2, the entry is 2 -> {0, 2}.
		for(Iterator iterator=matchGroupMap.entrySet().iterator(); iterator.hasNext();)
		{
			entry = (Map.Entry)iterator.next();
			List suffixList = (List) ((Triple) entry.getValue()).getThird();
			int [] suffixArray = new int[suffixList.size()];
			for(int i=0; i<suffixArray.length; i++)
			{
				suffixArray[i] = ((Integer)suffixList.get(i)).intValue();
			}
			tempMap.put(entry.getKey(), suffixArray);
		}
		
		// Recreated here, dropping the map the constructor made.
		pageConfigMap = new HashMap(8);
		for(int index=0; index<searchEngineNameArray.length; index++)
		{
			AnalysisPageConfig analysisPageConfig = new AnalysisPageConfig();
			analysisPageConfig.setResultToGet(resultToGet);
			analysisPageConfig.setPlaceHolder4EmptyPage(placeHolder4EmptyPage);
			/*
			 * ###
			 * ### clone each CharactorConfig for this search engine
			 * ###
			 */
			CharactorConfig newCharactorConfigArray[] = new CharactorConfig[charactorConfigArray.length];
			// Each engine works on clones, so the level configs set below land on that engine's
			// copies rather than on the shared template array.
			for(int i=0; i<newCharactorConfigArray.length; i++)
			{
				newCharactorConfigArray[i] = (CharactorConfig) charactorConfigArray[i].clone();
			}
			
			for(int iCharactorConfig=0; iCharactorConfig<newCharactorConfigArray.length; iCharactorConfig++)
			{
				CharactorConfig charactorConfigInSEDic = null;
				// The dictionary must hold an entry for this engine and character name; a missing
				// one fails the whole load.
				charactorConfigInSEDic = 
					searchEngineDictionary.getCharactor(searchEngineNameArray[index],
							newCharactorConfigArray[iCharactorConfig].getName());
				if(charactorConfigInSEDic==null)
				{
					throw new ConfigFormatException("can't get "+searchEngineNameArray[index]
					        +"."+newCharactorConfigArray[iCharactorConfig].getName()
							+" in config :"+fileName);
				}
				newCharactorConfigArray[iCharactorConfig].setLevelConfigArray
						(charactorConfigInSEDic.getLevelConfigArray());
			}
			analysisPageConfig.setCharactorArray(newCharactorConfigArray);
			
			// All engines share this one map instance.
			analysisPageConfig.setMatchGroupMap(tempMap);
			pageConfigMap.put(searchEngineNameArray[index], analysisPageConfig);
		}
	}

}
