/*
 * Builds, from a sectioned configuration, a map from each search-engine name to its charactors'
 * parsing configs. loadConfig walks numbered keys and sections (SEname1, SEname2 in the root
 * section; Charactor1 and on under each engine; Lv1 and on under each charactor), stopping at the
 * first missing number and throwing ConfigFormatException when number 1 or a required value is
 * missing. An engine is stored only after all its charactors load. loadConfig adds to the current
 * map, replacing engines of the same name, while reLoadConfig starts from an empty map.
 */
package com.sohu.rd.td.util.pageanalyzer;

import com.sohu.rd.td.util.config.ConfigFormatException;
import com.sohu.rd.td.util.config.GenericConfiguration;
import com.sohu.rd.td.util.config.Section;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SearchEngineDictionary {
	private Map<String, Map<String, CharactorConfig>> searchEngineCharactorMap=null;
	public static  String configRootSection = "SearchEngineDictionary";
	public static  String seNameKeyPrefix = "SEname";
	public static  String charactorSectionPrefix = "Charactor";
	public static  String charactorNameKey = "name";
	public static  String levelSectionPrefix = "Lv";
	
	
	public SearchEngineDictionary ()
	{
		searchEngineCharactorMap = new HashMap<String, Map<String,CharactorConfig>>(10);
	}
	public SearchEngineDictionary (String fileName) throws IOException, ConfigFormatException
	{
		searchEngineCharactorMap = new HashMap<String, Map<String,CharactorConfig>>(10);
		loadConfig(fileName);
	}
	public SearchEngineDictionary (GenericConfiguration config) throws IOException, ConfigFormatException
	{
		searchEngineCharactorMap = new HashMap<String, Map<String,CharactorConfig>>(10);
		loadConfig(config);
	}
	
	public void loadConfig(String fileName) throws IOException,ConfigFormatException{
		GenericConfiguration config = new GenericConfiguration();
		config.read(fileName);
		loadConfig(config);
	}
	public void loadConfig(GenericConfiguration config) throws IOException,ConfigFormatException{
		Section root = config.getPath(configRootSection);
		if (root == null)
		{
			throw new ConfigFormatException("can't find section [" + configRootSection + "] in config :");
		}
		// Open-ended loop that returns at the first missing SEname key: with SEname1 and SEname2
		// present, looking up SEname3 ends the load.
		for (int iSE=0;;iSE++)
		{
			String seNameKey = seNameKeyPrefix + (iSE+1);
			String seName  = root.getProperty(seNameKey);
			if (seName == null)
			{
				if (iSE == 0)
				{
					throw new ConfigFormatException("no SearchEngine in config ");
				}
				else
				{
					
					return ;
				}
			}
			Map<String, CharactorConfig> charactorMap = new HashMap<String,CharactorConfig>(8);
			for (int iCharactor=0;;iCharactor++)
			{
				// The section path is the engine name, the first character of pathSeparator, then
				// "Charactor" and its number, so engine X's first charactor is X plus separator
				// plus "Charactor1".
				Section charactor = config.getPath(seName+GenericConfiguration.pathSeparator.charAt(0)+charactorSectionPrefix+(iCharactor+1));
				if (charactor == null)
				{
					if (iCharactor == 0)
					{
						throw new ConfigFormatException("SearchEngine " + seName + " didn't has Charactor in config ");
					}
					else
					{
						searchEngineCharactorMap.put(seName, charactorMap);
						break;	//got to the next SEname
					}
				}
				String charactorName  = charactor.getProperty(charactorNameKey,false);
				if (charactorName == null)
				{
					throw new ConfigFormatException("SearchEngine " + seName + " Charactor" + iCharactor + " didn't has name in config ");
				}
				List<CharactorLevelConfig> levelList =  new LinkedList<CharactorLevelConfig>();
				for (int iLevel = 0;;iLevel++)
				{
					Section level = charactor.getChild(levelSectionPrefix+(iLevel+1));
					if (level == null)
					{
						if (iLevel == 0)
						{
							throw new ConfigFormatException("SearchEngine " + seName + " Charactor" + iCharactor + " didn't has level in config ");
						}
						else
						{
							CharactorConfig charactorConfig = new CharactorConfig();
							charactorConfig.setName(charactorName);
							charactorConfig.setLevelConfigArray(levelList.toArray(new CharactorLevelConfig[levelList.size()]));
							// A charactor with a name already used in this engine replaces the
							// earlier one.
							charactorMap.put(charactorName, charactorConfig);
							break; // got to the next Charactor
						}
					}
					CharactorLevelConfig levelConfig = new CharactorLevelConfig();
					String value = level.getProperty("getMultiTimes");
					if (value!=null)
					{
						levelConfig.setGetMultiTimes(Integer.parseInt(value));
					}
					// Counts below 1 are rejected; PageAnalyzerUtil divides by getMultiTimes when
					// grouping pieces into rows.
					if(levelConfig.getGetMultiTimes()<=0 )
					{
						throw new ConfigFormatException("SearchEngine " + seName + " Charactor" + iCharactor + " " + levelSectionPrefix + (iLevel+1) +" getMultiTimes = " + levelConfig.getGetMultiTimes() + " in config ");
					}
					value = level.getProperty("beginTag");
					if (value == null)
					{
						throw new ConfigFormatException("SearchEngine " + seName + " Charactor" + iCharactor + " " + levelSectionPrefix + (iLevel+1) +" didn't has beginTag in config ");
					}
					levelConfig.setBeginTag(value);
					value = level.getProperty("endTag");
					if (value == null)
					{
						throw new ConfigFormatException("SearchEngine " + seName + " Charactor" + iCharactor + " " + levelSectionPrefix + (iLevel+1) +" didn't has endTag in config ");
					}
					levelConfig.setEndTag(value);
					value = level.getProperty("beginOffset");
					if (value != null)
					{
						levelConfig.setBeginOffset(Integer.parseInt(value));
					}
					// The tag length is added so parsing starts just past the tag: beginTag "<td>"
					// with beginOffset 0 ends up as 4.
					levelConfig.setBeginOffset(levelConfig.getBeginOffset() + levelConfig.getBeginTag().length());
					value = level.getProperty("endOffset");
					// endOffset is kept as given and added to the end tag's position, so with 0 a
					// piece stops right before the tag.
					if (value != null)
					{
						levelConfig.setEndOffset(Integer.parseInt(value));
					}
					value = level.getProperty("badCharactor");
					if (value != null)
					{
						levelConfig.setBadCharactor(value);
					}
					levelList.add(levelConfig);
				}
			}
		}
	}
	/**
	 * 
	 * 函数功能说明 重新读取配置文件
	 * 
	 * @param fileName
	 * @throws IOException
	 * @throws ConfigFormatException
	 * 
	 **/
	public void reLoadConfig(String fileName) throws IOException,ConfigFormatException{
		// A fresh map is made before loading, so engines missing from the new file disappear;
		// loadConfig alone would keep them.
		searchEngineCharactorMap = new HashMap<String, Map<String,CharactorConfig>>(10);
		loadConfig(fileName);
	}
	public boolean containSearchEngine(String searchEngineName){
		return searchEngineCharactorMap.containsKey(searchEngineName);
	}
	public CharactorConfig getCharactor(String searchEngineName, String charactorName){
		// Null when either the engine or the charactor is unknown.
		Map charactorMap = (Map)searchEngineCharactorMap.get(searchEngineName);
		if (charactorMap == null) return null;
		CharactorConfig charactorConfig = (CharactorConfig)charactorMap.get(charactorName) ;
		return charactorConfig;
	}
	public String[] getAllSEName(){
		// Returns the engine names in a new array, in the HashMap's unspecified order.
		return searchEngineCharactorMap.keySet().toArray(new String[searchEngineCharactorMap.size()]);
	}
}
