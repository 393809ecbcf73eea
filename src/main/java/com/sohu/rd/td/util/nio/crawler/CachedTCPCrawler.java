package com.sohu.rd.td.util.nio.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.reference.Triple;

import java.io.NotActiveException;

/**
 * 该类扩展了TCPCrawlerBase，支持把请求的响应写入cache以及从cache中查询响应的功能。
 * cache中以{@link TCPRequest#getKeyString()}（去掉回车换行后）作为key保存请求，
 * 查询时取出该请求的响应{@link TCPResponse}并指定给当前请求。
 * 同时设置两个timeout参数，当cache中的数据超过timeout1时，采用后台方式更新cache；
 * 当数据超过timeout2时，表示该cache已经无效，将其从cache中清除。<br/>
 * 用法，先指定共享cache，其它同{@link TCPCrawlerBase}
 */
public abstract class CachedTCPCrawler extends TCPCrawlerBase
{
  /**
   * This string is the first key component of every cache call, so crawlers built with different
   * executeTime values never see each other's entries.
   */
  public static final String defaultExecuteTime = "2005-10-22 00:00:00";

  /**
   * Timeout1 must stay below timeout2, or the background-refresh branch is never reached.
   */
  private TimeValue timeout1 = new TimeValue(1800L); //小于这个值，cache有效
  private TimeValue timeout2 = new TimeValue(3600L); //刷新时间，大于则cache完全无效

  private Cache cache = null;

  private String executeTime = null;

  /**
   * 默认执行时间：2005-10-22 00:00:00，默认groups_per_query：5
   */
  protected CachedTCPCrawler(Cache cache)
  {
    this(cache, 5);
  }

  /**
   * 默认执行时间：2005-10-22 00:00:00
   * @param nGroups_per_query int
   */
  protected CachedTCPCrawler(Cache cache, int nGroups_per_query)
  {
    this(cache, nGroups_per_query, defaultExecuteTime);
  }

  protected CachedTCPCrawler(Cache cache, int nGroups_per_query, String executeTime)
  {
    this(cache, nGroups_per_query, executeTime, "Unknown Cached TCP Crawler #" + number.incAndGetValue(), 2048);
  }

  /**
   * @param cache Cache
   * @param nGroups_per_query int
   * @param executeTime String
   * @param name String
   * @param commonMaxThroughput int
   */
  protected CachedTCPCrawler(Cache cache, int nGroups_per_query, String executeTime, String name, int commonMaxThroughput)
  {
    super(name, nGroups_per_query, commonMaxThroughput);
    setCache(cache);
    setExecuteTime(executeTime);
  }

  /**
   * sendOneRequest
   *
   * @param request TCPRequest
   * @return boolean
   * @throws Exception
   */
  public boolean sendOneRequest(TCPRequest request) throws Exception
  {
    return sendOneRequest(request, defaultCrawlerTimeout);
  }

