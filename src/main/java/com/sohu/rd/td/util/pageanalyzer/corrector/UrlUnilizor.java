package com.sohu.rd.td.util.pageanalyzer.corrector;

public class UrlUnilizor implements CharactorCorrector {
	
	@Override
	public void init(String arg) {
	}
	
	@Override
	public String correct(String charactor) {
		String charactorLow = charactor.toLowerCase();
		// The search is case-insensitive, but the cut is taken from the original text, so its case
		// is kept.
		if (!charactorLow.startsWith("http://")) {
			int start = charactorLow.indexOf("http://");
			if (start > 0) {
				charactor = charactor.substring(start);
			}
		}
			
		while (charactor.endsWith("/")) {
			charactor = charactor.substring(0, charactor.length() - 1);
		}
		
		return charactor;
	}
}
