/*
 * Runs a cached crawler on its own Reactor, whose event loop is started on a separate thread at
 * construction, and whose channel events go to a TCPCrawlerEventHandler bound back to this
 * crawler. Each enqueued request gets a connecting channel registered with a Triple of the
 * request, a freshly generated response and a timer id. When the request has a timeout, a timer
 * carrying the channel and that same Triple is scheduled as well. Any failure while setting up
 * unregisters the request with a null response, so the parent's unregister neither writes nor
 * removes a cache entry for it.
 */
package com.sohu.rd.td.util.nio.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.nio.Reactor;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.nio.crawler.util.ReactorBasedCachedTCPCrawlerConsoleController;
import com.sohu.rd.td.util.nio.crawler.util.TCPCrawlerEventHandler;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * <p>基于{@link Reactor}的带cache的TCP爬虫，channel上的事件由
 * {@link TCPCrawlerEventHandler}处理，事件循环在单独的线程中运行。</p>
 */


public class ReactorBasedCachedTCPCrawler extends CachedTCPCrawler
{
  /**
   * Created with the crawler but only usable after open() in the constructor; the loop thread and
   * every enqueue share this one instance.
   */
  private Reactor reactor = new Reactor();

  private TCPCrawlerEventHandler handler = null;


  public ReactorBasedCachedTCPCrawler(Cache cache) throws IOException
  {
    this(cache, "Unknown Reactor Based Cached TCP Crawler #" + number.incAndGetValue());
  }

  public ReactorBasedCachedTCPCrawler(Cache cache, String name) throws IOException
  {
    this(cache, name, new TCPCrawlerEventHandler());
  }

  /**
   * @param cache Cache
   * @param name String
   * @param handler TCPCrawlerEventHandler
   * @throws IOException
   */
  public ReactorBasedCachedTCPCrawler(Cache cache, String name, TCPCrawlerEventHandler handler) throws
      IOException
  {
    this(cache, name, handler, 2048);
  }

  /**
   * @param cache Cache
   * @param name String
   * @param commonMaxThroughput int
   * @param handler TCPCrawlerEventHandler
   * @throws IOException
   */
  public ReactorBasedCachedTCPCrawler(Cache cache, String name, TCPCrawlerEventHandler handler,
                                      int commonMaxThroughput) throws IOException
  {
    this(cache, name, handler, commonMaxThroughput, 5);
  }

  public ReactorBasedCachedTCPCrawler(Cache cache, String name, TCPCrawlerEventHandler handler,
                                      int commonMaxThroughput, int nGroups_per_query) throws
      IOException
  {
    this(cache, name, handler, commonMaxThroughput, nGroups_per_query, defaultExecuteTime);
  }

  /**
   * @param cache Cache
   * @param name String
   * @param handler TCPCrawlerEventHandler
   * @param commonMaxThroughput int
   * @param nGroups_per_query int
   * @param executeTime String
   * @throws IOException
   */
  public ReactorBasedCachedTCPCrawler(Cache cache, String name, TCPCrawlerEventHandler handler,
                                      int commonMaxThroughput, int nGroups_per_query,
                                      String executeTime) throws IOException
  {
    super(cache, nGroups_per_query, executeTime, name, commonMaxThroughput);
    this.setHandler(handler);
    // The handler is linked back to this crawler, so it must be set before this call; getHandler()
    // would otherwise return null here.
    this.getHandler().setCrawler(this);

    // The reactor is opened before the loop thread starts, and the crawler is marked open only at
    // the end, so sends made through the parent's cachedSendOneRequest throw NotActiveException
    // until setup finishes.
    this.getReactor().open();
    ReactorBasedCachedTCPCrawlerConsoleController.getInstance().registerCrawler(this);
    (new Thread("ReactorBasedCachedHttpCrawler")
    {
      public void run()
      {
        getReactor().startEventLoop();
      }
    }).start();
    this.setOpen(true);
  }

