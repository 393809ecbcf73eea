/*
 * Turns a trimmed text ending in a time into a normalised Timestamp string. It finds where the
 * time begins by scanning backwards over date characters. It pads the time to full seconds and
 * rewrites slash dates, relative "N minutes/hours/days ago" phrases and Chinese year-month-day
 * dates before parsing with Timestamp.valueOf. On any failure it returns "Exception" followed by
 * the time text found so far.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import java.sql.Timestamp;
import java.util.HashSet;

public class TimeUnilizor implements CharactorCorrector {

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
		String time = null;
		try {
			// Trimming first keeps trailing spaces from being taken as the time and lets the scan
			// start at its last real character.
			charactor = charactor.trim();
			// scan backwards from the end to find where the trailing time text begins
			int timeBegin = charactor.length() - 1;
			int colonCount = 0;
			// The scan never examines index 0; if every later character is a time character,
			// timeBegin ends at 0 and the whole text is used.
			while(timeBegin > 0) {
				char ch = charactor.charAt(timeBegin);
				if (ch == ':') {
					colonCount++;
				}
				if(!timeCharSet.contains(ch)) {
					timeBegin++;
					break;
				}
				timeBegin--;
			}
			
			time = charactor.substring(timeBegin);
			// One colon adds seconds, e.g. "10:30" becomes "10:30:00"; none appends midnight to a
			// bare date or relative phrase.
			if (colonCount == 1) {
				time = time + ":00";
			}
			if (colonCount == 0) {
				time = time + " 00:00:00";
			}
			
			if (time.indexOf("/") > 0) {
				time = time.replace("/", "-");
			}else if (time.indexOf("前")>0 && (time.indexOf("分钟")>0 || time.indexOf("小时")>0 || time.indexOf("天")>0 || time.indexOf("日")>0) ) {
				int pos = 0;
				time = time.trim();
				// The count is the leading digits, e.g. "3天前 00:00:00" gives 3 and now minus
				// 259200000 ms; after one branch sets a Timestamp string, the later unit checks no
				// longer match.
				while(Character.isDigit(time.charAt(pos))) {
					pos++;
				}
				int num = Integer.parseInt(time.substring(0, pos));
				if (time.indexOf("分钟")>0) {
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
			
			// Parses and normalises padding, e.g. "2007-7-16 00:00:00" becomes "2007-07-16
			// 00:00:00.0".
			Timestamp timestamp = Timestamp.valueOf(time);
			
			time = timestamp.toString();

			ret = time;
		} catch (Exception e) {
			e.printStackTrace();
			ret = "Exception " + time;
		}
		
		return ret;
	}

	@Override
	public void init(String arg) throws Exception {
	}

	/**
	 * Prints the normalised form of a bare date to standard error.
	 */
	public static void main(String[] argv) {
		TimeUnilizor o = new TimeUnilizor();
		System.err.println(o.correct("2007-7-16"));
	}
}