  /**
   * sendOneRequest
   *
   * @param request TCPRequest
   * @param crawlerTimeout TimeValue
   * @return boolean
   * @throws Exception
   */
  public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout) throws Exception
  {
    return sendOneRequest(request, crawlerTimeout, 0);
  }

  /**
   * sendOneRequest
   *
   * @param request TCPRequest
   * @param crawlerTimeout TimeValue
   * @param priority long
   * @return boolean
   * @throws Exception
   */
  public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout, long priority) throws Exception
  {
    return sendOneRequest(request, crawlerTimeout, priority, defaultCrawlerWaitTimeout);
  }

  /**
   * sendOneRequest
   *
   * @param request TCPRequest
   * @param crawlerTimeout TimeValue
   * @param priority long
   * @param crawlerWaitTimeout TimeValue
   * @return boolean
   * @throws Exception
   */
  public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout, long priority, TimeValue
                                crawlerWaitTimeout) throws Exception
  {
    return sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout, true);
  }

  public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout, long priority, TimeValue
                                crawlerWaitTimeout, boolean useCache) throws Exception
  {
    if (useCache)
      return cachedSendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
    else
      return super.sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
  }

  /**
   * cachedSendOneRequest
   *
   * @param request TCPRequest
   * @param crawlerTimeout TimeValue
   * @param priority long
   * @param crawlerWaitTimeout TimeValue
   * @return boolean
   * @throws Exception
   */
  protected boolean cachedSendOneRequest(TCPRequest request, TimeValue crawlerTimeout, long priority, TimeValue
                                         crawlerWaitTimeout) throws Exception
  {
    // All cache operations throw NotActiveException unless the crawler is open.
    if (!super.isOpen())
    {
      throw new NotActiveException();
    }
    // Without a cache, this behaves exactly like TCPCrawlerBase.
    if (getCache() == null)
    {
      return super.sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
    }
    TCPResponse response = null;
    response = queryFromCache(request, true);
    if (response != null)
    {
      log.debug("query from cache successed");
      return true;
    }
    // The second lookup runs under the per-request registration lock, so a background refresh
    // started by queryFromCache on another thread can not interleave with it. A hit is served from
    // the cache; a miss is sent after the lock is released, because the reactor thread takes the
    // same lock in unregister while this thread waits for the response.
    synchronized (getRegTableLock(request))
    {
      response = queryFromCache(request, true);
      if (response != null)
      {
        log.debug("query from cache successed");
        return true;
      }
      else
      {
        log.error("query from cache fail");
      }
    }
    return super.sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
  }

  public void unregister(TCPRequest request, TCPResponse response) throws Exception
  {
    if (response != null && writeToCache(request, response))
    {
      log.debug("write to cache successed!");
    }
    else if (response != null)
    {
      // When a fresh response can't be written, the older entry is removed, so the cache never
      // keeps serving stale data for that key. A null response leaves the cache untouched.
      removeFromCache(request); //写入失败时清掉cache中的旧数据
    }
    // super.unregister runs only after the cache write or removal. A waiter released by it
    // therefore sees the updated cache.
    super.unregister(request, response);
  }

  public final boolean writeToCache(TCPRequest request, TCPResponse response) throws
      NotActiveException
  {
    if (!super.isOpen())
    {
      throw new NotActiveException();
    }
    if (getCache() == null)
    {
      return false;
    }
    // The whole request is stored, not the response. queryFromCache reaches the response again
    // through getResponse() on the stored request, so the response is attached to it first; the
    // request's lock is held until the write ends, so its waiter wakes only then. Only a return
    // value of 0 counts as success.
    int ret;
    synchronized (request.getLock())
    {
      request.setResponse(response);
      ret = getCache().update(
          getExecuteTime(),
          request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""),
          request);
    }
    if (ret == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * queryFromCache
   *
   * @param request TCPRequest
   * @param setRequest boolean
   * @return TCPResponse
   * @throws NotActiveException
   */
  public final TCPResponse queryFromCache(TCPRequest request, boolean setRequest) throws
      NotActiveException
  {
    if (!super.isOpen())
    {
      throw new NotActiveException();
    }
    if (getCache() == null)
    {
      return null;
    }
    // The cache returns a Triple of (stored request, write time, current time). If any element is
    // null, it is treated as a miss.
    Triple<Object, Long, Long> triple = (Triple) getCache().query(
        getExecuteTime(),
        request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""));
    if (triple == null || triple.getFirst() == null || triple.getSecond() == null ||
        triple.getThird() == null)
    {
      return null;
    }
    else
    {
      TCPResponse response = ((TCPRequest) triple.getFirst()).getResponse();
      Long update_time = triple.getSecond();
      Long current_time = triple.getThird();
      // Age is the cache's third element (read time) minus its second (write time). With the
      // defaults of 1800 s and 3600 s, an entry 3600 s old or older is dropped and null is
      // returned. An entry between 1800 and 3599 s old is returned but also re-crawled.
      if (current_time.longValue() - update_time.longValue() >=
          getTimeout2().sec()) //该结果无效，要更新，直接返回null，并清除cache中该结果
      {
        log.debug("the request: " + request + " is timeout, and it\'s invalid, will update.");
        getCache().remove(getExecuteTime(), request.getKeyString().replaceAll("\r", "")
                          .replaceAll("\n", ""));
        return null;
      }
      else
      if (current_time.longValue() - update_time.longValue() >= getTimeout1().sec()) //cache仍有效，但要后台更新
      {
        log.debug(
            "the request: " + request + " is timeout, but it\'s valid, will update in background.");
        // The isregister check and register run under the same lock as cachedSendOneRequest. This
        // stops two stale hits from queuing the same background refresh twice. A failure to
        // register is ignored and the stale response is still returned.
        synchronized (getRegTableLock(request))
        {
          if (!isregister(request))
          {
            try
            {
              register(request, 0, true);
            }
            catch (Exception e)
            {
            }
          }
        }
      }

      // When setRequest is false, the caller gets the shared cached response without it being
      // bound to this request.
      if (setRequest)
      {
        response.setRequest(request);
        request.setResponse(response);
      }
      return response;
    }
  }

  /**
   * removeFromCache
   *
   * @param request TCPRequest
   * @throws NotActiveException
   */
  public final void removeFromCache(TCPRequest request) throws NotActiveException
  {
    if (!super.isOpen())
    {
      throw new NotActiveException();
    }
    if (getCache() == null)
    {
      return;
    }
    getCache().remove(getExecuteTime(), request.getKeyString().replaceAll("\r", "")
                      .replaceAll("\n", ""));
  }

  /**
   * getCache
   *
   * @return Cache
   */
  public final Cache getCache()
  {
    return cache;
  }

  /**
   * setCache
   *
   * @param cache Cache
   */
  private final void setCache(Cache cache)
  {
    this.cache = cache;
  }

  /**
   * getExecuteTime
   *
   * @return String
   */
  private final String getExecuteTime()
  {
    return executeTime;
  }

  /**
   * setExecuteTime
   *
   * @param executeTime String
   */
  private final void setExecuteTime(String executeTime)
  {
    this.executeTime = executeTime;
  }

  public final TimeValue getTimeout1()
  {
    return timeout1;
  }

  public final void setTimeout1(TimeValue timeout1)
  {
    this.timeout1 = timeout1;
  }

  public final TimeValue getTimeout2()
  {
    return timeout2;
  }

  public final void setTimeout2(TimeValue timeout2)
  {
    this.timeout2 = timeout2;
  }

}