  /**
   * <p>为request创建channel并注册到reactor进行通信，如果设置了超时时间，同时注册定时器。
   * 出错时把该request从crawler中注销。</p>
   */
  protected void enqueue(TCPRequest request, long priority)
  {
    // A request with this address gets no channel; it is unregistered at once with no response.
    if (request.getIpAddress().equals("0.0.0.0"))
    {
      try
      {
        unregister(request, null);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return;
    }

    SocketChannel channel = null;
    try
    {
      // If creation throws, channel stays null and the request is already unregistered, so the
      // null check below only has to return.
      channel = Reactor.createChannel(request.getIpAddress(), request.getPort());
    }
    catch (Throwable t)
    {
      log.error("error in create channel: ", t);
      try
      {
        unregister(request, null);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    if (channel == null)
    {
      return;
    }

    //把request、response和timer_id这三个对象绑定在一起，第三个元素是timer_id
    Triple<TCPRequest, TCPResponse, Integer> pair = new Triple<TCPRequest, TCPResponse, Integer>();
    pair.setFirst(request);
    pair.setSecond(request.generateTCPResponse());
    // Stamped before registration, so the creation time is set by the time the reactor thread
    // handles the channel's events.
    request.setTimeChannelCreate(System.currentTimeMillis());
    try
    {
      this.getReactor().register(channel, getHandler(), SelectionKey.OP_CONNECT,
                                 pair);
      if (request.getCrawlerTimeout() != null)
      {
        log.info("this request\'s timeout is:" + request.getCrawlerTimeout() +
                 ", request is: " + request.toString().replaceAll("\r\n", ""));
        int timer_id = 0;
        // With a proxy the seconds are doubled and the nanos kept, e.g. a timeout of 10 s and 500
        // ns becomes 20 s and 500 ns.
        if (request.isUseProxy() == true)
        {
          //使用代理时超时时间加倍
          timer_id = this.getReactor().scheduleTimer(getHandler(),
                                                     new Pair<SocketChannel, Triple<TCPRequest,
                                                     TCPResponse, Integer>>(channel, pair),
                                                     new TimeValue(request.
                                                                   getCrawlerTimeout().sec() * 2L,
                                                                   request.getCrawlerTimeout().nanos()));
        }
        else
        {
          timer_id = this.getReactor().scheduleTimer(getHandler(),
                                                     new Pair<SocketChannel, Triple<TCPRequest,
                                                     TCPResponse, Integer>>(channel, pair),
                                                     request.getCrawlerTimeout());
        }
        // Stored only when a timer was scheduled; without a timeout the third element stays unset.
        pair.setThird(timer_id);
      }
      else
      {
        log.info("this request\'s timeout is null, request is: " +
                 request.toString().replaceAll("\r\n", ""));
      }
    }
    catch (Throwable cce)
    {
      // If registration or timer scheduling fails, the request is unregistered with no response,
      // and the channel is closed.
      log.error(
          "register channel to reactor error",
          cce);
      try
      {
        // The channel is closed first and a close failure is ignored, so the request is still
        // unregistered below.
        channel.close();
      }
      catch (IOException ex)
      {
      }
      try
      {
        unregister(request, null);
      }
      catch (Throwable ex)
      {
        log.error("unregister request from crawler error", ex);
      }
    }
  }

  public TCPRequest[] close() throws Exception
  {
    // The event loop is ended and the crawler dropped from the console controller before the
    // parent's close runs.
    this.getReactor().endEventLoop();
    ReactorBasedCachedTCPCrawlerConsoleController.getInstance().unRegisterCrawler(this);
    return super.close();
  }


  public final Reactor getReactor()
  {
    return reactor;
  }

  public final TCPCrawlerEventHandler getHandler()
  {
    return handler;
  }

  protected final void setHandler(TCPCrawlerEventHandler handler)
  {
    this.handler = handler;
  }
}
