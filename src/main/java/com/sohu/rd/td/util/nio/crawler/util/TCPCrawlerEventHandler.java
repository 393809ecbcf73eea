package com.sohu.rd.td.util.nio.crawler.util;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.nio.crawler.TCPCrawlerBase;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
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
 * <pre>
 * Default implementation of the event handler for {@link TCPCrawlerBase}.
 * {@link #handleRead(SelectableChannel, Object, Reactor)} appends the 
 * fetched bytes to the response, and 
 * {@link #handleClose(SelectableChannel, Object, Reactor)} finishes the 
 * response, unregisters the request from the crawler and then calls the 
 * optional {@link PluginMethod} with the response. The plugin method can be 
 * set by {@link #TCPCrawlerEventHandler(int, PluginMethod)}.
 * 
 * The handler also counts the connected channels, the read bytes and the 
 * written bytes.
 * </pre>
 * 
 * @see TCPCrawlerBase
 * @see TCPRequest
 * @see TCPResponse
 */
public class TCPCrawlerEventHandler implements EventHandler
{
	/**
	 * The static block below gives this logger a console appender on standard error and raises its
	 * level to ERROR, so the log.info calls in this class are dropped.
	 */
	private static Logger log = Logger.getLogger(TCPCrawlerEventHandler.class.
			getName());
	
	/**
	 * default read bytes while call read method.
	 */
	public static int defaultReadBuffer = 4096;
	private PluginMethod pluginMethod = null;
	private TCPCrawlerBase crawler = null;
	/**
	 * Each read and each write allocates a new buffer of this size; a request longer than it
	 * cannot be written in one call, because put() overflows the buffer.
	 */
	private int readBuffer = defaultReadBuffer;	
	/**
	 * 对收到的bytes后续的处理可以注册自定义插件处理的方法，参数为response，
	 * 在handleClose中调用。
	 */
	protected final PluginMethod getPluginMethod() 
	{
		return pluginMethod;
	}
	protected final void setPluginMethod(PluginMethod pluginMethod) 
	{
		this.pluginMethod = pluginMethod;
	}
	
	/**
	 * @return Returns the number of bytes to read from the socket at a time.
	 * @see #setReadBuffer
	 */
	protected final int getReadBuffer()
	{ return readBuffer; }
	/**
	 * Set the number of bytes to read from the socket at a time. The default is
	 * 4096.
	 * 
	 * @param readBuffer
	 *        The number of bytes to read from the socket at a time.
	 */
	protected final void setReadBuffer( final int readBuffer )
	{ this.readBuffer = readBuffer; }
	
	public final TCPCrawlerBase getCrawler() {
		return crawler;
	}
	public final void setCrawler(TCPCrawlerBase crawler) {
		this.crawler = crawler;
	}
	
	static
	{
		Appender a = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender)a).setLayout(layout);
		((ConsoleAppender)a).setWriter(new OutputStreamWriter(System.err));
		log.setLevel(Level.ERROR);
		log.addAppender(a);
	}
	
	/**
	 * Construct with defaults and no plug to process bytes fetched.
	 */
	public TCPCrawlerEventHandler()
	{ this(defaultReadBuffer); }
	
	/**
	 * Construct with <code>readBuffer</code> and no plug to process bytes 
	 * fetched.
	 */
	public TCPCrawlerEventHandler(int readBuffer)
	{ this.setReadBuffer(readBuffer); }
	
	/**
	 * @param pluginMethod 对收到的bytes后续的处理可以注册自定义插件处理的方法，
	 *        参数为{@link TCPResponse}。
	 */
	public TCPCrawlerEventHandler(int readBuffer, PluginMethod pluginMethod)
	{ 
		this.setReadBuffer(readBuffer);			
		this.setPluginMethod(pluginMethod);
	}

	/**
	 * @see com.sohu.rd.td.util.nio.EventHandler#handleAccept(java.nio.channels.SelectableChannel, java.lang.Object, com.sohu.rd.td.util.nio.Reactor)
	 */
	public int handleAccept(SelectableChannel channel, Object att,
			Reactor reactor)
	{
		// called rarely, if ever, on client side
		return 0;
	}

	/**
	 * <pre>
	 * Handle a timer timeout. Notifies the crawler about the connection state,
	 * unregisters the {@link SocketChannel} from the {@link Reactor}, because 
	 * the request is timeout, and then closes the request.
	 * </pre>
	 * 
	 * @param attachment {@link Pair} of the {@link SocketChannel} and the 
	 *        {@link Pair} of {@link TCPRequest} and {@link TCPResponse}.
	 */
	public int handleTimeout(TimeValue tv, Object attachment, 
			Reactor reactor)
	{
		// The timer attachment wraps the channel around the same request/response pair that the
		// read and write handlers receive.
		@SuppressWarnings("unchecked")
		Pair<SocketChannel, Pair<TCPRequest, TCPResponse>> event = 
			(Pair<SocketChannel, Pair<TCPRequest, TCPResponse>>)attachment;
		SocketChannel sc = event.getFirst();
		TCPRequest request = event.getSecond().getFirst();
		
		synchronized (reactor.getReactorLock())
		{
			// a still pending connection counts as a connection error
			try
			{
				// The crawler is told about the address here because a timed-out connect never
				// reaches handleConnection's notification.
				if (sc.isConnectionPending() && !sc.isConnected())
					this.crawler.notifyConnectionError(request.getIpAddress());
				else
					this.crawler.notifyConnectionSuccessed(request.
							getIpAddress());
			} catch (Throwable e)
			{
				log.error("HttpCrawlerEventhandler::handleTimeout(): when test" +
						" channel's connected, something error happend: ", e);
			}
			
			// remove the timed out channel from the reactor
			if (reactor.unregister(sc, true))
			{
				String url = null;
				if (request instanceof HttpRequest)
					url = ((HttpRequest)request)
							.getUrl();
				else
					url = request.toString().replaceAll("\r\n", "").
							replaceAll("\n", "");
				log.error("one request is timeout, and removed: "+url);
			}
		
			// Called in every case, even when unregister returned false, so the response is always
			// finished and handed to the crawler and plugin.
			handleClose( sc, event.getSecond(), reactor );
		}
		return 0;
	}
	
	/**
	 * @see com.sohu.rd.td.util.nio.EventHandler#handleRead(java.nio.channels.SelectableChannel, java.lang.Object, com.sohu.rd.td.util.nio.Reactor)
	 */
	
	/*
	 * 完成功能：
	 * 1. 接收全部的TCP字节流
	 * 2. 读取完毕数据后，在handleClose中对数据进行相应处理。
	 * 
	 * 输出的结果是未截取原始内容的、未解析HTTP头和内容的、仅接收到的TCP数据流。
	 */
	public int handleRead(SelectableChannel channel, Object attachment,
			Reactor reactor)
	{
		
		@SuppressWarnings("unchecked")
		Pair<TCPRequest, TCPResponse> event = 
			(Pair<TCPRequest, TCPResponse>)attachment;
		TCPResponse response = event.getSecond();
		TCPRequest request = event.getFirst();
		// -1 marks "not yet set", so only the first read of a response stamps the receive start
		// time.
		if (request.getTimeStartReceive() == -1)
			request.setTimeStartReceive(System.currentTimeMillis());
		SocketChannel sc = (SocketChannel)channel;
		ByteBuffer bb = ByteBuffer.allocate( this.getReadBuffer() );
		// end of stream or a read error closes the request
		try {
			
			// A return of -1 means the peer closed the stream; returning -1 asks the reactor to
			// close, which leads to handleClose.
			if ( sc.read( bb ) == -1 )
			{
				request.setTimeReceiveFinish(System.currentTimeMillis());
				log.info("request is: "+request+", channel created to receive " +
						"finished: "+(request.getTimeReceiveFinish() - 
								request.getTimeChannelCreate())+
						", send finished to receive finished: " + 
						(request.getTimeReceiveFinish() - request.
								getTimeSendFinishe()));
				return -1;
			}
		} catch ( IOException ex )
		{ 
			return -1; 
		}
		bb.flip();
		// A read of zero bytes is not end of stream; the channel stays registered for the next
		// read.
		if ( bb.limit() == 0 )
			return 0;
		synchronized (this)
		{
			this.totalReadBytes+=bb.limit();
		}
		
		int readedBefore = 0;
		if (response.getOriginalContent() != null)
			readedBefore = response.getOriginalContent().length;
		// The whole content is copied on every read, e.g. 10 reads of 4096 bytes copy
		// 4096+8192+...+40960 bytes in total.
		byte[] allRead = new byte[readedBefore+bb.limit()];
		if (readedBefore != 0)
			System.arraycopy(response.getOriginalContent(), 0, allRead, 0, 
					response.getOriginalContent().length);

		// append the newly read bytes after the content read before
		bb.get(allRead, readedBefore, bb.limit());
		// The false flag stores the bytes without the final processing that the one-argument
		// setter in handleClose applies.
		response.setOriginalContent(allRead, false);
		bb.clear();		
		return 0;
	}
	
	private long totalContectedChannels = 0;
	private long totalReadBytes = 0;
	private long totalWriteBytes = 0;
	/****
	 * <pre>
	 * 将所有计数清零。
	 * </pre>
	 */
	public synchronized void resetTotalCounts()
	{
		this.totalContectedChannels = 0;
		this.totalReadBytes = 0;
		this.totalWriteBytes = 0;
	}
	/***
	 * get values of counts
	 * @return {@link Triple} which values are of counts.
	 */
	public synchronized Triple<Long, Long, Long> getTotalCounts()
	{ return new Triple<Long, Long, Long>(this.totalContectedChannels, 
			this.totalReadBytes, this.totalWriteBytes); }
	/***
	 * get values of counts and reset counts's values
	 * @return {@link Triple} which values are of counts.
	 */
	public synchronized Triple<Long, Long, Long> getAndResetTotalCounts()
	{ 
		// Snapshot and reset happen under one lock so no count added in between is lost.
		Triple<Long, Long, Long> ret = new Triple<Long, Long, Long>(
				this.totalContectedChannels, this.totalReadBytes, 
				this.totalWriteBytes);
		this.resetTotalCounts();
		return ret;
	}
	
	public synchronized long getTotalContectedChannels() {
		return totalContectedChannels;
	}
	public synchronized void setTotalContectedChannels(
			long totalContectedChannels) {
		this.totalContectedChannels = totalContectedChannels;
	}
	public synchronized long getTotalReadBytes() {
		return totalReadBytes;
	}
	public synchronized void setTotalReadBytes(long totalReadBytes) {
		this.totalReadBytes = totalReadBytes;
	}
	public synchronized long getTotalWriteBytes() {
		return totalWriteBytes;
	}
	public synchronized void setTotalWriteBytes(long totalWriteBytes) {
		this.totalWriteBytes = totalWriteBytes;
	}
	
	/**
	 * @see com.sohu.rd.td.util.nio.EventHandler#handleWrite(java.nio.channels.SelectableChannel, java.lang.Object, com.sohu.rd.td.util.nio.Reactor)
	 */
	public int handleWrite(SelectableChannel channel, Object attachment,
			Reactor reactor)
	{
		@SuppressWarnings("unchecked")
		Pair<TCPRequest, TCPResponse> event = 
			(Pair<TCPRequest, TCPResponse>)attachment;
		TCPRequest request = event.getFirst();
		// the buffer holds the whole request, whatever the read buffer's size
		ByteBuffer bb = ByteBuffer.wrap(request.getRequestBytes());
		try
		{
			int writtenLen = ((SocketChannel)channel).write(bb);
			// A partial write is treated as failure; the rest of the request is not retried.
			if (writtenLen != bb.limit())
			{
				log.error("send request fail!");
				return -1;
			}
			synchronized (this)
			{
				this.totalWriteBytes+=bb.limit();
			}
			request.setTimeSendFinishe(System.currentTimeMillis());
			// After the whole request is sent the channel is re-registered with 1, the value this
			// handler uses for reading.
			reactor.register(channel, this, SelectionKey.OP_READ, attachment);
			return 1;
		} catch (IOException e)
		{
			log.error("write error: "+request.getIpAddress(), e);
			return -1;
		}
	}

	/**
	 * Complete a pending connection and register the channel for writing the
	 * request. The crawler is notified whether the connection succeeded.
	 * 
	 * @see com.sohu.rd.td.util.nio.EventHandler#handleConnection(java.nio.channels.SelectableChannel, java.lang.Object, com.sohu.rd.td.util.nio.Reactor)
	 */
	public int handleConnection(SelectableChannel channel, Object attachment,
			Reactor reactor)
	{
		@SuppressWarnings("unchecked")
		Pair<TCPRequest, TCPResponse> event = 
			(Pair<TCPRequest, TCPResponse>)attachment;
		TCPRequest request = event.getFirst();
		SocketChannel sc = (SocketChannel)channel;
		// A channel that is already connected skips the counters and just reports success.
		if (sc.isConnectionPending())
		{
			boolean haveException = false;
			
			// If we're in the middle of connecting, complete the connection
			//  and register the channel for writing the request
			try
			{
				sc.finishConnect();
				// 4 is the value this handler registers for writing the request.
				reactor.register(channel, this, SelectionKey.OP_WRITE, attachment);
			} catch (NoRouteToHostException nrthe)
			{
				String url = null;
				if (request instanceof HttpRequest)
					url = ((HttpRequest)request).
							getUrl();
				else
					url = request.toString().replaceAll("\r\n", "").
							replaceAll("\n", "");
				log.error("java.net.NoRouteToHostException: No route to " +
						"host: "+request.getIpAddress() +", request: "+url);
				haveException = true;
			} catch (ConnectException ce)
			{
				// failed to connect, reported to the crawler below without logging
				haveException = true;
			} catch (Exception e) 
			{
				log.error("connect error: "+request.getIpAddress(), e);
				haveException = true;
			}
			if (haveException)
			{
				crawler.notifyConnectionError(request.getIpAddress());
				return -1;
			}
			else
			{
				synchronized (this)
				{
					this.totalContectedChannels++;
				}
			}
		}
		crawler.notifyConnectionSuccessed(request.getIpAddress());
		return 1;
	}

	/**
	 * @see com.sohu.rd.td.util.nio.EventHandler#handleClose(java.nio.channels.SelectableChannel, java.lang.Object, com.sohu.rd.td.util.nio.Reactor)
	 */
	public int handleClose(SelectableChannel channel, Object attachment,
			Reactor reactor)
	{
		Pair<TCPRequest, TCPResponse> event = null;
		TCPRequest request = null;
		TCPResponse response = null;
		try {
			// The cast is unchecked; a wrong attachment type is logged below and request and
			// response stay null.
			event = (Pair<TCPRequest, TCPResponse>)attachment;
			request = event.getFirst();
			response = event.getSecond();
			Integer timerID = null;
			// the attachment carries a timer id only when it is a Triple
			try {
				// A Pair that is not a Triple throws here and is ignored, leaving no timer to
				// cancel.
				timerID = (Integer)((Triple)event).getThird(); 
			} catch (Exception e) {}
			if (timerID != null)
				reactor.cancelTimer(timerID.intValue());
			
			response.setRequest(request);
			byte[] content = response.getOriginalContent();
			// Setting the content again with the one-argument setter finishes the response from
			// the raw bytes gathered in handleRead.
			response.setOriginalContent(content);
		} catch (Throwable t) 
		{ 
			log.error("class cast or set request error!", t);
		}
		
		// If the cast above failed, request is null and this line throws.
		log.info("will unregister a request from crawler, "+
				"the request is: "+request.toString().replaceAll("\r\n", "").
				replaceAll("\n", "")+
				", response's valid is: "+response.isValid());
		try
		{
			crawler.unregister(request, response);
		} catch (Exception ex)
		{log.error("unregister error!", ex);}
		
		try {
			// The plugin runs after the crawler has unregistered the request; its failures are
			// logged and never reach the reactor.
			if (this.getPluginMethod() != null)
				this.getPluginMethod().method(response);
		} catch (Throwable t) { log.error("execute plugin method error: ", t); }
		
		return 0;
	}
}
