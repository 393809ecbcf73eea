package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.reference.Triple;

import java.io.NotActiveException;

/**
 * It's the subclass of <code>HttpCrawlerBase</code>.<br>
 * It's idiographic http crawler, wipe the context of <code>HttpCrawlerBase</code>
 * instances to the inside caches while crawling, and reduce requests of the 
 * remotes as you can.
 * 
 */
@Deprecated
public abstract class CachedHttpCrawler extends HttpCrawlerBase {
	
	/**
	 * The default execute time is the first key passed to every cache call, so crawlers sharing a
	 * cache and an execute time share entries.
	 */
	public final static String defaultExecuteTime = "2005-10-22 00:00:00";

	/**
	 * timeout1 and timeout2 are in seconds. A cache entry older than timeout1 is returned but
	 * refreshed in the background. An entry older than timeout2 is discarded.
	 */
	private TimeValue timeout1 = new TimeValue(1800L);
	private TimeValue timeout2 = new TimeValue(3600L);

	private Cache cache = null;
	private String executeTime = null;
	
	protected CachedHttpCrawler(Cache cache) {
		this(cache, 5);
	}
	
	protected CachedHttpCrawler(Cache cache, int nGroups) {
		this(cache, nGroups, defaultExecuteTime);
	}
	
	protected CachedHttpCrawler(Cache cache, int nGroups, String executeTime) {
		super(nGroups);
		setCache(cache);
		setExecuteTime(executeTime);
	}
	
	/**
	 * Send an asynchrony request, and this request's priority is 0 and it's 
	 * <code>CrawlerTimeout</code> is the default.
	 * @param request dispatch to asynchrony inside the crawler
	 * @throws Exception error while sending request
	 */
	@Override
	public void sendOneRequest(HttpRequest request) throws Exception {
		sendOneRequest(request,defaultCrawlerTimeout);
	}

