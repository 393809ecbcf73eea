/*
 * Checks the page analyzer with the local page of the example config. It extracts a count, titles
 * and links from a sample result page, and it shows how critical charactors change grouping. It
 * also covers the corrector chain loader and the number, entity and page-number helpers. PAGE
 * holds a total count, four list items with or without a link or cite, and one cite outside the
 * list. column flattens one charactor's rows to the first score's text per row, or to an empty
 * string for a row with no scores.
 */
package com.sohu.rd.td.util.pageanalyzer;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.config.ConfigFormatException;
import com.sohu.rd.td.util.pageanalyzer.corrector.CharactorCorrector;
import com.sohu.rd.td.util.pageanalyzer.corrector.CorrectorLoader;

import org.junit.Test;

public class PageAnalyzerTest {
	static final String PAGE = "<html><body><span id=\"total\">about 1,234 results</span>\n"
			+ "<ul><li><h3><a href=\"http://one.example/\">One <b>result</b></a></h3><cite>http://one.example/</cite></li>\n"
			+ "<li><h3><a href=\"http://two.example/\">Two</a></h3></li>\n"
			+ "<li><h3>Three</h3><cite>www.three.example http://three.example/x/</cite></li>\n"
			+ "<li><h3>Four</h3><cite>http://four.example</cite></li></ul>\n"
			+ "<p><cite>http://ad.example</cite></p></body></html>";

	static String[] column(AnalysedResult result, int charactor) {
		AnalysedResultScore[][] rows = result.getResultTable()[charactor];
		String[] texts = new String[rows.length];
		for (int i = 0; i < rows.length; i++)
			texts[i] = rows[i].length == 0 ? "" : rows[i][0].getData();
		return texts;
	}

	@Test
	public void analysesTheExamplePageByItsConfig() throws Exception {
		SimpleAnalyzerConfig config = new SimpleAnalyzerConfig("src/main/resources/examples/pageanalyzer.conf");
		AnalysisPageConfig local = config.getAnalysisPageConfig("local");
		AnalysedResult result = PageAnalyzer.analysis(PAGE, local);
		// Charactor 0 yields the total line with the comma of 1,234 removed.
		assertArrayEquals(new String[] { "about 1234 results" }, column(result, 0));
		// non-critical group: the row without a link keeps its title; ResultToGet cuts to 3
		assertArrayEquals(new String[] { "One result", "Two", "Three" }, column(result, 1));
		// Links lose their trailing slash, the second row has no cite and so stays empty, and only
		// the URL part of the third cite is kept.
		assertArrayEquals(new String[] { "http://one.example", "", "http://three.example/x" }, column(result, 2));

		// so does the last row's
		String last = "<ul><li><h3>Xray</h3><cite>http://x.example</cite></li>"
				+ "<li><h3>Yankee</h3><cite>http://y.example</cite></li><li><h3>Zulu</h3></li></ul>";
		assertArrayEquals(new String[] { "Xray", "Yankee", "Zulu" }, column(PageAnalyzer.analysis(last, local), 1));

		// critical group: the title without a link is dropped, charactor 0 stays as it is
		local.getCharactor(1).setCritical(true);
		local.getCharactor(2).setCritical(true);
		result = PageAnalyzer.analysis(PAGE, local);
		assertArrayEquals(new String[] { "about 1234 results" }, column(result, 0));
		assertArrayEquals(new String[] { "One result", "Three", "Four" }, column(result, 1));
		assertArrayEquals(new String[] { "http://one.example", "http://three.example/x", "http://four.example" }, column(result, 2));
		assertArrayEquals(new String[] { "Xray", "Yankee" }, column(PageAnalyzer.analysis(last, local), 1));

		// When nothing matches, a one-row placeholder stands in rather than an empty column.
		result = PageAnalyzer.analysis("<html>nothing found</html>", local);
		assertArrayEquals(new String[] { "no result" }, column(result, 0));
		assertArrayEquals(new String[] { "no result" }, column(result, 2));
	}

	static AnalysedResultScore[] cut(String data, int offset) {
		AnalysedResultScore score = new AnalysedResultScore();
		score.setData(data);
		score.setOffset(offset);
		return new AnalysedResultScore[] { score };
	}

