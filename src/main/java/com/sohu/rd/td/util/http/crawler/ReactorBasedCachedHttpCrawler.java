/*
 * Implements a CachedHttpCrawler driven by one Reactor whose event loop runs on its own thread,
 * started by the constructor. register blocks callers while size() has reached maxThroughput,
 * registers through the superclass, then passes the request to the flow controller if one is set,
 * or straight to enqueue. enqueue opens a socket channel and registers it for OP_CONNECT with the
 * event handler, attaching a Triple of request, fresh response and timer id, and schedules a
 * timeout timer when the request has one. A console controller service offers list and unregister
 * commands that work on the reactor's keys under the reactor lock.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.nio.EventHandler;
import com.sohu.rd.td.util.nio.Reactor;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.reference.Triple;
import com.sohu.rd.td.util.service.ConsoleControllerServiceTask;
import com.sohu.rd.td.util.service.ServiceTaskBasedAcceptorService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Set;

/**
 * <code>ReactorBasedCachedHttpCrawler</code><b></b>
 * <p>本类是基于{@link com.sohu.rd.td.util.nio.Reactor Reactor}的CachedHttpCrawler的实现类。</p>
 *
 * @deprecated
 */
@Deprecated
public class ReactorBasedCachedHttpCrawler extends CachedHttpCrawler
{
    /**
     * Both command handlers hold the reactor lock and iterate a clone of the key set, so they read
     * a stable snapshot while the event loop runs.
     */
    public class ReactorBasedCachedHttpCrawlerConsoleController
        extends ConsoleControllerServiceTask
    {
        private ReactorBasedCachedHttpCrawler crawler = null;

        public ReactorBasedCachedHttpCrawlerConsoleController(ReactorBasedCachedHttpCrawler owner)
        {
            crawler = owner;
        }

        public Object onCommandList(BufferedReader reader, BufferedWriter writer,
                                    Map values)
            throws IOException
        {
            synchronized (crawler.getReactor().getReactorLock()) {
                Set<SelectionKey> keySet = crawler.getReactor().keySetClone();
                
                for (SelectionKey key : keySet) {
                    SelectableChannel channel = key.channel();
                    Triple<HttpRequest, HttpResponse, Integer> att = (Triple<HttpRequest, HttpResponse, Integer>)key.attachment();

                    writer.write("channel code is: [" + channel.hashCode() + "]\r\n");
                    // Only the text from the first '[' of the channel's string form is printed.
                    writer.write("channel is: " + channel.toString().substring(channel.toString().indexOf('[')) + "\r\n");
                    // Line breaks are replaced with spaces so each request prints on one line.
                    writer.write("request is: " + att.getFirst().toString().replaceAll("\r", " ").replaceAll("\n", " ") + "\r\n");
                    writer.write("timer id is: " + att.getThird() + "\r\n\r\n");
                }
                
                writer.write("list finished.\r\n");
                writer.flush();
            }
            
            return null;
        }

        public Object onCommandUnregister(BufferedReader reader, BufferedWriter writer,
                                          Map values)
            throws IOException
        {
            int code = 0;
            
            try {
                // A missing or non-numeric code leaves 0, which is answered with the usage text.
                code = Integer.parseInt((String)values.get("code"));
            } catch (Exception e) {
                // do nothing
            }

            if (code == 0) {
                writer.write("usage: unregister<CR><LF>code: <Channel Code><CR><LF><CR><LF>\r\n");
                writer.flush();
                return null;
            }
            
            synchronized (crawler.getReactor().getReactorLock()) {
                boolean found = false;
                Set<SelectionKey> keySet = crawler.getReactor().keySetClone();
                
                for (SelectionKey key : keySet) {
                    SelectableChannel channel = key.channel();
                    Triple<HttpRequest, HttpResponse, Integer> att = (Triple<HttpRequest, HttpResponse, Integer>)key.attachment();

                    // Channels are matched by hashCode, and every key whose channel hash equals
                    // code is handled.
                    if (channel.hashCode() == code) {
                        found = true;
                        // a request sent without a crawler timeout has no timer to cancel
                        if (att.getThird() != null) {
                            crawler.getReactor().cancelTimer(att.getThird().intValue());
                        }
                        EventHandler handler = crawler.getReactor().getEventHandler(channel);
                        
                        if (handler != null) {
                            writer.write("start remove channel: " + code + "\r\n");
                            // The removal is done by calling handleTimeout with the same Pair of
                            // channel and Triple that enqueue schedules with the timer, so it
                            // takes the same path as a timeout.
                            handler.handleTimeout(null, new Pair<SocketChannel, Triple<HttpRequest, HttpResponse, Integer>>((SocketChannel)channel, att), crawler.getReactor());
                            writer.write("remove channel: " + code + " finished\r\n");
                        } else {
                            writer.write("channel: " + code + "'s handler is not exist!\r\n");
                        }
                    }
                }
                
                if (found == false) {
                    writer.write("channel: " + code + " is not found" + "\r\n");
                }
                
                writer.flush();
            }
            
            return null;
        }
    }
    
