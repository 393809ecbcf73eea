/*
 * Pairs a three-level table of scores with the config that produced it; only code in this package
 * can set either field, and PageAnalyzer.basicAnalysis sets both.
 */
package com.sohu.rd.td.util.pageanalyzer;

public class AnalysedResult
{
	private AnalysisPageConfig analysisPageConfig = null;
	public AnalysisPageConfig getAnalysisPageConfig()
	{ return analysisPageConfig; }
	void setAnalysisPageConfig(AnalysisPageConfig analysisPageConfig)
	{ this.analysisPageConfig = analysisPageConfig; }
	/**
	 * The first index follows the config's charactor order; the getter returns this array itself,
	 * so a caller's change shows in the result.
	 */
	private AnalysedResultScore[][][] resultTable = null;
	public AnalysedResultScore[][][] getResultTable() 
	{ return resultTable; }
	void setResultTable(AnalysedResultScore[][][] resultArray) 
	{ this.resultTable = resultArray; }
}