	/**
	 * The ten-second timeout turns an endless matchGroup into a failure.
	 */
	@Test(timeout = 10000)
	public void aMissingCriticalCharactorDropsItsPartlyFilledGroup() throws Exception {
		AnalysisPageConfig config = new SimpleAnalyzerConfig("src/main/resources/examples/pageanalyzer.conf").getAnalysisPageConfig("local");
		// Group 1 now joins charactors 0, 1 and 2, and the flags are flipped so that only
		// charactor 2 is critical.
		config.getMatchGroupMap().put(1, new int[] { 0, 1, 2 });
		config.getCharactor(0).setCritical(false);
		config.getCharactor(2).setCritical(true);
		AnalysedResult result = new AnalysedResult();
		result.setAnalysisPageConfig(config);
		// A and B wait for a link, B2 starts the group again and C completes it
		result.setResultTable(new AnalysedResultScore[][][] { { cut("A", 1) }, { cut("B", 2), cut("B2", 3) }, { cut("C", 4) } });
		AnalysedResult matched = PageAnalyzerUtil.matchGroup(result);
		assertArrayEquals(new String[] { "" }, column(matched, 0));
		assertArrayEquals(new String[] { "B2" }, column(matched, 1));
		assertArrayEquals(new String[] { "C" }, column(matched, 2));

		// a link ahead of its missing critical title ends, instead of being tried again and again
		config.getCharactor(2).setCritical(false);
		config.getCharactor(1).setCritical(true);
		result.setResultTable(new AnalysedResultScore[][][] { { cut("A", 1) }, {}, { cut("C", 2) } });
		assertEquals(0, PageAnalyzerUtil.matchGroup(result).getResultTable()[2].length);
	}

	@Test
	public void loadsCorrectorSpecs() throws Exception {
		// Specs are split on || and applied left to right: tagfilter turns <b>ab</b> into ab, then
		// the inserter wraps it in pre and post with X at index 2, giving prXeabpost.
		CharactorCorrector[] correctors = CorrectorLoader.parse("tagfilter||StringInserter(pre|2:X|post)");
		String text = "<b>ab</b>";
		for (CharactorCorrector corrector : correctors)
			text = corrector.correct(text);
		assertEquals("prXeabpost", text);
		try {
			// One unknown corrector name makes the whole spec fail with ConfigFormatException.
			CorrectorLoader.parse("tagfilter||nosuchcorrector");
			fail();
		} catch (ConfigFormatException expected) {
		}
	}

	@Test
	public void parsesNumbersEntitiesAndPageNumbers() {
		// parseIntFromString takes the first run of digits and parseLastIntFromString the last;
		// text without digits gives null.
		assertEquals("12", PageAnalyzerUtil.parseIntFromString("ab12c3"));
		assertEquals("23", PageAnalyzerUtil.parseLastIntFromString("a1b23c"));
		assertNull(PageAnalyzerUtil.parseIntFromString("none"));
		assertEquals("3.5", PageAnalyzerUtil.parseFloatFromString("price 3.5 yuan"));
		// A float stops at its second dot, so x3.14.1 gives 3.14, and reading from the end,
		// v1.2.35 gives 2.35.
		assertEquals("3.14", PageAnalyzerUtil.parseFloatFromString("x3.14.1"));
		assertEquals("2.5", PageAnalyzerUtil.parseLastFloatFromString("from 1 to 2.5 yuan"));
		assertEquals("2.35", PageAnalyzerUtil.parseLastFloatFromString("v1.2.35"));

		String text = "a < b & \"c\" example: <br>?x=1\nend &lt;";
		// The escaped form has no space, newline or quote, and htmlTagToChar restores the input
		// exactly, including the literal &lt; at its end.
		String escaped = PageAnalyzerUtil.charToHtmlTag(text);
		assertFalse(escaped.contains(" ") || escaped.contains("\n") || escaped.contains("\""));
		assertEquals(text, PageAnalyzerUtil.htmlTagToChar(escaped));
		assertEquals("<a> & b", PageAnalyzerUtil.htmlTagToChar("&lt;a&gt;&nbsp;&amp;&nbsp;b"));

		// With spec 1*30, page 2 maps to 1 + 2 * 30 = 61, and votiveNume maps 61 back to 2.
		PageNumberGenerator pages = new PageNumberGenerator("1*30");
		assertEquals(61, pages.generate(2));
		assertEquals(2, pages.votiveNume(61));
	}
}