    /** default value is 1024 */
    public static int defaultMaxThroughput = 1024;
    /**
     * This handler is shared: each constructor that receives it calls setCrawler(this) on it, so
     * it points to the most recently constructed crawler.
     */
    public static HttpCrawlerEventHandler defaultEventHandler = new HttpCrawlerEventHandler();

    /**
     * creating an instance
     *
     * @throws IOException
     */
    public ReactorBasedCachedHttpCrawler(Cache cache) throws IOException
    {
        this(cache, defaultEventHandler);
    }

    /**
     * creating an instance
     *
     * @param handler event handler.
     * @throws IOException
     */
    public ReactorBasedCachedHttpCrawler(Cache cache, HttpCrawlerEventHandler handler) throws IOException
    {
        this(cache, handler, defaultMaxThroughput);
    }

    /**
     * creating an instance
     *
     * @param maxThroughput max throughput.
     * @throws IOException
     */
    public ReactorBasedCachedHttpCrawler(Cache cache, HttpCrawlerEventHandler handler, int maxThroughput)
        throws IOException
    {
        this(cache, handler, maxThroughput, 5);
    }

    /**
     * creating an instance
     *
     * @param nGroups the cache size
     * @throws IOException
     */
    public ReactorBasedCachedHttpCrawler(Cache cache, HttpCrawlerEventHandler handler, int maxThroughput, int nGroups)
        throws IOException
    {
        this(cache, handler, maxThroughput, nGroups, "2005-10-22 00:00:00");
    }

    /**
     * creating an instance
     *
     * @param nGroups the cache size
     * @throws IOException
     */
    public ReactorBasedCachedHttpCrawler(Cache cache, HttpCrawlerEventHandler handler, int maxThroughput, int nGroups, String timeString)
        throws IOException
    {
        // The reactor is opened and the handler linked to this crawler before the event loop
        // thread starts, and the crawler is marked open only after the thread has started.
        super(cache, nGroups, timeString);

        setMaxThroughput(maxThroughput);
        getReactor().open();
        setHandler(handler);
        getHandler().setCrawler(this);

        Thread thread = new Thread("ReactorBasedCachedHttpCrawler") {
                public void run()
                {
                    getReactor().startEventLoop();
                }
            };

        thread.start();
        setOpen(true);
        
        // The console controller service is created last, after the crawler is already open.
        consoleControllerService = new ServiceTaskBasedAcceptorService(new ReactorBasedCachedHttpCrawlerConsoleController(this), 65001, true);
    }
    
    protected boolean register(HttpRequest request, long priority, boolean isEnQueue)
        throws Exception
    {
        boolean result = true;

        // Callers wait on the size lock while size() is at least maxThroughput, checking again
        // after each wakeup. With maxThroughput 2 and size 2 the caller waits; at size 1 it
        // registers.
        synchronized (getSizeLock()) {
            while (getMaxThroughput() <= size()) {
                try {
                    // 检查容量是否达到最大容量，如果达到宁愿让调用这不断尝试get.
                    // 也不愿意在这儿depend by resource，
                    // 为了不影响其他request的抓去,当在这儿wait的时候,resource肯定是够的
                    // 肯定会不断地有response解锁到这儿执行
                    log.info("crawler's size is: " + size() + ", i will wait");
                    getSizeLock().wait();
                } catch (InterruptedException e) {
                    // an interrupted caller stops waiting, and the request is not registered
                    throw e;
                }
            }
            // The superclass is called with isEnQueue false, so it does not enqueue; enqueuing
            // happens below, outside the size lock.
            result = super.register(request, priority, false);
        }

        if (isEnQueue && result) {
            log.debug("request need to be enqueue ! ");
            if (flowController != null) {
                // The flow controller receives the request together with its priority.
                flowController.send(new HttpCrawlerBase.Request(request, priority));
            } else {
                enqueue(request, priority);
            }
        }

        return result;
    }

