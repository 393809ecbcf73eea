/*
 * Keeps track of TCP requests that a concrete crawler fetches, so that requests sharing a key
 * string are fetched once and all get the same response. sendOneRequest registers a request in one
 * of several hash-chosen groups. The first request of a key passes through the flow controller to
 * the subclass's enqueue, and later ones wait in the same list. When the fetch ends, unregister
 * hands the response to every request in that list, queues flagged ones for getOneFinishedRequest
 * and calls the plugin method. A per host:port count of pending keys caps registration, and
 * repeated connection errors for an IP address can bar direct requests to it. close,
 * sendOneRequest, removeOneRequest and getOneFinishedRequest throw NotActiveException unless
 * setOpen(true) was called first.
 */
package com.sohu.rd.td.util.nio.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.SynchronizedVariableInteger;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.VariableInteger;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.MessageQueue;
import com.sohu.rd.td.util.flowcontroller.FlowControlAble;
import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.nio.TCPRequest;
import com.sohu.rd.td.util.nio.TCPResponse;
import com.sohu.rd.td.util.nio.crawler.util.ForbiddenIpAddressException;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.io.NotActiveException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public abstract class TCPCrawlerBase {
	public static final long defaultCrawlerPriority = 0;

	/**
	 * A zero wait timeout makes sendOneRequest return without waiting on the request.
	 */
	public static final TimeValue defaultCrawlerWaitTimeout = TimeValue.zero;

	/**
	 * Null means the request gets no crawler timeout; sendOneRequest also turns a zero timeout
	 * into null.
	 */
	public static final TimeValue defaultCrawlerTimeout                           = null;

	/**
	 * Number of register-table groups, each a map with its own lock, so registrations that land in
	 * different groups don't block each other.
	 */
	public static final int defaultRegisterTableGroupCount                       = 5;

	public static final int        defaultSynchCrawlerBufferSize        = 4096;

	public static final int      defaultCommonMaxThroughput   = 2048;

	/**
	 * An address is barred once its reported error count goes above this value.
	 */
	public static final int defaultMaxErrorTimes = 50;

	protected static Logger         log             = Logger
	                                                                       .getLogger(TCPCrawlerBase.class.getName());

	/**
	 * Shared by all instances; numbers the default names of crawlers built without a name.
	 */
	protected static SynchronizedVariableInteger number          = new SynchronizedVariableInteger();

	static {
		// All instances log through one class logger to standard error at ERROR level only, so the
		// info messages below stay silent unless the level is changed elsewhere.
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(
		                                                              System.err));
		log.addAppender(appender);
		log.setLevel(Level.ERROR);
	}

	/**
	 * Built during field initialization with this crawler, so each Request it passes on ends in
	 * this crawler's enqueue; register calls enqueue directly when this field is null.
	 */
	protected FlowController              flowController                              = new CrawlerFlowController(
	                                                                                                              this);

	/**
	 * Groups that map a key string to the list of pending requests; getRegTable picks the group
	 * from the request's hash code.
	 */
	protected Map[]                       registerTable                               = null;

	/**
	 * Set to the same array as registerTable, so each group's lock is its own map.
	 */
	protected Object[]                    registerLock                                = null;

	/**
	 * Key strings whose last pending request removeOneRequest took out; in this class it is filled
	 * there and cleared only by close.
	 */
	protected Set                         removedRequestSet                           = new HashSet();

	/**
	 * IP address to a VariableInteger count of reported connection errors; its monitor is always
	 * taken before forbiddenIpAddressSet's.
	 */
	protected Map                         errorTimesMap                               = new HashMap();

	protected Set                         forbiddenIpAddressSet                       = new HashSet();


	/**
	 * The set itself serves as its lock.
	 */
	protected Object                      removedRequestSetLock                       = removedRequestSet;

	/**
	 * Holds MessageBlocks of finished requests whose operator type has bit 0x10 set; drained by
	 * getOneFinishedRequest.
	 */
	protected MessageQueue                readyRequestQueue                           = new MessageQueue();

	/**
	 * Per host:port limits set through setMaxThroughput, kept between 1 and
	 * defaultCommonMaxThroughput; a missing entry means commonMaxThroughput applies.
	 */
	protected Map<String, Integer>     maxThroughputMap             = new HashMap<String, Integer>();

	protected String                      name                                        = null;

	protected int                              commonMaxThroughput               = defaultCommonMaxThroughput;

	protected boolean                     open                                        = false;

	protected PluginMethod                pluginMethod = null;

	/**
	 * host:port to the number of distinct keys registered and not yet unregistered; read and
	 * changed only in synchronized methods of this crawler.
	 */
	protected Map<String, Integer>     requestCountMap   = new HashMap<String, Integer>();

	/**
	 * Hands a first-of-its-key request to the subclass for fetching; called from the flow control
	 * method or directly by register.
	 */
	protected abstract void enqueue(TCPRequest request, long priority);

	/**
	 * Carries a request with its priority through the flow controller, giving the request's IP
	 * address as its flow control key.
	 */
	protected final class Request extends Pair<TCPRequest, Long> implements FlowControlAble {
		protected Request(TCPRequest request, long priority) {
			super(request, priority);
		}

		public Object getFlowControlKey() {
			return getFirst().getIpAddress();
		}
	}

	protected class CrawlerFlowController extends FlowController {
		public CrawlerFlowController(TCPCrawlerBase crawler) {
			super(null, new CrawlerFlowControlMethod(crawler));
		}
	}

	/**
	 * Unpacks any Pair of request and Long priority it is given and calls enqueue on the stored
	 * crawler; always returns null.
	 */
	protected class CrawlerFlowControlMethod implements PluginMethod {
		TCPCrawlerBase crawler = null;

		public CrawlerFlowControlMethod(TCPCrawlerBase crawler) {
			this.crawler = crawler;
		}

		public Object method(Object arg) {
			Pair<TCPRequest, Long> pair = (Pair) arg;
			TCPRequest request = pair.getFirst();
			long priority  = pair.getSecond().longValue();
			crawler.enqueue(request, priority);
			return null;
		}
	}

	protected TCPCrawlerBase() {
		this("Unknown TCP Crawler #" + number.incAndGetValue());
	}

	protected TCPCrawlerBase(String name) {
		this(name, defaultRegisterTableGroupCount);
	}

	protected TCPCrawlerBase(String name, int nGroups) {
		this(name, nGroups, defaultCommonMaxThroughput);
	}

	protected TCPCrawlerBase(String name, int nGroups, int commonMaxThroughput) {
		// Bad values are only logged; construction goes on with them.
		if (nGroups <= 0 || commonMaxThroughput <= 0) {
			log.error("Open Crawler param error ! ");
		}

		this.name = name;
		this.commonMaxThroughput = commonMaxThroughput;
		registerTable = new HashMap[nGroups];
		registerLock = registerTable;

		for (int i = 0; i < nGroups; i++) {
			registerTable[i] = new HashMap();
		}

		log.info(getClass().getName() + "::HttpCrawlerBase(): init successed");
	}

	public TCPRequest[] close() throws Exception {
		if (!isOpen()) {
			throw new NotActiveException();
		}

		// The crawler is marked closed first, so the checked entry points throw while the tables
		// are cleared. Pending lists are dropped without unregister, and the host:port counts,
		// error counts and forbidden set are kept.
		setOpen(false);

		Map[] registerTables = getAllRegTable();

		for (int i = 0; i < registerTables.length; i++) {
			registerTables[i].clear();
		}

		getRemovedRequestSet().clear();

		getFlowController().close();

		// No pending requests are handed back.
		return null;
	}

	public boolean sendOneRequest(TCPRequest request) throws Exception {
		return sendOneRequest(request, defaultCrawlerTimeout);
	}

	public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout)
	    throws Exception {
		return sendOneRequest(request, crawlerTimeout, defaultCrawlerPriority,
		                      defaultCrawlerWaitTimeout);
	}

	public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout,
	                              long priority) throws Exception {
		return sendOneRequest(request, crawlerTimeout, priority, defaultCrawlerWaitTimeout);
	}

	public boolean sendOneRequest(TCPRequest request, TimeValue crawlerTimeout,
	                              long priority, TimeValue crawlerWaitTimeout) throws Exception {

		if (!isOpen()) {
			throw new NotActiveException();
		}

		// Both null and TimeValue.zero leave the request with a null crawler timeout. The request
		// is logged with its line breaks removed so it fits on one line.
		if (crawlerTimeout == null || crawlerTimeout.equals(TimeValue.zero)) {
			log.info("will send one request, crawler timeout is: "
			         + crawlerTimeout
			         + ", will be set to null request is: "
			         + request.toString().replaceAll("\r\n", "")
			                 .replaceAll("\n", ""));
			request.setCrawlerTimeout(null);
		} else {
			log.info("will send one request, crawler timeout is: "
			         + crawlerTimeout
			         + ", request is: "
			         + request.toString().replaceAll("\r\n", "")
			                 .replaceAll("\n", ""));
			request.setCrawlerTimeout(crawlerTimeout);
		}

		// The request is registered first, then waited for. The zero wait timeout is the default
		// and skips the wait, and a null wait timeout is not zero, so it still reaches
		// conditionWait.
		boolean registered = register(request, priority, true);
		if(registered && !TimeValue.zero.equals(crawlerWaitTimeout)) {
			request.conditionWait(crawlerWaitTimeout);
		}

		// False means the host:port limit was reached and nothing was registered; a barred address
		// throws instead.
		return registered;
	}

	public void removeOneRequest(TCPRequest request) throws Exception {
		if (!isOpen()) {
			throw new NotActiveException();
		}

		// The group lock is taken before the removed-set lock; unregister takes the group lock
		// again, which this thread already holds.
		synchronized (getRegTableLock(request)) {
			synchronized (getRemovedRequestSetLock()) {
				List list = (List) getRegTable(request).get(request.getKeyString());

				// Only a request still in its list counts. Removing the last one records its key
				// and calls unregister, which finds the emptied list and only gives back the key's
				// host:port count; while other requests share the key it stays registered.
				if (list != null && list.remove(request)) {
					if ((list.size() == 0)) {
						getRemovedRequestSet().add(request.getKeyString());
						unregister(request, request.getResponse());
					}
				}
			}
		}
	}

	public TCPRequest getOneFinishedRequest() throws NotActiveException, InterruptedException {
		return getOneFinishedRequest(TimeValue.zero);
	}

	public TCPRequest getOneFinishedRequest(TimeValue timeout) throws InterruptedException,
	                                                          NotActiveException {
		if (!isOpen()) {
			throw new NotActiveException();
		}

		// Returns null when dequeueHead yields no block; the request is taken out of the block
		// before the block is released.
		MessageBlock block = getReadyRequestQueue().dequeueHead(timeout);

		if (block == null) {
			return null;
		}

		TCPRequest request = (TCPRequest) block.obj();
		block.release();

		return request;
	}

	public void notifyConnectionError(String IpAddress) {
		synchronized(getErrorTimesMap()) {
			synchronized(getForbiddenIpAddressSet()) {
				VariableInteger times = null;
				// The first error stores 1 without a check and each later one increments, so the
				// count first exceeds 50 on the 51st report for an address; later reports add it
				// to the set again, which changes nothing.
				if((times = (VariableInteger)getErrorTimesMap().get(IpAddress)) == null) {
					times = new VariableInteger(1);
					getErrorTimesMap().put(IpAddress, times);
				} else {
					if(times.inc().intValue() > defaultMaxErrorTimes) {
						log.info("there is one ip address will forbid: " + IpAddress);
						getForbiddenIpAddressSet().add(IpAddress);
					}
				}
			}
		}
	}

	public void notifyConnectionSuccessed(String IpAddress) {
		synchronized(getErrorTimesMap()) {
			synchronized(getForbiddenIpAddressSet()) {
				if(getForbiddenIpAddressSet().contains(IpAddress)) {
					log.info("there is one forbided ip address, but it will be removed from forbidden set: " + IpAddress);
				}
				// One success resets the address fully: its error count restarts and it leaves the
				// forbidden set.
				getErrorTimesMap().remove(IpAddress);
				getForbiddenIpAddressSet().remove(IpAddress);
			}
		}
	}

	/**
	 * True while the key has a list in its group, whether this request is the first of its key or
	 * a repeat.
	 */
	public boolean isregister(TCPRequest request) {
		synchronized (getRegTableLock(request)) {
			return getRegTable(request).containsKey(request.getKeyString());
		}
	}

	/**
	 * Adds the request to its key's list and sends only the first of a key; returns false without
	 * any change when the host:port is at its limit.
	 */
	protected boolean register(TCPRequest request, long priority, boolean isEnQueue) throws Exception {
		synchronized(getForbiddenIpAddressSet()) {
			// Only direct requests are checked against the forbidden set. About 10% of them are
			// still let through at random, so a forbidden address can recover through a later
			// success.
			if(!request.isUseProxy() && getForbiddenIpAddressSet().contains(request.getIpAddress())) {
				if(Math.random() < 0.9) {
					log.info("this ip address has been forbided, so will not register it");
					throw new ForbiddenIpAddressException("the ip address is: " + request.getIpAddress());
				} else {
					log.info("this ip address has been forbided, but i'll retry it.");
				}
			}
		}

		boolean isRepeat = false;
		synchronized (getRegTableLock(request)) {
			// The limit is checked before the repeat test, so even a request whose key is already
			// pending is refused while its host:port is full. Example: with a limit of 2 and keys
			// A and B pending at one host:port, a new key C and another request for A both get
			// false.
			if(!checkSize(request.getHost(), request.getPort())) {
				return false;
			}
			List list = (List) getRegTable(request).get(request.getKeyString());
			if (list == null) {
				list = new LinkedList();
				list.add(request);
				getRegTable(request).put(request.getKeyString(), list);
			} else {
				list.add(request);
				if (list.size() > 1) {
					isRepeat = true;
				}
			}
			// Only the first request of a key adds to the host:port count, so the count is of
			// keys, not of requests.
			if(!isRepeat) {
				addSize(request.getHost(), request.getPort());
			}
		}
		// Only the first request of a key is fetched; the others share its response. With the
		// default flow controller, the request goes through CrawlerFlowControlMethod, which calls
		// enqueue with the same priority.
		if( isEnQueue && !isRepeat) {
			log.info("request need to be enqueue ! ");
			if(flowController != null) {
				flowController.send(new Request(request, priority));
			} else {
			    enqueue(request, priority);
			}
		}
		return true;
	}

	/**
	 * Removes the key's whole list, so finishing any request with that key finishes all of them;
	 * each listed request gets the given response, or its own generated one when response is null.
	 */
	public void unregister(TCPRequest request, TCPResponse response) throws Exception {
		synchronized(getRegTableLock(request)) {
			try {
				List list = (List) getRegTable(request).remove(request.getKeyString());
				if (list == null || list.size() == 0) {
					log.info("there is an error list: " + list);
					// A list that removeOneRequest emptied still holds its key's host:port count.
					if (list != null) {
						reduceSize(request.getHost(), request.getPort());
					}
					return;
				}

				log.info("will unregister a request from crawler, the list in register table size is: " + list.size() + "the request is: " + request.toString().replaceAll("\r\n", "").replaceAll("\n", ""));

				for(Iterator iter = list.listIterator(); iter.hasNext(); ) {
					TCPRequest newRequest = (TCPRequest)iter.next();

					newRequest.setResponse(response == null ? newRequest.generateTCPResponse() : response);

					// Only requests with operator type bit 0x10 set are queued for
					// getOneFinishedRequest; the MessageBlock is obtained from UnUseList by class
					// name.
					if((newRequest.getOperatorType() & 0x10) != 0) {
						MessageBlock block = (MessageBlock) UnUseList.instance()
				                        .newInstance("com.sohu.rd.td.util.asx.MessageBlock");
						block.init(newRequest);
						getReadyRequestQueue().enqueueTail(block);
					}

					// The plugin runs once per listed request while the group lock is held; its
					// errors are logged and the loop goes on.
					if(getPluginMethod() != null) {
						try {
							getPluginMethod().method(newRequest);
						} catch(Throwable t) {
							log.error("TCPCrawlerBase::unregister() there is an error: ", t);
						}
					}
				}
			}catch(Throwable t) {
				log.error("error in unregister: ", t);
			}
			// Reached even after an error caught above; one count is given back per key, matching
			// the single addSize of its first request, and reduceSize stops at zero.
			reduceSize(request.getHost(), request.getPort());
		}
	}

	/**
	 * Makes the hash code non-negative and takes it modulo the group count, e.g. hash -7 with 5
	 * groups gives 7 % 5 = 2; getRegTableLock computes the same index, so a table always pairs
	 * with its own lock.
	 */
	protected Map getRegTable(TCPRequest request) {
		int hashCode = request.hashCode();
		hashCode = hashCode < 0 ? -hashCode : hashCode;
		return registerTable[hashCode % registerTable.length];
	}

	protected Map[] getAllRegTable() {
		return registerTable;
	}

	protected Object getRegTableLock(TCPRequest request) {
		int hashCode = request.hashCode();
		hashCode = hashCode < 0 ? -hashCode : hashCode;
		return registerLock[hashCode % registerTable.length];
	}

	protected Set getRemovedRequestSet() {
		return removedRequestSet;
	}

	protected Object getRemovedRequestSetLock() {
		return removedRequestSetLock;
	}

	protected MessageQueue getReadyRequestQueue() {
		return readyRequestQueue;
	}

	public Map getErrorTimesMap() {
		return errorTimesMap;
	}

	public Set getForbiddenIpAddressSet() {
		return forbiddenIpAddressSet;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * Sums the counts for all host:port pairs. Register and unregister hold only their group's
	 * lock, so the count map is read and changed under this crawler's own monitor.
	 */
	public synchronized int size() {
		int size = 0;

		for (Iterator<String> itr = requestCountMap.keySet().iterator(); itr.hasNext();) {
			size += requestCountMap.get(itr.next());
		}

		return size;
	}

	/**
	 * Count of pending keys for one host:port, or 0 when none was ever added.
	 */
	protected synchronized int size(String host, int port) {
		String testObject = host + ":" + port;

		if (testObject == null) {
			return size();
		}

		int size  = 0;

		if (requestCountMap.containsKey(testObject)) {
			size += requestCountMap.get(testObject);
		}

		return size;
	}
	/**
	 * An absent host:port starts at 0 and then gets one added.
	 */
	protected synchronized void addSize(String host, int port) {
		String testObject = host + ":" + port;

		if(! requestCountMap.containsKey(testObject)) {
			requestCountMap.put(testObject, 0);
		}
		requestCountMap.put(testObject, requestCountMap.get(testObject) + 1);
	}
	protected synchronized void reduceSize(String host, int port) {
		String testObject = host + ":" + port;

		// The count never goes below zero, and an absent host:port stays absent.
		if(requestCountMap.containsKey(testObject) && requestCountMap.get(testObject) > 0) {
			requestCountMap.put(testObject, requestCountMap.get(testObject) - 1);
		}
	}

	/**
	 * Not synchronized itself, but size is, so the count is read under this crawler's monitor.
	 */
	protected boolean checkSize(String host, int port) {
		if(size(host, port) < getMaxThroughput(host, port)) {
			return true;
		} else {
			return false;
		}
	}

	public FlowController getFlowController() {
		return flowController;
	}

	public PluginMethod getPluginMethod() {
		return pluginMethod;
	}

	public void setPluginMethod(PluginMethod pluginMethod) {
		this.pluginMethod = pluginMethod;
	}

	public int getCommonMaxThroughput() {
		return commonMaxThroughput;
	}

	public void setCommonMaxThroughput(int commonMaxThroughput) {
		this.commonMaxThroughput = commonMaxThroughput;
	}

	public int getMaxThroughput(String ip, int port) {
		return getMaxThroughput(ip + ":" + port);
	}

	/**
	 * An explicit per host:port limit wins; otherwise the common limit is used, which the
	 * constructor and setCommonMaxThroughput set without the clamp applied in setMaxThroughput.
	 */
	public int getMaxThroughput(String testObject) {
		if(maxThroughputMap.get(testObject) == null) {
			return getCommonMaxThroughput();
		}
		return maxThroughputMap.get(testObject);
	}

	public void setMaxThroughput(String ip, int port, int maxThroughput) {
		setMaxThroughput(ip + ":" + port, maxThroughput);
	}
	
	public void setMaxThroughput(String testObject, int maxThroughput) {
		// Clamped to 1..defaultCommonMaxThroughput: 0 becomes 1 and 5000 becomes 2048.
		if(maxThroughput < 1) {
			maxThroughput = 1;
		} else if(maxThroughput > defaultCommonMaxThroughput) {
			maxThroughput = defaultCommonMaxThroughput;
		}
		maxThroughputMap.put(testObject, maxThroughput);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
