/*
 * Wraps the JDK's built-in HTTP server for tests: the constructor binds a loopback port, installs
 * one handler for every path and starts serving, so the server answers as soon as it is made. port
 * and url read the bound port back, and stop shuts it down.
 */
package com.sohu.rd.td.util.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test HTTP server on 127.0.0.1: /page/NAME answers "body of NAME", /missing 404, /slow never
 * answers; it counts the requests it gets.
 */
public class LocalHttpServer {
	public final HttpServer server;
	/**
	 * Counts every request that reaches the handler, including 404 and slow ones.
	 */
	public final AtomicInteger hits = new AtomicInteger();

	public LocalHttpServer() throws IOException {
		// Port 0 lets the system pick a free port; 50 is the backlog of waiting connections.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		// A cached pool starts threads as needed, so a /slow request sleeping 30 seconds does not
		// hold up others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/slow")) {
				try {
					// An interrupt only ends the sleep early; the answer is still sent.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
				}
			}
			// The body names the last path segment: /page/one gives body of one, and the root path
			// gives body of with nothing after.
			byte[] body = ("body of " + path.substring(path.lastIndexOf('/') + 1)).getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// The body's length is given, so the body is sent with a fixed length.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}
}
