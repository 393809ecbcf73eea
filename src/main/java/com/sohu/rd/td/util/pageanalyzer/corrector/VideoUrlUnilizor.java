package com.sohu.rd.td.util.pageanalyzer.corrector;

public class VideoUrlUnilizor implements CharactorCorrector {
	
	@Override
	public void init(String arg) {
	}
	
	@Override
	public String correct(String charactor) {
		String charactorLow = charactor.toLowerCase();
		if (!charactorLow.startsWith("http://")) {
			int start = charactorLow.indexOf("http://");
			if (start > 0) {
				charactor = charactor.substring(start);
			}
		}
			
		// Trailing slashes are stripped only when the first slash is the last character; otherwise
		// the url is returned unchanged.
		int pos = charactor.indexOf('/');
		if(pos != (charactor.length()-1)) {
			return charactor;
		}
		while (charactor.endsWith("/")) {
			charactor = charactor.substring(0, charactor.length() - 1);
		}
		
		return charactor;
	}
}
