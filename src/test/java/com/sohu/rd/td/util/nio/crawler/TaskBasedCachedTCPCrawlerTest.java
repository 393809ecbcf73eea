/*
 * Drives a task-based crawler with plain text requests against small line servers that run on
 * loopback threads. The tests cover connection reuse within one thread, reconnecting after the
 * server closes, ending a refused request, passing throughput changes on to running Tasks, and a
 * plugin that hands responses to a Stream. line builds a request for one line of text. lineServer
 * counts connections and client closes in its two counters. pingThrice sends three lines one after
 * another and checks each exact answer.
 */
package com.sohu.rd.td.util.nio.crawler;

import static org.junit.Assert.*;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Stream;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.nio.TextTCPRequest;
import com.sohu.rd.td.util.nio.crawler.util.PutResponse2StreamMethod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TaskBasedCachedTCPCrawlerTest {
	/**
	 * The instance initializer sets the request text with a newline added, which the server's
	 * readLine needs in order to return; host and IP address are both set to loopback.
	 */
	static TextTCPRequest line(final String text, int port) {
		TextTCPRequest request = new TextTCPRequest() {
			{
				request = text + "\n";
			}
		};
		request.setHost("127.0.0.1");
		request.setIpAddress("127.0.0.1");
		request.setPort(port);
		return request;
	}

	/**
	 * A line server on 127.0.0.1 answering each line with "answer to LINE\n\n", closing the
	 * connection after each answer when once is set; counts[0] counts connections, counts[1] those
	 * the client closed.
	 */
	static ServerSocket lineServer(final AtomicInteger[] counts, final boolean once) throws Exception {
		// Port 0 picks a free port, and binding to the loopback address keeps the server local.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket socket = server.accept();
						counts[0].incrementAndGet();
						new Thread() {
							public void run() {
								try {
									BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
									OutputStream out = socket.getOutputStream();
									String request;
									while ((request = in.readLine()) != null) {
										out.write(("answer to " + request + "\n\n").getBytes());
										if (once)
											socket.close();
									}
									// Reached only when readLine returns null after the client
									// closed; any error, such as reading after the server's own
									// close, skips the count.
									counts[1].incrementAndGet();
								} catch (Exception e) {
								}
							}
						}.start();
					}
				} catch (Exception e) {
				}
			}
		};
		// A daemon thread never keeps the JVM alive; the accept loop ends when the server socket
		// is closed and accept throws.
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	static void pingThrice(TaskBasedCachedTCPCrawler crawler, int port) throws Exception {
		for (int i = 0; i < 3; i++) {
			TextTCPRequest request = line("ping " + i, port);
			// No crawler timeout and a ten-second wait, so each call returns once its answer has
			// arrived.
			crawler.sendOneRequest(request, null, 0, new TimeValue(10));
			assertEquals("answer to ping " + i + "\n\n", new String(request.getResponse().getOriginalContent()));
		}
	}

	@Test
	public void requestsToALineServerShareOneConnectionPerThread() throws Exception {
		AtomicInteger[] counts = { new AtomicInteger(), new AtomicInteger() };
		ServerSocket server = lineServer(counts, false);
		// With one thread, all three pings go over the same connection, so the server counts one
		// accept.
		TaskBasedCachedTCPCrawler crawler = new TaskBasedCachedTCPCrawler(1);
		pingThrice(crawler, server.getLocalPort());
		assertEquals(1, counts[0].get());
		// close ends the Tasks, whose threads close their connections
		crawler.close();
		long start = System.currentTimeMillis();
		while (counts[1].get() < 1 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(1, counts[1].get());
		server.close();
	}

	@Test
	public void aClosedConnectionIsOpenedAgainAndARefusedRequestEnds() throws Exception {
		AtomicInteger[] counts = { new AtomicInteger(), new AtomicInteger() };
		ServerSocket server = lineServer(counts, true);
		TaskBasedCachedTCPCrawler crawler = new TaskBasedCachedTCPCrawler(1);
		pingThrice(crawler, server.getLocalPort());
		// The server closes after every answer, so each ping needs a new connection: three
		// accepts.
		assertEquals(3, counts[0].get());
		server.close();

		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		TextTCPRequest refused = line("ping", closed.getLocalPort());
		crawler.sendOneRequest(refused, null, 0, new TimeValue(10));
		// The refused request still ends, its response content stays null, and it then leaves the
		// crawler.
		assertNull(refused.getResponse().getOriginalContent());
		long start = System.currentTimeMillis();
		while (crawler.size() != 0 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(0, crawler.size());
		crawler.close();
	}

	@Test
	public void throughputChangesReachTheRunningTasks() throws Exception {
		final List<Integer> counts = Collections.synchronizedList(new ArrayList<Integer>());
		Task task = new Task() {
			public void worker(MessageBlock mb, int thread_num) {
			}

			public void signal(int signal, int value) {
				counts.add(value);
			}
		};
		TaskBasedCachedTCPCrawler crawler = new TaskBasedCachedTCPCrawler(1);
		crawler.putTestObjectTask("127.0.0.1:7", task);
		crawler.setMaxThroughput("127.0.0.1:7", 4);
		crawler.setCommonMaxThroughput(6);
		assertEquals(java.util.Arrays.asList(4, 6), counts);
	}

	@Test
	public void streamPluginHandsResponsesToTheHeadTask() throws Exception {
		final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
		Task head = new Task() {
			public void worker(MessageBlock mb, int thread_num) {
				received.add(mb.obj());
				received.add(mb);
			}
		};
		head.open(Integer.valueOf(1));
		HttpRequest request = HttpRequest.parser("http://127.0.0.1/");
		HttpResponse response = new HttpResponse();
		request.setResponse(response);
		// The plugin wraps the request's response in a MessageBlock and puts it to the Stream
		// headed by the Task, whose worker records both the block's object and the block.
		new PutResponse2StreamMethod(new Stream(head)).method(request);
		long start = System.currentTimeMillis();
		while (received.size() < 2 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertSame(response, received.get(0));
		// the plugin releases its own reference, so the block goes back once the Task is done
		MessageBlock block = (MessageBlock) received.get(1);
		while (block.refCount() != 0 && System.currentTimeMillis() - start < 5000)
			Thread.sleep(5);
		assertEquals(0, block.refCount());
		head.signal(0);
	}
}
