/*
 * Checks single correctors that CorrectorLoader builds from spec names; each one turns an
 * extracted text into its cleaned form. They cover tag, comma and line-break filters, URL pickers
 * and decoders, time normalizers and map text decoders. load keeps only the first corrector a spec
 * yields.
 */
package com.sohu.rd.td.util.pageanalyzer.corrector;

import static org.junit.Assert.*;

import java.sql.Timestamp;

import org.junit.Test;

public class CorrectorsTest {
	static CharactorCorrector load(String spec) throws Exception {
		return CorrectorLoader.parse(spec)[0];
	}

	@Test
	public void filtersAndUrls() throws Exception {
		assertEquals("ab c", load("tagfilter").correct("<p>a<b>b</b> c</p><br>"));
		assertEquals("1234", load("commafiler").correct("1,234"));
		assertEquals("ab", load("returntagfilter").correct("a\r\nb"));
		// The URL is picked out of the surrounding text and its trailing slashes are dropped; the
		// video picker drops a bare trailing slash but keeps the one after a path.
		assertEquals("http://a.example/x", load("urlunilizor").correct("see http://a.example/x//"));
		assertEquals("v.example", load("videourlunilizor").correct("v.example/"));
		assertEquals("http://v.example/1/", load("videourlunilizor").correct("see http://v.example/1/"));
		// Arguments in parentheses are split on |; here each one is a prefix to cut off, and the
		// second one matches.
		assertEquals("http://news.example/1", load("fucksinapingback(http://ping.example/?u=|http://p2.example/?u=)")
				.correct("http://p2.example/?u=http://news.example/1"));
		// The start and end markers bound the parameter value, which is then URL-decoded.
		assertEquals("http://v.example/1", load("pickupyahoovideourl(url=|&)")
				.correct("http://video.example/watch?url=http%3A%2F%2Fv.example%2F1&x=2"));
		// an empty end marker cuts to the end of the text
		assertEquals("http://v.example/1&x=2", load("pickupyahoovideourl(url=|)")
				.correct("http://video.example/watch?url=http%3A%2F%2Fv.example%2F1&x=2"));
		// The URL is assembled from the quoted arguments of a call, one of which holds a comma
		// inside its quotes.
		assertEquals("http://img.example/it/u=12345&gp=678.jpg", load("baidupicthumbnailurl")
				.correct("funURL('a','b','c,d','e','f','g','img.example','12345','678');"));
	}

	@Test
	public void timesAbsoluteDatedAndRelative() throws Exception {
		CharactorCorrector time = load("timeunilizor");
		// Times come back in Timestamp text form, and a date without a time gives midnight.
		assertEquals("2008-01-05 12:30:00.0", time.correct("posted 2008/1/5 12:30"));
		assertEquals("2008-01-05 00:00:00.0", time.correct("2008年1月5日"));
		assertEquals("2008-01-05 10:30:00.0", time.correct("2008年1月5日10:30"));
		// Relative times are checked against the clock with five seconds of slack.
		long hours = System.currentTimeMillis() - Timestamp.valueOf(time.correct("600小时前")).getTime();
		assertTrue(hours + " ms", Math.abs(hours - 600L * 3600 * 1000) < 5000);
		long days = System.currentTimeMillis() - Timestamp.valueOf(time.correct("3天前")).getTime();
		assertTrue(days + " ms", Math.abs(days - 3L * 24 * 3600 * 1000) < 5000);
		assertEquals("http://news.example/a.html 2008-01-05 00:00:00.0",
				load("newsurltimeextractor").correct("http://news.example/a.html\"2008年1月5日"));
		// Text without the quote that separates URL and time yields an error text instead of an
		// exception.
		assertTrue(load("newsurltimeextractor").correct("no quote here").startsWith("Exception"));
	}

	@Test
	public void mapSiteDecoders() throws Exception {
		assertEquals("五棵松北站", load("fuck51ditu").correct("vBgKvgErvfs,vOoNvwkP"));
		// Unicode escapes are decoded, and an incomplete escape is left as it is.
		assertEquals("西单a\\u12", load("mapbar").correct("\\u897F\\u5355a\\u12"));
		// This corrector handles tag removal, escape decoding and the encoded input of the first
		// decoder above.
		CharactorCorrector map = load("mapsearchcorrector");
		assertEquals("中华人民", map.correct("<b>中华</b>人民"));
		assertEquals("CBD西单华威酒店公寓asdfasdf",
				map.correct("CBD\\u897F\\u5355\\u534E\\u5A01\\u9152\\u5E97\\u516C\\u5BD3asdfasdf"));
		assertEquals("五棵松北站", map.correct("vBgKvgErvfs,vOoNvwkP"));
		assertEquals("--", map.correct("<p>--</p>"));
	}
}
