package com.sohu.rd.td.util.http;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.http.crawler.HttpCrawlerBase;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class HttpTest {
	@Test
	public void requestsAreParsedAndWritten() throws Exception {
		HttpRequest request = HttpRequest.parser("http://example.test:8080/a/b.html?x=1&y=2");
		assertEquals("example.test", request.getHost());
		assertEquals(8080, request.getPort());
		assertEquals("/a/b.html", request.getFilename());
		assertEquals("x=1&y=2", request.getParam());
		assertTrue(request.getRequestString().startsWith("GET /a/b.html?x=1&y=2 HTTP/1.1\r\n"));

		HttpRequest lines = HttpRequest.parser(new String[] { "GET /cmd?k=v HTTP/1.0", "Host: example.test:81",
				"Cookie: c=1", "" });
		assertEquals("GET", lines.getMethod());
		assertEquals("/cmd", lines.getFilename());
		assertEquals("k=v", lines.getParam());
		assertEquals("c=1", lines.getCookie());

		request.setProxy(new Proxy("127.0.0.1", 3128));
		assertEquals("127.0.0.1", request.getIpAddress());
		assertEquals(3128, request.getPort());
		assertEquals("http://example.test:8080/a/b.html", request.getUrl());
		assertTrue(request.getRequestString().startsWith("GET http://example.test:8080/a/b.html?x=1&y=2 HTTP/1.1"));
		// a copy keeps the target's port, and a POST copy its body
		assertEquals("http://example.test:8080/a/b.html", ((HttpRequest) request.clone()).getUrl());
		HttpRequest post = HttpRequest.parser("http://example.test/form");
		post.setMethod("POST");
		post.setParam("a=1");
		assertEquals(post.getRequestString(), ((HttpRequest) post.clone()).getRequestString());
	}

	@Test
	public void responsesAreParsedIncludingChunkedBodies() throws Exception {
		HttpResponse response = new HttpResponse();
		response.setOriginalContent(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n").getBytes("ISO-8859-1"));
		assertEquals(200, response.getResponseCode());
		assertEquals("text/html", response.getHeaders().get("Content-Type"));
		assertTrue(response.isText());
		assertEquals("hello world", response.getTextContent());
		// header names in another case, as the JDK's own server writes them
		HttpResponse jdk = new HttpResponse();
		jdk.setOriginalContent(("HTTP/1.1 200 OK\r\nContent-type: text/html\r\nTransfer-encoding: chunked\r\n\r\n"
				+ "5\r\nhello\r\n0\r\n\r\n").getBytes("ISO-8859-1"));
		assertEquals("hello", jdk.getTextContent());

		HttpResponse image = new HttpResponse();
		image.setOriginalContent("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n\r\n\u0001\u0002".getBytes("ISO-8859-1"));
		assertFalse(image.isText());
		assertArrayEquals(new byte[] { 1, 2 }, image.getRawContent());

		HttpResponse missing = new HttpResponse();
		missing.setOriginalContent("HTTP/1.1 404 Not Found\r\n\r\ngone".getBytes("ISO-8859-1"));
		assertEquals(404, missing.getResponseCode());
		assertEquals("Not Found", missing.getResponseMessage());
		assertNull(missing.getTextContent());
	}

	@Test
	public void synchCrawlerFetchesOnePage() throws Exception {
		LocalHttpServer server = new LocalHttpServer();
		try {
			byte[] content = HttpCrawlerBase.synchCrawler(HttpRequest.parser(server.url("/page/one")));
			assertTrue(new String(content, "UTF-8").endsWith("body of one"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void proxyManagerGivesRequestsAProxy() throws Exception {
		ProxyManager manager = new ProxyManager(new ByteArrayInputStream("10.0.0.1:3128\n 10.0.0.1 : 3128 \n".getBytes()),
				new ByteArrayInputStream(" example.test \n".getBytes()));
		assertFalse(manager.addProxy(new Proxy("10.0.0.1", 3128)));
		assertTrue(manager.addProxy(new Proxy("10.0.0.2", 8080)));
		// the proxy listed twice is held once, so it is gone once removed
		assertTrue(manager.removeProxy(new Proxy("10.0.0.1", 3128)));
		HttpRequest listed = HttpRequest.parser("http://example.test/");
		for (int i = 0; i < 20; i++) {
			assertTrue(manager.process(listed));
			assertEquals(new Proxy("10.0.0.2", 8080), listed.getProxy());
		}
		HttpRequest other = HttpRequest.parser("http://other.test/");
		assertFalse(manager.process(other));
		assertNull(other.getProxy());
		// with no proxy left, none is dispatched
		manager.removeProxy(new Proxy("10.0.0.2", 8080));
		assertFalse(manager.process(other, true));
	}
}
