/*
 * Exercises a reactor-based crawler against a local HTTP server: asynchronous fetches, one shared
 * fetch for requests with the same URL, per-address flow control, crawler timeouts, forbidding an
 * address after connection errors, and the console that lists and unregisters channels. Each test
 * gets a fresh server and crawler from start, and stop closes both, so hit counts and the seen
 * list cover one test only. The plugin records the file name of every request it is handed. The
 * seen list is synchronized because the plugin may be called from the crawler's own threads.
 */
package com.sohu.rd.td.util.nio.crawler;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.http.LocalHttpServer;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TextTCPRequest;
import com.sohu.rd.td.util.nio.crawler.util.ForbiddenIpAddressException;
import com.sohu.rd.td.util.nio.crawler.util.ReactorBasedCachedTCPCrawlerConsoleController;
import com.sohu.rd.td.util.nio.crawler.util.TCPCrawlerEventHandler;
import com.sohu.rd.td.util.service.ConsoleServiceTest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReactorBasedCachedTCPCrawlerTest {
	LocalHttpServer server;
	ReactorBasedCachedTCPCrawler crawler;
	final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void start() throws Exception {
		server = new LocalHttpServer();
		// The crawler gets a null first argument and a plain event handler; the name given here is
		// what the console list must show later.
		crawler = new ReactorBasedCachedTCPCrawler(null, "test crawler", new TCPCrawlerEventHandler());
		crawler.setPluginMethod(new PluginMethod() {
			public Object method(Object arg) {
				seen.add(((HttpRequest) arg).getFilename());
				return null;
			}
		});
	}

	@After
	public void stop() throws Exception {
		crawler.close();
		server.stop();
	}

	/**
	 * Casts the response to HttpResponse, so this helper only fits HTTP requests.
	 */
	static String body(TCPRequest request) throws Exception {
		return ((HttpResponse) request.getResponse()).getTextContent();
	}

	@Test
	public void fetchesAsynchronouslyAndSharesOneFetchPerKey() throws Exception {
		HttpRequest a = HttpRequest.parser(server.url("/page/a"));
		HttpRequest b = HttpRequest.parser(server.url("/page/b"));
		// Only b carries this flag, so b alone is expected from getOneFinishedRequest; b2 is
		// waited on directly.
		b.setOperatorType(0x10); // canGetOneFinishedRequest
		HttpRequest b2 = HttpRequest.parser(server.url("/page/b"));
		// With a ten-second wait, a true result means a has finished, so its body can be read at
		// once.
		assertTrue(crawler.sendOneRequest(a, new TimeValue(10), 0, new TimeValue(10)));
		assertTrue(body(a).contains("body of a"));
		crawler.sendOneRequest(b, new TimeValue(10));
		crawler.sendOneRequest(b2, new TimeValue(10));
		assertSame(b, crawler.getOneFinishedRequest(new TimeValue(10)));
		b2.conditionWait(new TimeValue(10));
		assertTrue(body(b2).contains("body of b"));
		// Three requests but only two server hits, because b and b2 ask for the same URL and share
		// one fetch.
		assertEquals(2, server.hits.get());
		// the plugin runs after the waiters are woken
		long start = System.currentTimeMillis();
		// Polls for up to five seconds for three plugin calls, one each for a, b and b2.
		while (seen.size() < 3 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(3, seen.size());
		// a request longer than the read buffer is sent whole
		HttpRequest longer = HttpRequest.parser(server.url("/page/long?q=" + "x".repeat(5000)));
		assertTrue(crawler.sendOneRequest(longer, new TimeValue(5), 0, new TimeValue(5)));
		assertTrue(body(longer).contains("body of long"));
	}

	@Test
	public void flowControlSpacesTheFetchesOfAnAddress() throws Exception {
		// With a spacing of 300 ms for the address, the three fetches start at about 0, 300 and
		// 600 ms, so waiting for all three takes at least 600 ms.
		crawler.getFlowController().addKey("127.0.0.1", 300);
		List<HttpRequest> requests = new ArrayList<HttpRequest>();
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			HttpRequest request = HttpRequest.parser(server.url("/page/" + i));
			requests.add(request);
			crawler.sendOneRequest(request, new TimeValue(10));
		}
		for (HttpRequest request : requests)
			request.conditionWait(new TimeValue(10));
		assertTrue(System.currentTimeMillis() - start >= 600);
	}

	@Test
	public void crawlerTimeoutEndsARequestThatGetsNoAnswer() throws Exception {
		HttpRequest slow = HttpRequest.parser(server.url("/slow"));
		long start = System.currentTimeMillis();
		// The 300 ms crawler timeout ends the unanswered /slow request long before the ten-second
		// wait runs out, so the call returns well inside five seconds.
		crawler.sendOneRequest(slow, new TimeValue().setMilliTime(300), 0, new TimeValue(10));
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The request can leave the crawler a little after its waiter wakes, so size is polled
		// rather than checked once.
		while (crawler.size() != 0 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(0, crawler.size());

		// a removed request gives its host:port place back
		HttpRequest removed = HttpRequest.parser(server.url("/slow/removed"));
		// Sent without a wait, the request is still in flight, so size stays 1 until it is
		// removed.
		crawler.sendOneRequest(removed);
		assertEquals(1, crawler.size());
		crawler.removeOneRequest(removed);
		assertEquals(0, crawler.size());
	}

	@Test
	public void repeatedConnectionErrorsForbidTheAddress() throws Exception {
		for (int i = 0; i <= TCPCrawlerBase.defaultMaxErrorTimes; i++)
			crawler.notifyConnectionError("127.0.0.1");
		// Binding port 0 and closing it again yields a port that refuses connections.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		int refused = 0;
		for (int i = 0; i < 20; i++) {
			try {
				// to a closed port, so no successful connection clears the address meanwhile
				crawler.sendOneRequest(HttpRequest.parser("http://127.0.0.1:" + closedPort + "/x" + i));
			} catch (ForbiddenIpAddressException e) {
				refused++;
			}
		}
		// The test requires only that most of the 20 sends are refused, not every one.
		assertTrue(refused > 10);
		crawler.notifyConnectionSuccessed("127.0.0.1");
		// After notifyConnectionSuccessed, a send to the live server must go through without
		// ForbiddenIpAddressException.
		crawler.sendOneRequest(HttpRequest.parser(server.url("/page/y")));
	}

	@Test
	public void consoleListsAndUnregistersChannels() throws Exception {
		HttpRequest slow = HttpRequest.parser(server.url("/slow"));
		// This request is sent with a crawler timeout, so it has a timer, unlike the text request
		// below.
		crawler.sendOneRequest(slow, new TimeValue(20));
		// a text request sent without a crawler timeout has no timer
		TextTCPRequest text = TaskBasedCachedTCPCrawlerTest.line("GET /slow/text HTTP/1.0\r\n", server.port());
		crawler.sendOneRequest(text);
		// The pause lets both requests connect and register their channels before the console is
		// queried.
		Thread.sleep(300);
		ConsoleServiceTest.Client console = new ConsoleServiceTest.Client(ReactorBasedCachedTCPCrawlerConsoleController
				.getInstance().getConsoleControllerService().getAcceptor().getPort());
		// Sending nothing only reads the welcome text, so later answers start clean.
		console.send(null);
		assertTrue(console.send("list\r\n\r\n").contains("crawler: test crawler"));
		String detail = console.send("detail\r\n\r\n");
		assertTrue(detail, detail.contains("request is: " + slow.getUrl()));
		assertTrue(detail, detail.contains("reqeuest: GET /slow/text HTTP/1.0\n"));
		// Both channel codes are read from the detail listing and unregistered through the
		// console, which ends both requests, so the waits below return.
		Matcher codes = Pattern.compile("channel code is: \\[(-?\\d+)\\]").matcher(detail);
		for (int i = 0; i < 2; i++) {
			assertTrue(detail, codes.find());
			String answer = console.send("unregister\r\ncode: " + codes.group(1) + "\r\n\r\n");
			assertTrue(answer, answer.contains("remove channel: " + codes.group(1) + " finished"));
		}
		slow.conditionWait(new TimeValue(5));
		text.conditionWait(new TimeValue(5));
		// exit ends the console session.
		console.send("exit\r\n\r\n");
	}
}
