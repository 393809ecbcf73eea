/*
 * Worker task that fetches each queued TCPRequest over a plain blocking socket and reports the
 * result back to its crawler. Sockets and their buffered streams are cached per worker thread
 * number and ip:port pair, so one thread reuses its connection to an address across requests until
 * the stream ends, an attempt fails, or svcclose closes that thread's sockets. worker calls
 * synchCrawler up to retryAccount times, then passes the response to the crawler's unregister,
 * which delivers it to every request sharing the key, and finally to this task's own plugin
 * method.
 */
package com.sohu.rd.td.util.nio.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public final class TCPCrawlerTask extends Task {
	public static final int defaultSynchCrawlerBufferSize = 4096;

	/**
	 * Total attempts per request in worker, counting the first one.
	 */
	public final static int retryAccount = 5;

	private static Logger log = Logger.getLogger(TCPCrawlerTask.class.getName());

	static {
		// Console appender to standard error on the class logger; no level is set here.
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender)
		        .setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
	}


	/**
	 * Keyed by (worker thread number, ip:port) and wrapped as a synchronized map, so calls for
	 * different thread numbers can use it at the same time.
	 */
	private final Map<Pair<Integer, String>, Triple<Socket, BufferedInputStream, BufferedOutputStream>> socketStreampMap = Collections
	        .synchronizedMap(new HashMap<Pair<Integer, String>, Triple<Socket, BufferedInputStream, BufferedOutputStream>>());

	private PluginMethod pluginMethod = null;

	/**
	 * Receives unregister for every finished request.
	 */
	private TCPCrawlerBase crawler = null;

	protected final PluginMethod getPluginMethod() {
		return pluginMethod;
	}

	protected final void setPluginMethod(PluginMethod pluginMethod) {
		this.pluginMethod = pluginMethod;
	}

	protected TCPCrawlerBase getCrawler() {
		return crawler;
	}

	public void setCrawler(TCPCrawlerBase crawler) {
		this.crawler = crawler;
	}

	public TCPCrawlerTask() {

	}

	public TCPCrawlerTask(TCPCrawlerBase crawler) {
		setCrawler(crawler);
	}

	public TCPCrawlerTask(TCPCrawlerBase crawler, PluginMethod pluginMethod) {
		setCrawler(crawler);
		setPluginMethod(pluginMethod);
	}

	@Override
	public synchronized void svcclose(int thread_num) {
		// Keys are copied to an array first so entries can be removed while walking them. The
		// socket and each stream are closed separately, with errors ignored, so one failed close
		// doesn't keep the others open.
		Pair<Integer, String>[] pairArray = (Pair<Integer, String>[]) socketStreampMap
		                                  .keySet().toArray(
		                                                    new Pair[socketStreampMap
		                                                                        .size()]);
		for (Pair<Integer, String> pair : pairArray) {
			if (   pair.getFirst().intValue() == thread_num) {
				Triple<Socket, BufferedInputStream, BufferedOutputStream> triple = socketStreampMap
				                  .remove(pair);
				if (triple != null) {
					try {
						if(triple.getFirst() != null) {
							triple.getFirst().close();
						}
					} catch(Exception e) {

					}
					try {
						if(triple.getSecond() != null) {
							triple.getSecond().close();
						}
					} catch(Exception e) {

					}
					try {
						if(triple.getThird() != null) {
							triple.getThird().close();
						}
					} catch(Exception e) {

					}
				}
			}
		}
	}

	@Override
	public boolean svcinit(int thread_num) {
		return true;
	}

	public final TCPResponse synchCrawler(TCPRequest request, int thread_num)
	        throws UnknownHostException, IOException {
		return synchCrawler(request, defaultSynchCrawlerBufferSize, thread_num);
	}

	public final TCPResponse synchCrawler(TCPRequest request,
	                                      int crawlerBufferSize, int thread_num)
	        throws UnknownHostException, IOException {
		Socket targetSocket = null;
		BufferedInputStream tbr = null;
		BufferedOutputStream tbos = null;

		// Replaced by a larger copy on each read, so the response always holds everything read so
		// far.
		byte[] array = new byte[0];

		TCPResponse response = request.generateTCPResponse();

		String key = request.getIpAddress() + ":" + request.getPort();

		// This thread's connection for the address, created on first use and kept in the map for
		// later requests.
		Pair<Integer, String> pair = new Pair<Integer, String>(Integer.valueOf(thread_num), key);

		Triple<Socket, BufferedInputStream, BufferedOutputStream> triple = socketStreampMap
		                  .get(pair);

		if (triple == null) {
			// A connect failure throws before anything is stored in the map.
			targetSocket = new Socket(request.getIpAddress(), request.getPort());
			tbr = new BufferedInputStream(targetSocket.getInputStream());
			tbos = new BufferedOutputStream(targetSocket.getOutputStream());
			triple = new Triple<Socket, BufferedInputStream, BufferedOutputStream>(
			                                                                       targetSocket,
			                                                                       tbr,
			                                                                       tbos);
			socketStreampMap.put(pair, triple);
		} else {
			tbr = triple.getSecond();
			tbos = triple.getThird();
		}

		// Set on every call, even when a cached socket is reused.
		request.setTimeChannelCreate(System.currentTimeMillis());

		synchronized(request) {
			byte[] content = request.getRequestBytes();
			tbos.write(content);
			// The stream is buffered, so without flush the bytes could stay in the buffer while
			// the read below blocks.
			tbos.flush();
			request.setTimeSendFinishe(System.currentTimeMillis());
		}

		byte[] tempArray = new byte[crawlerBufferSize];

		int count = 0;

		// Reads until the peer ends the stream or the data ends in two line feeds; otherwise read
		// blocks, as no socket timeout is set here.
		while ((count = tbr.read(tempArray)) != -1) {
			// The start time is set once, on the first read, while it still holds -1.
			if (request.getTimeStartReceive() == -1)
				request.setTimeStartReceive(System.currentTimeMillis());

			byte[] newArray = new byte[array.length + count];

			System.arraycopy(array, 0, newArray, 0, array.length);
			System.arraycopy(tempArray, 0, newArray, array.length, count);
			array = newArray;
			response.setOriginalContent(array);

			// two consecutive line feeds end the response
			if (array.length > 2 && array[array.length - 1] == 10 && array[array.length - 2] == 10) {
				break;
			}
		}

		request.setTimeReceiveFinish(System.currentTimeMillis());

		// A socket whose stream has ended is dropped. Ended before any answer, the try fails, so
		// that the next try connects again.
		if (count == -1) {
			dropSocket(pair);
			if (array.length == 0) {
				throw new IOException("connection closed by " + key);
			}
		}

		return response;
	}

	/**
	 * Removes and closes a socket that failed, so that the next try connects again.
	 */
	private void dropSocket(Pair<Integer, String> pair) {
		Triple<Socket, BufferedInputStream, BufferedOutputStream> triple = socketStreampMap
		                  .remove(pair);
		if (triple != null) {
			try {
				triple.getFirst().close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void worker(MessageBlock mb, int thread_num) {
		TCPRequest request = (TCPRequest) mb.obj();

		TCPResponse response = null;

		int tryAccount = 0;

		// A failed attempt drops its socket and is retried up to retryAccount times in total. If
		// every attempt throws, the request ends with an empty response of its own kind.
		while (tryAccount < retryAccount) {
			tryAccount++;

			try {
				response = synchCrawler(request, thread_num);
			} catch (Exception ioe) {
				log.error("crawler error : ", ioe);
				dropSocket(new Pair<Integer, String>(Integer.valueOf(thread_num), request.getIpAddress() + ":" + request.getPort()));
				continue;
			}

			// A non-null response ends the loop at the first attempt that doesn't throw.
			if (response != null) {
				break;
			}
		}

		if (response == null) {
			response = request.generateTCPResponse();
		}
		// Links the response back to its request before it is handed on.
		response.setRequest(request);

		try {
			// Delivers the response to every request registered under this key and frees its
			// host:port count; errors are logged so that the plugin below still runs.
			getCrawler().unregister(request, response);
		} catch (Exception e) {
			log.error("unregister error!", e);
		}

		try {
			// This plugin gets the response once per fetch, while the crawler's plugin gets each
			// finished request.
			if (getPluginMethod() != null) {
				getPluginMethod().method(response);
			}
		} catch (Throwable t) {
			log.error("execute plugin method error: ", t);
		}
	}
}
