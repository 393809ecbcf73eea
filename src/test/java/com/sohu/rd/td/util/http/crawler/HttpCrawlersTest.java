/*
 * Tests the crawlers against a LocalHttpServer started before and stopped after each test. The
 * reactor crawler test fetches pages, checks the throughput limit, unregisters a channel through
 * the console on port 65001 and removes a pending request; the task-based crawler fetches one
 * page; the CrawlerTester tests save pages from a URL file, print five fetched bodies, log their
 * usage and log a page without text. Shared state is the list the plugin fills.
 */
package com.sohu.rd.td.util.http.crawler;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.http.LocalHttpServer;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.service.ConsoleServiceTest;
import com.sohu.rd.td.util.test.CrawlerTester;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpCrawlersTest {
	LocalHttpServer server;
	final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records the text content of each response the crawler hands it; the list is synchronized
	 * because the crawler calls it on its own threads.
	 */
	final PluginMethod plugin = new PluginMethod() {
		public Object method(Object arg) {
			seen.add(((HttpResponse) arg).getTextContent());
			return null;
		}
	};

	@Before
	public void start() throws Exception {
		server = new LocalHttpServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	static String body(HttpRequest request) {
		return ((HttpResponse) request.getResponse()).getTextContent();
	}

	@Test
	public void reactorCrawlerFetchesLimitsAndCloses() throws Exception {
		// The last argument, 2, is the throughput that the slow requests below fill.
		ReactorBasedCachedHttpCrawler crawler = new ReactorBasedCachedHttpCrawler(null,
				new HttpCrawlerEventHandler(HttpCrawlerEventHandler.defaultReadBuffer, plugin), 2);
		HttpRequest a = HttpRequest.parser(server.url("/page/a"));
		HttpRequest b = HttpRequest.parser(server.url("/page/b"));
		// This flag makes b come back through getOneFinishedRequest once it is done.
		b.setOperatorType(b.getOperatorType() | TCPRequest.canGetOneFinishedRequest);
		crawler.sendOneRequest(a, new TimeValue(10), 0, new TimeValue(10));
		crawler.sendOneRequest(b, new TimeValue(10));
		assertSame(b, crawler.getOneFinishedRequest(new TimeValue(10)));
		assertEquals("body of a", body(a));
		assertEquals("body of b", body(b));
		// a request longer than the read buffer is sent whole
		HttpRequest longer = HttpRequest.parser(server.url("/page/long?q=" + "x".repeat(HttpCrawlerEventHandler.defaultReadBuffer)));
		// Four-argument sends return with the response already set, as body is read right after.
		crawler.sendOneRequest(longer, new TimeValue(5), 0, new TimeValue(5));
		assertEquals("body of long", body(longer));
		// the plugin runs after the waiters are woken
		long wait = System.currentTimeMillis();
		// Polls up to 5 seconds, since the plugin may run after the waiter has its answer.
		while (seen.size() < 2 && System.currentTimeMillis() - wait < 5000)
			Thread.sleep(5);
		assertTrue(seen.toString(), seen.contains("body of a") && seen.contains("body of b"));
		// Waits on the size lock until the crawler holds no request, so both slots are free before
		// the limit is tested.
		synchronized (crawler.getSizeLock()) {
			while (crawler.size() != 0)
				crawler.getSizeLock().wait(5000);
		}

		// two unanswered requests fill the throughput of 2; the third waits for a slot
		HttpRequest slow = HttpRequest.parser(server.url("/slow/1"));
		// This one ends by its 500 ms timeout, which frees a slot; /slow/2 stays unanswered for 30
		// seconds.
		crawler.sendOneRequest(slow, new TimeValue().setMilliTime(500));
		// without a crawler timeout, so the console unregisters a channel that has no timer
		crawler.sendOneRequest(HttpRequest.parser(server.url("/slow/2")));
		long start = System.currentTimeMillis();
		HttpRequest c = HttpRequest.parser(server.url("/page/c"));
		crawler.sendOneRequest(c, new TimeValue(10), 0, new TimeValue(10));
		// c can start only when slow times out, so it waits at least 300 ms.
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("body of c", body(c));

		ConsoleServiceTest.Client console = new ConsoleServiceTest.Client(65001);
		// The client first sends nothing.
		console.send(null);
		String list = console.send("list\r\n\r\n");
		assertTrue(list, list.contains("/slow/2"));
		// Takes the number from the text channel code is: [N] in the list; the optional minus sign
		// lets a negative code match.
		String code = list.replaceAll("(?s).*channel code is: \\[(-?\\d+)\\].*", "$1");
		assertTrue(console.send("unregister\r\ncode: " + code + "\r\n\r\n").contains("remove channel: " + code + " finished"));
		assertFalse(console.send("list\r\n\r\n").contains("/slow/2"));
		console.send("exit\r\n\r\n");

		HttpRequest pending = HttpRequest.parser(server.url("/slow/3"));
		// Its 300 ms timeout lets it end late, after it has been removed.
		crawler.sendOneRequest(pending, new TimeValue().setMilliTime(300));
		assertTrue(crawler.isregister(pending));
		int plugged = seen.size();
		crawler.removeOneRequest(pending);
		assertFalse(crawler.isregister(pending));
		// its late end leaves the removed set without reaching the plugin
		start = System.currentTimeMillis();
		// Polls until the removed set is empty again, meaning the crawler has seen the removed
		// request end.
		while (!crawler.getRemovedRequestSet().isEmpty() && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertTrue(crawler.getRemovedRequestSet().isEmpty());
		// The plugin count is unchanged: the removed request never reached it.
		assertEquals(plugged, seen.size());
		crawler.close();
		assertFalse(crawler.isOpen());
	}

	@Test
	public void taskBasedCrawlerFetchesOnItsThreads() throws Exception {
		// Built with null and 5.
		HttpCrawlerTaskBasedCachedHttpCrawler crawler = new HttpCrawlerTaskBasedCachedHttpCrawler(null, 5);
		HttpRequest a = HttpRequest.parser(server.url("/page/task"));
		crawler.sendOneRequest(a, null, 0, new TimeValue(10));
		// The original content includes the headers, so only its end is checked.
		assertTrue(new String(((HttpResponse) a.getResponse()).getOriginalContent()).endsWith("body of task"));
		crawler.close();
		assertFalse(crawler.isOpen());
	}

	@Test
	public void crawlerTesterSavesPagesAndPrintsFiveBodies() throws Exception {
		File dir = Files.createTempDirectory("spider").toFile();
		File urls = new File(dir, "urls.txt");
		FileWriter writer = new FileWriter(urls);
		// Each saved page is named by its picid value plus .0.html, as 42.0.html and 7.0.html
		// below.
		writer.write(server.url("/page/p?picid=42") + "\n" + server.url("/page/p?picid=7") + "\n");
		writer.close();
		File out = new File(dir, "out");
		// The last argument is the maxthroughput the usage text names.
		CrawlerTester.spiderTester(new String[] { "spiderTester", urls.getPath(), out.getPath(), "10" }, null);
		// the plugin saves a page after the crawler has counted it finished
		long start = System.currentTimeMillis();
		// Polls until both files have content, up to 5 seconds.
		while (!(new File(out, "7.0.html").length() > 0 && new File(out, "42.0.html").length() > 0)
				&& System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals("body of p", new String(Files.readAllBytes(new File(out, "42.0.html").toPath())));
		assertTrue(new File(out, "7.0.html").exists());

		// Standard output is captured to read what singleTester prints, and restored in the
		// finally block even if it throws.
		java.io.PrintStream stdout = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed));
		try {
			// Given only host and port; the print must hold bodies 1 to 5.
			CrawlerTester.singleTester(new String[] { "singleTester", "127.0.0.1:" + server.port() }, null);
		} finally {
			System.setOut(stdout);
		}
		for (int i = 1; i <= 5; i++)
			assertTrue(printed.toString(), printed.toString().contains("body of " + i));
	}

	@Test
	public void crawlerTesterFollowsItsUsageAndReportsAPageWithoutText() throws Exception {
		final List<String> logged = Collections.synchronizedList(new ArrayList<String>());
		// Collects the message of each event logged by CrawlerTester's logger.
		Logger.getLogger(CrawlerTester.class.getName()).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				logged.add(String.valueOf(event.getMessage()));
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// Too few arguments, so the first thing logged is the usage line.
		CrawlerTester.spiderTester(new String[] { "spiderTester", "urls.txt" }, null);
		assertTrue(logged.toString(), logged.get(0).endsWith("spiderTester filename target maxthroughput"));

		File urls = new File(Files.createTempDirectory("spider").toFile(), "urls.txt");
		FileWriter writer = new FileWriter(urls);
		writer.write(server.url("/missing/p?picid=9") + "\n");
		writer.close();
		// With target null no directory is made, and the 404 page is logged as get content error.
		CrawlerTester.spiderTester(new String[] { "spiderTester", urls.getPath(), "null", "10" }, null);
		assertFalse(new File("null").exists());
		long start = System.currentTimeMillis();
		while (!logged.contains("get content error") && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertTrue(logged.toString(), logged.contains("get content error"));
	}
}