	/**
	 * Send an asynchrony request, and this request's priority is 0.
	 * @param request dispatch to asynchrony inside the crawler
	 * @param crawlerTimeout crawler time out of this dispatch time
	 * @throws Exception error while sending request
	 */
	@Override
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout) throws Exception {
		sendOneRequest(request, crawlerTimeout, 0L);
	}

	/**
	 * Send an asynchrony request with <code>CrawlerWaitTimeout</code> is the default.
	 * @param request dispatch to asynchrony inside the crawler
	 * @param crawlerTimeout crawler time out of this dispatch time
	 * @param priority The priority that the task is set.<br>
	 * this variable must be more than or equal to 0.
	 * @throws Exception error while sending request
	 */
	@Override
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout,
			long priority) throws Exception {
		sendOneRequest(request, crawlerTimeout, priority,
				defaultCrawlerWaitTimeout);
	}

	/**
	 * Send an asynchrony request.
	 * @param request dispatch to asynchrony inside the crawler
	 * @param crawlerTimeout the crawler time out of this dispatch time
	 * @param priority The priority that the task is set.<br>
	 * this variable must be more than or equal to 0.
	 * @param crawlerWaitTimeout do a wait until there is an idle
	 * in crawlers during crawlerWaitTimeout for executing this task.<br>
	 * If no timeout, <code>crawlerWaitTimeout</code> should be <code>0</code>.
	 * @throws Exception error while sending request
	 */
	@Override
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout,
			long priority, TimeValue crawlerWaitTimeout) throws Exception {
		sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout,
				true);
	}
	
	/**
	 * Send an asynchrony request.
	 * @param request dispatch to asynchrony inside the crawler
	 * @param crawlerTimeout the crawler time out of this dispatch time
	 * @param priority The priority that the task is set.<br>
	 * this variable must be more than or equal to 0.
	 * @param crawlerWaitTimeout do a wait until there is an idle
	 * in crawlers during crawlerWaitTimeout for executing this task.<br>
	 * If no timeout, <code>crawlerWaitTimeout</code> should be <code>0</code>.
	 * @param useCache if true, the request will used to test whether the cached
	 * table has cached response of this request, and else it will not 
	 * @throws Exception error while sending request
	 */
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout,
			long priority, TimeValue crawlerWaitTimeout, boolean useCache)
			throws Exception {
		if (useCache) {
			cachedSendOneRequest(request, crawlerTimeout, priority,
					crawlerWaitTimeout);
		} else {
			super.sendOneRequest(request, crawlerTimeout, priority,
					crawlerWaitTimeout);
		}

	}
	
	/**
	 * Without a cache this behaves like the plain send. With a cache it looks the response up
	 * under the request's registration lock before sending.
	 */
	protected void cachedSendOneRequest(HttpRequest request, TimeValue crawlerTimeout,
			long priority, TimeValue crawlerWaitTimeout) throws Exception {
		
		if (!super.isOpen()) {
			throw new NotActiveException();
		}
		
		if (getCache() == null) {
			super.sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
			return;
		}
		
		HttpResponse response = null;
		response = queryFromCache(request, true);
		if (response != null) {
			log.debug("query from cache successed");
			return;
		}
		// The lookup is repeated under the registration lock. A hit is served from the cache; a
		// miss is sent after the lock is released, because the reactor thread takes the same lock
		// in unregister while this thread waits for the response.
		synchronized (getRegTableLock(request)) {
			response = queryFromCache(request, true);
			if (response != null) {
				log.debug("query from cache successed");
				return;
			} else {
				log.error("query from cache fail");
			}
		}
		super.sendOneRequest(request, crawlerTimeout, priority, crawlerWaitTimeout);
	}
	
	@Override
	protected void unregister(HttpRequest request, HttpResponse response) throws Exception {
		// A response that cannot be written to the cache causes the old entry to be removed, so a
		// stale entry is not served later. A null response leaves the cache alone.
		if (response != null && writeToCache(request, response)) {
			log.debug("write to cache successed!");
		} else if (response != null) {
			removeFromCache(request);
		}
		super.unregister(request, response);
	}
	
	public final boolean writeToCache(HttpRequest request, HttpResponse response) throws NotActiveException {
		if (!super.isOpen()) {
			throw new NotActiveException();
		}
		
		if (getCache() == null) {
			return false;
		}
		
		// line breaks are stripped from the cache key; the stored request carries its response,
		// and its waiter wakes only after the write, when the request's lock is released
		int ret;
		synchronized (request.getLock()) {
			request.setResponse(response);
			ret = getCache().update(getExecuteTime(), request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""), request);
		}
		
		if (ret == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public final HttpResponse queryFromCache(HttpRequest request, boolean setRequest) throws NotActiveException {
		if (!super.isOpen()) {
			throw new NotActiveException();
		}
		
		if (getCache() == null) {
			return null;
		}

		// line breaks are stripped from the cache key
		Triple<Object, Long, Long> triple = getCache().query(getExecuteTime(), request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""));
				
		// The triple holds the stored request, its update time and the current time. A missing
		// part is treated as a miss.
		if (triple == null || triple.getFirst() == null || triple.getSecond() == null || triple.getThird() == null) {
			return null;
		}
		
		HttpResponse response = (HttpResponse)((HttpRequest)triple.getFirst()).getResponse();

		Long update_time = triple.getSecond();
		Long current_time = triple.getThird();

		// For example, with timeout1 at 1800 and timeout2 at 3600, an entry 2000 seconds old is
		// served and refreshed, while one 3600 seconds old is removed.
		if (current_time - update_time >= getTimeout2().sec()) {
			//judged to be invalid
			//if timeout, the timeout request should be re-updated
			log.debug("the request: " + request + " is timeout, and it's invalid, will update.");
			//remove it from cache
			getCache().remove(getExecuteTime(), request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""));
			return null;
		}

		if (current_time - update_time >= getTimeout1().sec())	{
			//still valid, but re-updated in background
			log.debug("the request: " + request + " is timeout, but it's valid, will update in background.");
			// The request is registered for refresh only if it is not already registered, and
			// registration failures are ignored so the cached response is still returned.
			synchronized (getRegTableLock(request)) {
				if (!isregister(request)) {
					try {
						register(request, 0L, true);
					} catch (Exception e) {
					}
				}
			}
		}
		
		// Links the cached response and the caller's request in both directions.
		if (setRequest) {
			response.setRequest(request);
			request.setResponse(response);
		}
		return response;
	}

	public final void removeFromCache(HttpRequest request) throws NotActiveException {
		if (!super.isOpen()) {
			throw new NotActiveException();
		}
		
		if (getCache() == null) 
			return;
		
		// line breaks are stripped from the cache key
		getCache().remove(getExecuteTime(), request.getKeyString().replaceAll("\r", "").replaceAll("\n", ""));
	}

	public final Cache getCache() {
		return cache;
	}

	private final void setCache(Cache cache) {
		this.cache = cache;
	}
	
	private final String getExecuteTime() {
		return executeTime;
	}

	private final void setExecuteTime(String executeTime) {
		this.executeTime = executeTime;
	}

	public final TimeValue getTimeout1() {
		return timeout1;
	}

	public final void setTimeout1(TimeValue timeout1) {
		this.timeout1 = timeout1;
	}

	public final TimeValue getTimeout2() {
		return timeout2;
	}

	public final void setTimeout2(TimeValue timeout2) {
		this.timeout2 = timeout2;
	}
	
}
