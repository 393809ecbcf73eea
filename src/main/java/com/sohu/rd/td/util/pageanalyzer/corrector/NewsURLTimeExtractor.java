/*
 * Splits a line of the form URL, double quote, trailing text into the URL and a time found at the
 * end of the text, and returns them as "url timestamp". The time is found by scanning backwards
 * over date characters. It is then padded to full seconds and rewritten from slash dates, relative
 * "N minutes/hours/days ago" phrases or Chinese year-month-day dates into a form that
 * Timestamp.valueOf accepts.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import java.sql.Timestamp;
import java.util.HashSet;

public class NewsURLTimeExtractor implements CharactorCorrector {

	/**
	 * The URL ends at the first occurrence of this character; if there is none, indexOf gives -1,
	 * substring throws, and the result starts with "Exception".
	 */
	protected static Character urlFinishCharacter = new Character('\"');
	/**
	 * Characters that may appear in a time: digits, separators, space, the Chinese unit and "ago"
	 * characters, and slash; the backward scan stops at the first character outside this set.
	 */
	protected static HashSet<Character> timeCharSet = new HashSet<Character>();
	
	static {
		timeCharSet.add('0');
		timeCharSet.add('1');
		timeCharSet.add('2');
		timeCharSet.add('3');
		timeCharSet.add('4');
		timeCharSet.add('5');
		timeCharSet.add('6');
		timeCharSet.add('7');
		timeCharSet.add('8');
		timeCharSet.add('9');
		timeCharSet.add(':');
		timeCharSet.add('-');
		timeCharSet.add(' ');

		timeCharSet.add('分');
		timeCharSet.add('钟');
		timeCharSet.add('小');
		timeCharSet.add('时');
		timeCharSet.add('以');
		timeCharSet.add('前');
		
		timeCharSet.add('年');
		timeCharSet.add('月');
		timeCharSet.add('日');
		timeCharSet.add('天');
		
		timeCharSet.add('/');
	}
	
	@Override
	public String correct(String charactor) {
		String ret = null;
		String url = null;
		String time = null;
		try {
			int urlFinish = charactor.indexOf(urlFinishCharacter.charValue());
			url = charactor.substring(0, urlFinish);
			
			// scan backwards from the end to find where the trailing time text begins
			int timeBegin = charactor.length() - 1;
			int colonCount = 0;
			while(true) {
				char ch = charactor.charAt(timeBegin);
				if (ch == ':') {
					colonCount++;
				}
				// The stopping character is not part of the time, so the start moves forward one
				// past it; only colons inside the time are counted.
				if(!timeCharSet.contains(ch)) {
					timeBegin++;
					break;
				}
				timeBegin--;
			}
			
			time = charactor.substring(timeBegin);
			
			// One colon means hours and minutes without seconds, e.g. "2008-01-05 10:30" becomes
			// "2008-01-05 10:30:00"; no colon means a bare date or phrase, so midnight is
			// appended.
			if (colonCount == 1) {
				time = time + ":00";
			}
			if (colonCount == 0) {
				time = time + " 00:00:00";
			}
			
			// Only one of these rewrites applies; a slash date such as "2008/1/5 00:00:00" becomes
			// "2008-1-5 00:00:00".
			if (time.indexOf("/") > 0) {
				time = time.replace("/", "-");
			}else if (time.indexOf("前")>0 && (time.indexOf("分钟")>0 || time.indexOf("小时")>0 || time.indexOf("天")>0 || time.indexOf("日")>0) ) {
				int pos = 0;
				time = time.trim();
				// The leading digits give the count, e.g. "5分钟前 00:00:00" yields 5 and then now
				// minus 300000 ms; once a branch fires, time is a Timestamp string with no Chinese
				// units, so the later checks fail.
				while(Character.isDigit(time.charAt(pos))) {
					pos++;
				}
				int num = Integer.parseInt(time.substring(0, pos));
				if (time.indexOf("分钟")>0) {
					// long arithmetic, so that large counts do not overflow.
					time = new Timestamp(System.currentTimeMillis() - num*60L*1000).toString();
				}
				if (time.indexOf("小时")>0) {
					time = new Timestamp(System.currentTimeMillis() - num*60L*60*1000).toString();
				}
				if (time.indexOf("天")>0 || time.indexOf("日")>0) {
					time = new Timestamp(System.currentTimeMillis() - num*24L*60*60*1000).toString();
				}
			}else if (time.indexOf("年")>0 && time.indexOf("月")>0 && time.indexOf("日")>0) {
				time = time.trim();
				time = time.replace("年", "-");
				time = time.replace("月", "-");
				// " 00:00:00" was appended above, so "2008年1月5日" becomes "2008-1-5 00:00:00", and
				// "2008年1月5日10:30" becomes "2008-1-5 10:30:00".
				time = time.replaceAll("日 ?", " ");
			}
			
			// Normalises the zero padding and adds a fraction, e.g. "2008-1-5 00:00:00" becomes
			// "2008-01-05 00:00:00.0".
			Timestamp timestamp = Timestamp.valueOf(time);
			
			time = timestamp.toString();

			ret = url + " " + time;
		} catch (Exception e) {
			e.printStackTrace();
			// url and time hold whatever was set before the failure and may be null.
			ret = "Exception " + url + " " + time;
		}
		
		return ret;
	}

	@Override
	public void init(String arg) throws Exception {
	}

}
