/*
 * Cuts the text between a configured begin marker and end marker, then decodes each "%XX" escape
 * into one character. init must run first to set the markers; with a null argument both stay null
 * and correct only decodes the whole text.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import com.sohu.rd.td.util.config.ConfigFormatException;

public class PickUpYahooVideoURL implements CharactorCorrector {
	private String beginIndexString = null;
	private String endIndexString = null;
	
	@Override
	public void init(String arg) throws Exception {
		if (arg == null) return;
		
		// The limit -1 keeps empty fields, so "abc|" yields two fields; an empty field becomes
		// null, meaning that marker is not used.
		String[] strArray = arg.split("\\|", -1);
		
		if (strArray.length != 2) {
			throw new ConfigFormatException("PickUpYahooVideoURL::init() arg format error. " +
					"Sample:(beginIndexString|endIndexString). arg is " + arg);
		}
		
		beginIndexString = strArray[0];
		endIndexString = strArray[1];
		
		if (beginIndexString.length() == 0) beginIndexString = null;
		if (endIndexString.length() == 0) endIndexString = null;
	}

	@Override
	public String correct(String charactor) {
		
		int pos1 = 0;
		int pos2 = charactor.length();
		int pos = -1;
		
		if (beginIndexString != null) {
			pos = charactor.indexOf(beginIndexString);
		}
		
		// If the begin marker is absent or not found, the cut starts at index 0.
		if (pos>=0) {
			pos1 = pos + beginIndexString.length();
		}
		
		// Without an end marker the cut runs to the end of the text.
		pos = -1;
		if (endIndexString != null) {
			// The end marker is searched from the cut start, so a match inside the begin marker or
			// before it is ignored.
			pos = charactor.indexOf(endIndexString, pos1);
		}
		
		if (pos >=0) {
			pos2 = pos;
		}
		
		charactor = charactor.substring(pos1, pos2);
		
		try {
			StringBuilder sb = new StringBuilder(charactor.length());
			
			for(int i=0; i<charactor.length(); i++) {
				
				char ch = charactor.charAt(i);
				// Each escape becomes a single char from its two hex digits, e.g. "%3A" becomes
				// ':'; a '%' with fewer than two characters after it, or non-hex digits, throws,
				// and the cut text is returned undecoded.
				if (ch == '%') {
					String str = charactor.substring(i+1, i+3);
					int num = Integer.parseInt(str, 16);
					ch = (char)num;
					i+=2;
				}
				sb.append(ch);
			}
			
			charactor = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return charactor;
	}

}