    protected void enqueue(HttpRequest request, long priority)
    {
        SocketChannel channel = null;

        try {
            channel = Reactor.createChannel(request.getIpAddress(),
                                            request.getPort());
        } catch (Exception e) {
            log.error("error in create channel: ", e);
            // the request ends with an empty response, as when registering fails below
            try {
                // When the channel cannot be created, the request is unregistered with a null
                // response, as on a registration failure.
                unregister(request, null);
            } catch (Throwable t) {
                log.error("unregister request from crawler error", t);
            }
            return;
        }

        Triple<HttpRequest, HttpResponse, Integer> pair = new Triple<HttpRequest, HttpResponse, Integer>();
        pair.setFirst(request);
        pair.setSecond(new HttpResponse());

        // 获得channel创建的时间
        request.setTimeChannelCreate(System.currentTimeMillis());

        try {
            getReactor().register(channel, getHandler(),
                                  SelectionKey.OP_CONNECT, pair);

            // trying to schedule timer.
            if (request.getCrawlerTimeout() != null) {
                log.info("this request's timeout is:" +
                         request.getCrawlerTimeout() + ", request is: " +
                         request.toString().replaceAll("\r\n", ""));

                int timer_id = 0;
                // Requests with a usable proxy get twice the timeout seconds with the nanoseconds
                // unchanged, so 3 s and 500 ns becomes 6 s and 500 ns.
                if ((request.getProxy() != null) &&
                    (request.getProxy().getIpAddress() != null) &&
                    (request.getProxy().getPort() > 0)) {
                    timer_id = getReactor().scheduleTimer(getHandler(),
                                                          new Pair(channel, pair),
                                                          new TimeValue(request.getCrawlerTimeout().
                                                                        sec() * 2L,
                                                                        request.getCrawlerTimeout().
                                                                        nanos()));
                } else {
                    timer_id = getReactor().scheduleTimer(getHandler(),
                                                          new Pair(channel, pair),
                                                          request.getCrawlerTimeout());
                }

                // The timer id is kept in the Triple so the console unregister command can cancel
                // the timer.
                pair.setThird(new Integer(timer_id));
            } else {
                log.info("this request's timeout is null, request is: " +
                         request.toString().replaceAll("\r\n", ""));
            }
        } catch (Throwable cce) {
            // Any Throwable while registering the channel or scheduling the timer closes the
            // channel and unregisters the request with a null response.
            log.error("register channel to reactor error", cce);
            try {
                channel.close();
            } catch (IOException e) {
            }
            
            // someting is wrong
            try {
                unregister(request, null);
            } catch (Throwable e) {
                log.error("unregister request from crawler error", e);
            }
        }
    }

    public HttpRequest [] close() throws Exception
    {
        // The event loop is ended and the console service closed before the superclass close.
        getReactor().endEventLoop();
        consoleControllerService.close();
        
        return super.close();
    }

    public final int getMaxThroughput()
    {
        return maxThroughput;
    }

    public final void setMaxThroughput(int maxThroughput)
    {
        this.maxThroughput = maxThroughput;
    }

    public final Reactor getReactor()
    {
        return reactor;
    }

    protected final HttpCrawlerEventHandler getHandler()
    {
        return handler;
    }

    protected final void setHandler(HttpCrawlerEventHandler handler)
    {
        this.handler = handler;
    }

    private int maxThroughput = defaultMaxThroughput;
    /**
     * The reactor is created with the instance and opened in the constructor before it is used.
     */
    private Reactor reactor = new Reactor();
    private HttpCrawlerEventHandler handler = null;
    private ServiceTaskBasedAcceptorService consoleControllerService = null;
}
