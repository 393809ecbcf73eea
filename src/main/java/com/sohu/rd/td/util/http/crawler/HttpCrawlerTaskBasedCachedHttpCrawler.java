/*
 * Provides a CachedHttpCrawler that gives queued requests to an HttpCrawlerTask worker pool
 * instead of fetching them itself. The shorter constructors fill in defaults of 5 groups and
 * defaultThreadCount threads. The full constructor opens the worker with nThreads threads and
 * marks the crawler open only when open returns 0. enqueue wraps each request in a pooled
 * MessageBlock and puts it without waiting, and close signals and joins the workers before the
 * superclass close.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.util.List;

/**
 * <code>HttpCrawlerTaskBasedCachedHttpCrawler</code> 是 CachedHttpCrawler 的一个子类，它利用
 * HttpCrawlerTask作为异步抓取处理器
 *
 * @see HttpCrawlerTask
 * @see CachedHttpCrawler
 *
 * @deprecated
 */
@Deprecated
final public class HttpCrawlerTaskBasedCachedHttpCrawler extends CachedHttpCrawler
{
    public static final int defaultThreadCount = 2;

    public HttpCrawlerTaskBasedCachedHttpCrawler(Cache cache)
    {
        this(cache, 5);
    }

    public HttpCrawlerTaskBasedCachedHttpCrawler(Cache cache, int nGroups)
    {
        this(cache, nGroups, "2005-10-22 00:00:00");
    }

    public HttpCrawlerTaskBasedCachedHttpCrawler(Cache cache, int nGroups, String executeTime)
    {
        this(cache, nGroups, executeTime, defaultThreadCount);
    }

    public HttpCrawlerTaskBasedCachedHttpCrawler(Cache cache, int nGroups, String executeTime, int nThreads)
    {
        super(cache, nGroups, executeTime);

        setNThreads(nThreads);
        setWorker(new HttpCrawlerTask(this));

        // A nonzero return from open leaves the crawler not marked open.
        if (getWorker().open(new Integer(getNThreads())) == 0) {
            setOpen(true);
        }
    }

    public HttpRequest[] close()
        throws Exception
    {
        // The workers are signalled and joined first, so no worker is still handling a request
        // while the superclass closes.
        getWorker().signal(0);
        getWorker().join();

        return super.close();
    }

    protected void enqueue(HttpRequest request, long priority)
    {
        // The block comes from UnUseList by class name and is released as soon as put returns,
        // whatever put returned.
        MessageBlock block = (MessageBlock) UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock");

        block.init(request);
        block.msgPriority(priority);

        int ret = 0;
        ret = getWorker().put(block, TimeValue.zero);
        block.release();

        // When put returns zero or less, no worker will handle the request, so it is removed from
        // the list stored under its key string in the registration table.
        if (ret <= 0) {
            ((List)getRegTable(request).get(request.getKeyString())).remove(request);
        }
    }

    private final HttpCrawlerTask getWorker()
    {
        return worker;
    }

    private final void setWorker(HttpCrawlerTask worker)
    {
        this.worker = worker;
    }

    private final int getNThreads()
    {
        return nThreads;
    }

    private final void setNThreads(int threads)
    {
        this.nThreads = threads;
    }

    private int nThreads = defaultThreadCount;
    private HttpCrawlerTask worker = null;
}
