/*
 * Drives one nonblocking HTTP fetch through reactor callbacks; the event is a Pair of the request
 * and its response, possibly a Triple that also carries a timer id. handleConnection finishes the
 * connect and registers for writing. handleWrite sends the request and registers for reading, and
 * handleRead appends incoming bytes to the response until end of stream. handleClose cancels the
 * timer, passes the response to the crawler's unregister, which answers every request with the
 * same key, and then runs the optional plugin. setCrawler must be called before connection,
 * timeout or close events arrive, because those callbacks use the crawler without a null check.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * 
 * @deprecated
 *
 */
@Deprecated
public class HttpCrawlerEventHandler implements EventHandler{
	
	private static Logger log = Logger.getLogger(HttpCrawlerEventHandler.class.getName());
	/**
	 * Read size for handlers built without an explicit size; it is set to 4096 in the static
	 * block, and a later change affects only handlers created afterwards.
	 */
	public static int defaultReadBuffer; 
	
	static {
		Appender apd;
		Layout l;
		
		apd = new ConsoleAppender();
		l = new SimpleLayout();
		((ConsoleAppender) apd).setLayout(l);
		((ConsoleAppender) apd).setWriter(new OutputStreamWriter(System.err));
		log.setLevel(Level.ALL);
		log.addAppender(apd);
		
		defaultReadBuffer = 4096;
	}
	
	/**
	 * Size of the ByteBuffer allocated on every handleRead call.
	 */
	private int readBuffer = defaultReadBuffer;
	/**
	 * Optional callback that handleClose runs with the finished HttpResponse.
	 */
	private PluginMethod pluginMethod = null;
	private HttpCrawlerBase crawler = null;
	
	protected final int getReadBuffer(){return readBuffer;}
	protected final void setReadBuffer(int i){readBuffer = i;}
	
	protected final PluginMethod getPluginMethod(){return pluginMethod;}
	protected final void setPluginMethod(PluginMethod m){pluginMethod = m;}
	
	public final HttpCrawlerBase getCrawler(){return crawler;}
	public final void setCrawler(HttpCrawlerBase c){crawler = c;}
	
	public HttpCrawlerEventHandler(){
		this(defaultReadBuffer);
	}
	
	public HttpCrawlerEventHandler(int rBuffer){
		this(rBuffer, null);
	}
	
	public HttpCrawlerEventHandler(int rBuffer, PluginMethod method){
		setReadBuffer(rBuffer);
		setPluginMethod(method);
	}
	
	/**
	 * Accepting connections plays no part in crawling; this does nothing and returns 0.
	 */
	public int handleAccept(SelectableChannel hnd, Object event,
			Reactor reactor) {
		return 0;
	}

	/**
	 * 需要提供同步机制
	 */
	public int handleTimeout(TimeValue tv, Object event, Reactor reactor) {
		// Here the event is a Pair of the channel and the usual request/response pair, unlike in
		// the other callbacks.
		Pair pair = (Pair)event;
		SocketChannel sc = (SocketChannel)pair.getFirst();
		Pair hrptPair = (Pair)pair.getSecond();
		HttpRequest hr = (HttpRequest)hrptPair.getFirst();
		
		// 在同步的操作下我们进行一系列的操纵
		synchronized(reactor.getReactorLock()){
			try{
				// A connection still pending at timeout counts as a connection error for the IP;
				// any other state counts as a success, which clears the IP's error record.
				if(sc.isConnectionPending() && !sc.isConnected())
				{
					crawler.notifyConnectionError(hr.getIpAddress());
				}
				else
					crawler.notifyConnectionSuccessed(hr.getIpAddress());
			}
			catch(Throwable e){
				log.error("HttpCrawlerEventhandler::handleTimeout(): when test channel's connected, something error happend: ", e);
			}
			
			// The channel leaves the reactor before handleClose finishes the request with whatever
			// bytes were read so far.
			if(reactor.unregister(sc, true)){	
				log.error("one request is timeout, and removed: " + hr.toString().replaceAll("\r\n", "").replaceAll("\n", ""));
			}
			
			//写一个超时的返回值回馈给调用的请求!
			handleClose(sc, pair.getSecond(), reactor);
		}
				
		return 0;
	}

	public int handleRead(SelectableChannel hnd, Object event, Reactor reactor) {
		Pair ptPair = (Pair)event;
		HttpResponse hrp = (HttpResponse)ptPair.getSecond();
		HttpRequest request = (HttpRequest)ptPair.getFirst();
		
		// -1 means no data has arrived yet, so the start time is stamped only on the first read.
		if(request.getTimeStartReceive() == -1)
		{
			request.setTimeStartReceive(System.currentTimeMillis());
		}
		
		SocketChannel sc = (SocketChannel)hnd;
		// A fresh buffer is allocated on each call, so a single call reads at most readBuffer
		// bytes.
		ByteBuffer bb = ByteBuffer.allocate(getReadBuffer());
		int bytesRead = 0;
		
		try{
			bytesRead = sc.read(bb);
			
			// End of stream marks the response complete. A return of -1 makes the reactor call
			// handleClose and unregister the channel.
			if (bytesRead == -1) {
				request.setTimeReceiveFinish(System.currentTimeMillis());
				
				log.info("request is: " + request + ", channel created to receive finished: " + (request.getTimeReceiveFinish() - request.getTimeChannelCreate()) + ", send finished to receive finished: " + (request.getTimeReceiveFinish() - request.getTimeSendFinishe()));
				return -1;
			}
		}
		catch(IOException e){
			// An I/O error ends the fetch the same way as end of stream, returning -1, but the
			// finish time is not stamped.
			return -1;
		}
		
		bb.flip();
		
		// A read of zero bytes leaves the response untouched.
		if(bb.limit() == 0)
			return 0;
		
//	将新读到的字节追加到已有内容之后
		int len = 0;
		len = hrp.getOriginalContent() != null ? hrp.getOriginalContent().length : 0;
		
		// Example: 10 bytes already held plus 5 new ones give a 15-byte array, with the new bytes
		// at offset 10.
		byte[] result = new byte[len + bb.limit()];
		if(len != 0)
			System.arraycopy(hrp.getOriginalContent(), 0, result, 0, hrp.getOriginalContent().length);			
//	由于进行了数据的拷贝导致数据冗余量的提升
		bb.get(result, len, bb.limit());
		hrp.setOriginalContent(result, false);
		
		bb.clear();
		return 0;
	}

