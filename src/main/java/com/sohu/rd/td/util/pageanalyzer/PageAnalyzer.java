package com.sohu.rd.td.util.pageanalyzer;

public abstract class PageAnalyzer extends PageAnalyzerUtil
{

	/** parse every charactor of the config from the content into the result
	 * table.
	 * 
	 * @return result holding the result table and the config.
	 */
	public static AnalysedResult basicAnalysis(String content,
			AnalysisPageConfig analysisConfig)
	{
		// One row per charactor, in the same order as the config's charactor array.
		AnalysedResultScore[][][] resultTable = 
			new AnalysedResultScore[
			                        analysisConfig.getCharactorAccount()][][];
		for (int iCharactor = 0; iCharactor < 
				analysisConfig.getCharactorAccount(); iCharactor++)
			resultTable[iCharactor] = parseCharactor(content, 
					analysisConfig.getCharactor(iCharactor));
		AnalysedResult analysedResult = new AnalysedResult();
		analysedResult.setResultTable(resultTable);
		analysedResult.setAnalysisPageConfig(analysisConfig);
		return analysedResult;
	}
	
	/** do the basic analysis, then match the groups, cut the result to
	 * resultToGet and correct the charactors.
	 * 
	 * @return page-analysis result.
	 */
	public static AnalysedResult analysis(String content,
			AnalysisPageConfig analysisConfig)
	{
		// The steps run in a fixed order: groups are matched on the full result before it is cut
		// to resultToGet, and correction only sees the cut result.
		AnalysedResult analysedResult = basicAnalysis(content, analysisConfig);
		analysedResult = matchGroup(analysedResult);
		analysedResult = cutToResultToGet(analysedResult);
		analysedResult = correctCharactor(analysedResult);
		return analysedResult;
	}
}
