/*
 * Sends TCP requests through one Task per host:port target. Each Task is created on first use,
 * from the class registered for that target or else the default class, and is opened with the
 * target's maximum throughput. enqueue wraps each request in a pooled MessageBlock and puts it
 * into its target's Task. Throughput changes are signalled to running Tasks before the base class
 * records them, and close ends and joins every Task before the base close runs.
 */
package com.sohu.rd.td.util.nio.crawler;

import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.Task;
import com.sohu.rd.td.util.cache.Cache;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 使用Task的TCPCrawler实现，每个host:port对应一个Task
 * 
 */
public class TaskBasedCachedTCPCrawler extends CachedTCPCrawler {

	/**
	 * Used for any target with no class registered through putTestObjectTaskClass; it needs a
	 * public no-argument constructor, since enqueue builds it with newInstance.
	 */
	public static Class defaultTestObjectTaskClass = TCPCrawlerTask.class;

	/**
	 * Running Tasks keyed by "host:port", filled lazily by enqueue or directly through
	 * putTestObjectTask.
	 */
	private Map<String, Task> testObjectTaskMap = new HashMap<String, Task>();
	private Map<String, Class> testObjectTaskClassMap = new HashMap<String, Class>();

	public TaskBasedCachedTCPCrawler(int n_threads) {
		// No cache is given here; the thread count is stored directly as the common maximum
		// throughput.
		super(null);
		commonMaxThroughput = n_threads;

		setOpen(true);
	}

	public TaskBasedCachedTCPCrawler(Cache cache) {
		super(cache);
		setOpen(true);
	}

	public TaskBasedCachedTCPCrawler(Cache cache, int nGroups) {
		super(cache, nGroups);
		setOpen(true);
	}

	public TaskBasedCachedTCPCrawler(Cache cache, int nGroups, String executeTime) {
		super(cache, nGroups, executeTime);
		setOpen(true);
	}

	public TaskBasedCachedTCPCrawler(Cache cache, int nGroups, String executeTime, String name, int commonMaxThroughput) {
		super(cache, nGroups, executeTime, name, commonMaxThroughput);
		setOpen(true);
	}

	public Class putTestObjectTaskClass(String testObject, Class klass) {
		return testObjectTaskClassMap.put(testObject, klass);
	}

	public Task putTestObjectTask(String key, Task task) {
		return testObjectTaskMap.put(key, task);
	}

	/**
	 * Ends each Task and its threads, which close their connections, then closes the crawler, as
	 * HttpCrawlerTaskBasedCachedHttpCrawler.close does.
	 */
	public TCPRequest[] close() throws Exception {
		for (Task task : testObjectTaskMap.values()) {
			task.signal(0);
			task.join();
		}
		return super.close();
	}

	@Override
	protected boolean checkSize(String host, int port) {
		// Always true, so a size check made through this method never refuses a request.
		return true;
	}

	protected void enqueue(TCPRequest request, long priority) {
		// For host "a" and port 80 the key is "a:80", the same form the task-class map and
		// setMaxThroughput are looked up with.
		String testObject = request.getHost() + ":" + request.getPort();
		Task task = testObjectTaskMap.get(testObject);

		if (task == null) {
			Class c = testObjectTaskClassMap.get(testObject);
			if (c == null) {
				c = defaultTestObjectTaskClass;
			}
			try {
				// Failures from newInstance or open are rethrown unchecked and nothing is stored,
				// so the next request for this target tries again.
				task = (Task) c.newInstance();
				if (task instanceof TCPCrawlerTask) {
					((TCPCrawlerTask) task).setCrawler(this);
				}
				task.open(Integer.valueOf(getMaxThroughput(request.getHost(), request.getPort())));
				testObjectTaskMap.put(testObject, task);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		MessageBlock block = (MessageBlock) UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock");
		block.init(request);
		block.msgPriority(priority);

		// The put gets a zero timeout; a result of zero or less counts as not queued, and the
		// request is then removed from the list kept under its key in the registration table.
		int ret = task.put(block, TimeValue.zero);
		if (ret <= 0) {
			((List) getRegTable(request).get(request.getKeyString())).remove(request);
		}
		// The pooled block is released whether or not the put succeeded.
		block.release();
	}

	public void setCommonMaxThroughput(int commonMaxThroughput) {
		// 遍历每个testObjectTask，但在变更最大值以前
		for (String testObject : testObjectTaskMap.keySet()) {
			Task task = testObjectTaskMap.get(testObject);
			if (task != null) {
				// Each running Task receives the new common limit through signal code 3.
				task.signal(3, commonMaxThroughput);
			}
		}
		super.setCommonMaxThroughput(commonMaxThroughput);
	}

	public void setMaxThroughput(String testObject, int maxThroughput) {
		Task task = testObjectTaskMap.get(testObject);
		if (task != null) {
			// Only a target whose Task already exists is signalled; the base class records the
			// limit in every case.
			task.signal(3, maxThroughput);
		}
		super.setMaxThroughput(testObject, maxThroughput);
	}

}