	public int handleWrite(SelectableChannel hnd, Object event,
			Reactor reactor) {
		Pair pair = (Pair)event;
		HttpRequest hr = (HttpRequest)pair.getFirst();
		
		ByteBuffer buf = null;
		
		// The version and connection swap runs under the request's monitor, as in synchCrawler, so
		// the two swaps never interleave on one request.
		synchronized(hr)
		{
			
			String oldVersion;
			String oldConnection;
			
			oldVersion = hr.getVersion();
			oldConnection = hr.getConnection();
			
			hr.setVersion("HTTP/1.0");
			hr.setConnection("close");

			
			// The buffer holds the whole request, whatever the read buffer's size. A partial write
			// is treated as failure, not retried.
			buf = ByteBuffer.wrap(hr.getRequestString().getBytes());
			
			hr.setVersion(oldVersion);
			hr.setConnection(oldConnection);
		}
		try{
			int writeBuf = ((SocketChannel)hnd).write(buf);
			if(writeBuf != buf.limit())
			{
				log.error("send request fail!");
				return -1;
			}
			hr.setTimeSendFinishe(System.currentTimeMillis());
			// 请求发送完毕，继续等待响应
			reactor.register(hnd, this, SelectionKey.OP_READ, pair);
			return 1;
		}
		catch (IOException e)
		{
			log.error("write error: " + hr.getIpAddress() ,e);
			return -1;
		}
	}


	public int handleConnection(SelectableChannel hnd, Object event, Reactor reactor) {
		Pair pair = (Pair) event;
		HttpRequest hr = (HttpRequest)pair.getFirst();
		SocketChannel sch = (SocketChannel)hnd;
			
		// If no connect is pending, finishConnect and the write registration are skipped, and the
		// IP is still reported as a success.
		if(sch.isConnectionPending()){
			try{
				sch.finishConnect();
				// 连接完成，准备发送请求
				reactor.register(hnd, this, SelectionKey.OP_WRITE, pair);
			}
			catch(Exception e)
			{
				log.error("connect error: " + hr.getIpAddress(), e);
				// A failed connect counts toward the IP's error total in notifyConnectionError.
				crawler.notifyConnectionError(hr.getIpAddress());
				return -1;
			}
		}
		
		crawler.notifyConnectionSuccessed(hr.getIpAddress());
		return 1;
	}

	public int handleClose(SelectableChannel hnd, Object event,
			Reactor reactor) {
		Pair pair = null;
		HttpRequest hr = null;
		HttpResponse hrp = null;
		Integer timerId = null;
		
		try{
			pair = (Pair)event;
			hr = (HttpRequest)pair.getFirst();
			hrp = (HttpResponse)pair.getSecond();
			
			try{
				// When the event is not a Triple the cast fails, the exception is swallowed, and
				// no timer is cancelled.
				timerId = (Integer)((Triple)pair).getThird();
			}
			catch(Exception e){
				
			}
			if(timerId != null)
				reactor.cancelTimer(timerId.intValue());
			
			byte[] content = hrp.getOriginalContent();			
			
			hrp.setOriginalContent(content);
			
			// The response is linked back to its request before unregister hands it to the waiting
			// requests.
			hrp.setRequest(hr);
		}
		catch(Throwable e){
			log.error("class cast or set request error!", e);
		}
		
		// A request removed by removeOneRequest ends here: its late answer does not reach the
		// plugin, and its key leaves the removed set.
		synchronized(crawler.getRemovedRequestSetLock()){
			if(crawler.getRemovedRequestSet().remove(hr.getKeyString()))
				return 0;
		}
		
		log.debug("will unregister a request from crawler, the request is: " + hr.toString().replaceAll("\r\n", "").replaceAll("\n", "") + ", response's valid is: " + hrp.isValid());
		try{
			// Failures in unregister and in the plugin are logged and not passed to the reactor;
			// this method always returns 0.
			crawler.unregister(hr, hrp);
		}
		catch(Exception e){
			log.error("unregister error!", e);
		}
		
		try{
			//如果有了指定插件则执行它
			if(getPluginMethod() != null)
				getPluginMethod().method(hrp);
		}
		catch(Throwable t){
			log.error("execute plugin method error: ", t);
		}
		
		return 0;
	}
}
