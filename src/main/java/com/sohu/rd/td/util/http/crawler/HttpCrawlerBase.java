/*
 * Keeps the shared bookkeeping for an asynchronous HTTP crawler whose actual fetching is done by a
 * subclass's enqueue. sendOneRequest checks and registers a request. Requests with the same key
 * string share one list in a register table, and only the first of them is passed on, through the
 * flow controller or straight to enqueue. When an answer arrives, unregister hands one response to
 * every request in that list and queues the retrievable ones for getOneFinishedRequest. Connection
 * failures are counted per IP so that often-failing hosts are mostly refused at registration, and
 * synchCrawler offers a separate blocking fetch over a plain socket.
 */
package com.sohu.rd.td.util.http.crawler;

import com.sohu.rd.td.util.PluginMethod;
import com.sohu.rd.td.util.TimeValue;
import com.sohu.rd.td.util.VariableInteger;
import com.sohu.rd.td.util.asx.MessageBlock;
import com.sohu.rd.td.util.asx.MessageQueue;
import com.sohu.rd.td.util.flowcontroller.FlowControlAble;
import com.sohu.rd.td.util.flowcontroller.FlowController;
import com.sohu.rd.td.util.http.HttpRequest;
import com.sohu.rd.td.util.http.HttpResponse;
import com.sohu.rd.td.util.reference.Pair;
import com.sohu.rd.td.util.unuselist.UnUseList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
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

/**
 * 
 * @deprecated
 *
 */
@Deprecated
public abstract class HttpCrawlerBase {
	
	public static final long defaultCrawlerPriority = 0;
	/**
	 * Zero means sendOneRequest returns right after registering, without waiting on the request.
	 */
	public static final TimeValue defaultCrawlerWaitTimeout = TimeValue.zero;
	/**
	 * A null or zero crawler timeout leaves the request's crawler timeout set to null.
	 */
	public static final TimeValue defaultCrawlerTimeout = null;
	public static final int defaultRegisterTableGroupCount = 5;
	/**
	 * Error count an IP must pass before notifyConnectionError puts it in the forbidden set.
	 */
	public static final int defaultMaxErrorTimes = 50;
	private static final int defaultSynchCrawlerBufferSize = 4096;
	
	protected static Logger log = Logger.getLogger(HttpCrawlerBase.class.getName());
	
	static {
		{
			// Each load of the class adds a console appender writing to standard error with level
			// ALL, so every message of this logger also reaches stderr.
			Appender apd;
			Layout l;
			
			apd = new ConsoleAppender();
			l = new SimpleLayout();
			((ConsoleAppender) apd).setLayout(l);
			((ConsoleAppender) apd).setWriter(new OutputStreamWriter(System.err));
			log.addAppender(apd);
			log.setLevel(Level.ALL);
		}
	}
	
	/**
	 * Callback the flow controller runs to release a request. The argument is a Request, which is
	 * a Pair of the request and its boxed priority, and both are handed to the owning crawler's
	 * enqueue.
	 */
	protected class CrawlerFlowControlMethod implements PluginMethod{
		HttpCrawlerBase crawler = null;
		public CrawlerFlowControlMethod(HttpCrawlerBase c){crawler = c;}
		public Object method(Object arg) {
			Pair p = (Pair)arg;
			HttpRequest hr = (HttpRequest)p.getFirst();
			long priority = ((Long)p.getSecond()).longValue();
			
			//将数据送入到资源池
			crawler.enqueue(hr, priority);
			return null;
		}
	}
	
	protected class CrawlerFlowController extends FlowController {
		public CrawlerFlowController(HttpCrawlerBase c) {
			super(null, new CrawlerFlowControlMethod(c));
		}
	}
	
	/**
	 * Built during field initialization, before the constructor body has created the register
	 * table. register checks it for null, so a subclass may clear it to have requests go to
	 * enqueue directly.
	 */
	protected FlowController flowController = new CrawlerFlowController(this);
	
	public FlowController getFlowController(){return flowController;}
	
	protected final class Request extends Pair<HttpRequest, Long> implements FlowControlAble{
		protected Request(HttpRequest hr, long priority) {
			super(hr, Long.valueOf(priority));
		}
		
		/**
		 * The flow controller sees the target IP address as the key of each request.
		 */
		public Object getFlowControlKey(){
			return getFirst().getIpAddress();
		}
	}
	
	/**
	 * Groups of maps from a request's key string to the LinkedList of requests waiting on that
	 * key; the group is chosen from the request's hashCode.
	 */
	private Map[] registerTable = null;
	/**
	 * Holds the group maps themselves, so each group is locked on its own map.
	 */
	private Object[] registerLock = null;
	/**
	 * The table array itself; unregister notifies waiters on it after dispatching an answer.
	 */
	private Object sizeLock = null;
	/**
	 * Key strings whose last waiting request was withdrawn by removeOneRequest; read and cleared
	 * by handleClose.
	 */
	private Set removedRequestSet = new HashSet();	
	
	/**
	 * Connection error count per IP address string, held as VariableInteger.
	 */
	private Map errorTimesMap = new HashMap();
	private Set forbiddenIpAddressSet = new HashSet(); 
	
	private Object removedRequestSetLock = removedRequestSet;

	/**
	 * MessageBlocks wrapping finished requests, filled by unregister and drained by
	 * getOneFinishedRequest.
	 */
	private MessageQueue readyRequestQueue = new MessageQueue();
		
	/**
	 * Starts false and changes only through setOpen; until a subclass opens the crawler, the
	 * sending, removing, retrieving and closing methods throw NotActiveException.
	 */
	private boolean open = false;
	
	protected HttpCrawlerBase() {
		this(defaultRegisterTableGroupCount);
	}
	
	protected HttpCrawlerBase(int registerTableGroupCount){
		// A count of zero or less is only logged; construction carries on.
		if(registerTableGroupCount <= 0)
			log.error("Open Crawler param error ! ");
		
		int i;
		
		registerTable = new HashMap[registerTableGroupCount];
		registerLock = registerTable;
		sizeLock = registerTable;
		for(i = 0; i < registerTableGroupCount; i++)
			registerTable[i] = new HashMap();
		
		log.info(getClass().getName() + "::HttpCrawlerBase(): init successed");
	}
	
	/**
	 * Marks the crawler closed, empties every register group and the removed-key set, and closes
	 * the flow controller. The ready queue and the error counters keep their contents, and the
	 * return value is always null.
	 */
	public HttpRequest[] close()throws Exception {
		if(!isOpen())
			throw new NotActiveException();
		int i;
		Map[] regTables = getAllRegTable();
		setOpen(false);
		for(i = 0; i < regTables.length; i++){
			regTables[i].clear();
		}
		getRemovedRequestSet().clear();
		getFlowController().close();
		return null;
	}
	
	/**
	 * 向Crawler中添加一个请求， 采用默认超时及等待最大时间
	 * @param request
	 */
	public void sendOneRequest(HttpRequest request)throws Exception {
		sendOneRequest(request, defaultCrawlerTimeout);
	}
	
	/**
	 * 向Crawler中添加一个请求，并为这个请求标记超时及等待最大时间
	 * @param request
	 * @param crawlerTimeout
	 */
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout) throws Exception {
		sendOneRequest(request, crawlerTimeout, defaultCrawlerPriority, defaultCrawlerWaitTimeout);
	}
	
	/**
	 * 向Crawler中添加一个请求，并为这个请求标记超时、优先级及等待最大时间
	 * @param request
	 * @param crawlerTimeout
	 */
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout, long priority) throws Exception
	{
		sendOneRequest(request, crawlerTimeout, priority, defaultCrawlerWaitTimeout);
	}
	/**
	 * 向Crawler中添加一个请求，并为这个请求标记超时、优先级及等待最大时间
	 * @param request
	 * @param crawlerTimeout
	 * @param priority
	 * @param crawlerWaitTimeout
	 * @throws Exception
	 */
	public void sendOneRequest(HttpRequest request, TimeValue crawlerTimeout, long priority, TimeValue crawlerWaitTimeout)throws Exception {
		if(!isOpen())
			throw new NotActiveException();
		// A null or zero timeout is normalised to null on the request; any other value is stored
		// as given.
		if(crawlerTimeout != null && !crawlerTimeout.equals(TimeValue.zero)){
			log.info("will send one request, crawler timeout is: " + 
					crawlerTimeout + 
					", request is: " + 
					request.toString().replaceAll("\r\n", "").replaceAll("\n", ""));	
			request.setCrawlerTimeout(crawlerTimeout);
		}
		else
		{
			log.info("will send one request, crawler timeout is: " + 
					crawlerTimeout + 
					", will be set to null request is: " + 
					request.toString().replaceAll("\r\n", "").replaceAll("\n", ""));	
			request.setCrawlerTimeout(null);
		}
		
		// isEnQueue is true, so a request with a new key is sent on at once. A request whose key
		// is already registered only joins the list and gets that key's answer.
		register(request, priority, true);
		
		// With the default wait timeout of zero the method returns right after registering;
		// otherwise it calls the request's conditionWait with that time.
		if(!TimeValue.zero.equals(crawlerWaitTimeout))
		{
			request.conditionWait(crawlerWaitTimeout);	
		}
		return;		
	}	
	
	
	/**
	 * Withdraws one waiting request. It locks the request's register group first and the
	 * removed-key set second. If the key has no list, or the request is not in it, nothing
	 * happens.
	 */
	public void removeOneRequest(HttpRequest request) throws Exception {
		if(!isOpen())
			throw new NotActiveException();
		
		synchronized(getRegTableLock(request)){
			synchronized(getRemovedRequestSetLock()){
				List list = (List) getRegTable(request).get(request.getKeyString());
				if(list == null)
					return;
				else if(list.remove(request)){//---移除一个请求
					// Only when the last request of a key leaves, the key is marked for
					// handleClose. unregister then finds the list empty, removes the key and
					// returns without notifying size waiters.
					if(list.size() == 0){
						//---一次请求被删除，告知unregister方法一声，让其不要再触发更多的读事件
						getRemovedRequestSet().add(request.getKeyString());
						unregister(request, (HttpResponse)request.getResponse());
					}
				}
			}
		}
	}
	/**
	* 在无超时设置的情况下阻塞调用该方法，以便获得最近的一个执行完毕的请求。
	*/
	public HttpRequest getOneFinishedRequest() throws NotActiveException, InterruptedException {
		return getOneFinishedRequest(TimeValue.zero);
	}
	
	/**
	 * 在超时范围内阻塞调用该方法,以便获得最近的一个执行完毕的请求。
	 * @see com.sohu.rd.td.util.http.crawler.HttpCrawlerBase#getOneFinishedRequest()
	 */
	public HttpRequest getOneFinishedRequest(TimeValue timeout) throws InterruptedException, NotActiveException{
		if(!isOpen())
			throw new NotActiveException();
		
		// A null block means nothing became ready in time; the block is released once its request
		// has been taken out.
		MessageBlock mb = getReadyRequestQueue().dequeueHead(timeout);

		if(mb == null)
			return null;
		HttpRequest r = (HttpRequest)mb.obj();
		mb.release();
		return r;
	}
	
	/**
	 * Counts connection errors per IP. The first error only records a counter of 1; each later one
	 * increments it. Once the value returned by inc exceeds defaultMaxErrorTimes (50), the IP
	 * joins the forbidden set, where register refuses most requests to it. Both locks are taken in
	 * the same order as in notifyConnectionSuccessed.
	 */
	public void notifyConnectionError(String IpAddress)
	{
		synchronized(getErrorTimesMap())
		{			
			synchronized(getForbiddenIpAddressSet())
			{
				VariableInteger errorNum = null;
				if((errorNum = (VariableInteger)getErrorTimesMap().get(IpAddress)) == null)
				{
					errorNum = new VariableInteger(1);
					getErrorTimesMap().put(IpAddress, errorNum);
					return;
				}
				if(errorNum.inc().intValue() > defaultMaxErrorTimes)
				{
					log.info("there is one ip address will forbid: " + IpAddress);
					getForbiddenIpAddressSet().add(IpAddress);
				}
			}
		}
	}
	
	/**
	 * One successful connection clears the IP completely: its error count is dropped and it leaves
	 * the forbidden set, so counting starts again from 1 on the next error.
	 */
	public void notifyConnectionSuccessed(String IpAddress)
	{
		synchronized(getErrorTimesMap())
		{			
			synchronized(getForbiddenIpAddressSet())
			{
				if(getForbiddenIpAddressSet().contains(IpAddress))
				{
					log.info("there is one forbided ip address, but it will be removed from forbidden set: " + IpAddress);
				}
						
				//because if this ip address in forbiddenIpAddressSet, it must register in errorTimesMap, so remove too.
				getErrorTimesMap().remove(IpAddress);
				getForbiddenIpAddressSet().remove(IpAddress);
			}
		}
	}
	
	
	/**
	 * 静态的阻塞请求器,该方法提供同步的采集,同时本身采用了默认的缓冲区大小4K.
	 * 改方法将返回采集到的所有字节,当连接出错时,抛出相关异常
	 * @param hr
	 * @throws UnknownHostException
	 * @throws IOException
	 * @see com.sohu.rd.td.util.http.crawler.HttpCrawlerBase#synchCrawler(HttpRequest hr, int crawlerBufferSize)
	 */
	public final static byte[] synchCrawler(HttpRequest hr) throws UnknownHostException, IOException{
		return synchCrawler(hr, defaultSynchCrawlerBufferSize);
	}
	
	/**
	 * 静态的阻塞请求器,该方法提供同步的采集,本身采用动态的缓冲区大小,由调用者提供.
	 * 改方法将返回采集到的所有字节,当连接出错时,抛出相关异常
	 * @param hr
	 * @param crawlerBufferSize
	 * @throws UnknownHostException
	 * @throws IOException
	 * @see com.sohu.rd.td.util.http.crawler.HttpCrawlerBase#synchCrawler(HttpRequest hr)
	 */
	public final static byte[] synchCrawler(HttpRequest hr, int crawlerBufferSize) throws UnknownHostException, IOException{
		
		// The HTTP version and connection header are forced for the send below and restored after
		// it. Because the server closes the connection, the read loop ends at end of stream.
		int len;
		byte[] bs, array, tmp;
		
		log.debug("will connect to: " + hr.getIpAddress() + " port is: " + hr.getPort() + " request is:\n" + hr.getRequestString());
		
		Socket targetSocket = null;
		BufferedInputStream tbr = null;
		BufferedOutputStream tbos = null;
		array = new byte[0];
		try{
			// No connect or read timeout is set on the socket, so the call blocks until the peer
			// closes the connection or an I/O error occurs.
			targetSocket = new Socket(hr.getIpAddress(), hr.getPort());
			tbr = new BufferedInputStream(targetSocket.getInputStream());
			tbos = new BufferedOutputStream(targetSocket.getOutputStream());
			
			// The version and connection values are swapped and restored while holding the
			// request's monitor. handleWrite does the same swap under the same monitor, so the two
			// never interleave on one request.
			synchronized(hr)
			{
				String oldVersion;
				String oldConnection;
				
				oldVersion = hr.getVersion();
				oldConnection = hr.getConnection();
				
				hr.setVersion("HTTP/1.0");
				hr.setConnection("close");
				
				// An extra CRLF is appended to the request string before sending.
				tbos.write((hr.getRequestString() + "\r\n").getBytes());
				tbos.flush();
				
				hr.setVersion(oldVersion);
				hr.setConnection(oldConnection);
			}
			
			tmp = new byte[crawlerBufferSize];
			len = 0;
			log.debug("will enter the read circle");
			// Each chunk grows the result by copying it whole: reads of 4096 and then 100 bytes
			// give arrays of 4096 and then 4196 bytes. An empty response yields a zero-length
			// array, not null.
			while((len = tbr.read(tmp)) != -1)
			{
				bs = new byte[array.length  + len];
				System.arraycopy(array, 0, bs, 0, array.length);
				System.arraycopy(tmp, 0, bs, array.length, len);
				array = bs;
				log.debug("will read next array");
			}
		}
		finally{
			// Close errors are swallowed, including the NullPointerException when the socket or a
			// stream was never created, so an exception from the try block is the one the caller
			// sees.
			try{tbr.close();}catch(Exception e){}
			try{tbos.close();}catch(Exception e){}
			try{targetSocket.close();}catch(Exception e){}
		}
		return array;
	}//endof synchCrawler
	
	/**
	 * True while at least one request with this key is still registered in its group.
	 */
	public boolean isregister(HttpRequest request){
		synchronized(getRegTableLock(request)){
			return getRegTable(request).containsKey(request.getKeyString());
		}
	
	}
	
	/**
	 * 根据配置向爬虫注册一个请求,为后续的执行操作做好准备.
	 * @param request
	 * @return 如果是该key下的第一个请求(需要入队)则返回true
	 */
	protected boolean register(HttpRequest request, long priority, boolean isEnQueue) throws Exception
	{
		// Becomes false when the key already has a list, meaning an earlier request for the same
		// key already carries the fetch.
		boolean register = true;
		
		//检查IP地址是否在禁止访问列表中(未使用代理时)，如果在，
		//则以90%的概率抛异常不予注册，否则仍然尝试访问。
		synchronized(getForbiddenIpAddressSet())
		{
			// A request counts as proxied only with a non-null proxy that has an IP address and a
			// positive port; only unproxied requests are checked against the forbidden set.
			if(request.getProxy() == null || request.getProxy().getIpAddress() == null || request.getProxy().getPort() <= 0)
				
			{
				if(getForbiddenIpAddressSet().contains(request.getIpAddress()))
				{
					// Example: of 100 requests to a forbidden IP, about 90 get
					// ForbiddenIpAddressException and about 10 are registered anyway; a successful
					// connection from one of those lifts the ban.
					if(Math.random() < 0.9)
					{
						log.info("this ip address has been forbided, so will not register it");
						throw new ForbiddenIpAddressException("the ip address is: " + request.getIpAddress());
					}
					else
						log.info("this ip address has been forbided, but i'll retry it.");
				}
			}
		}
		
		// The forbidden-set lock is released before the group lock is taken, so this method never
		// holds both at once.
		synchronized(getRegTableLock(request))
		{
			List listInRegisterTable = (List)getRegTable(request).get(request.getKeyString());
			if(listInRegisterTable == null){
				listInRegisterTable = new LinkedList();
				listInRegisterTable.add(request);
				getRegTable(request).put(request.getKeyString(), listInRegisterTable);
			}	
			else {
				listInRegisterTable.add(request);
				register = false;
			}
		}
		
		// The hand-off happens outside the group lock. With a flow controller present, the request
		// reaches enqueue through CrawlerFlowControlMethod.
		if(isEnQueue && register)
		{
			log.debug("request need to be enqueue ! ");
			if(flowController != null)
				flowController.send(new Request(request, priority));
			else
				enqueue(request, priority);
		}
		
		return register;	
	}
	
	/**
	 * Implemented by the subclass to start the real fetch of a request with the given priority;
	 * register calls it at most once per new key.
	 */
	protected abstract void enqueue(HttpRequest request, long priority);
	
	
	
	/**
	 * 将请求从注册表中移除,并把响应分发给同一key下登记的所有请求
	 * 
	 * 此时要多注意可能出现的异常（不确定性很大）
	 * @param hr
	 * @param hrp
	 */
	protected void unregister(HttpRequest hr, HttpResponse hrp) throws Exception
	{
		// Takes out the whole list for the key, so every request that joined it receives the same
		// answer together.
		synchronized(getRegTableLock(hr)){
			try{
				List list = (List)getRegTable(hr).remove(hr.getKeyString());
				// A missing or empty list returns from inside the lock, which also skips the
				// notify on the size lock below.
				if(list == null || list.size() == 0){
					log.error("there is an error list: " + list);
					return;
				}
					
					
				log.debug("will unregister a request from crawler, the list in register table size is: " + list.size() +
						"the request is: " + hr.toString().replaceAll("\r\n", "").replaceAll("\n", ""));
				
				HttpRequest eachHr = null;
				MessageBlock mb = null;
				Iterator iter = list.listIterator();
				while(iter.hasNext()){
					
					eachHr = (HttpRequest)iter.next();
					// With a null response each request gets its own new empty HttpResponse;
					// otherwise all requests of the key share one response object.
					eachHr.setResponse(hrp == null ? new HttpResponse() : hrp);
					// 0x10: 该请求可以通过getOneFinishedRequest取回
					if((eachHr.getOperatorType() & 0x10) != 0){

						// The MessageBlock is obtained from UnUseList by class name and released
						// in getOneFinishedRequest after its request is taken.
						mb = (MessageBlock)UnUseList.instance().newInstance("com.sohu.rd.td.util.asx.MessageBlock");
						mb.init(eachHr);
						getReadyRequestQueue().enqueueTail(mb);
					}
					else{
						log.debug("the request's operator type is not canGetOneFinishedRequest, request is: " + 
								hr.toString().replaceAll("\r\n", "").replaceAll("\n", ""));
					}
				}
			}
			catch(Throwable t)
			{
				//捕获所有错误并记录,否则发生了异常我们也不知道
				log.error("error in unregister: ", t);
			}	
		}
		
		//将数目已经变动的消息广播给所有等待size的数据
		synchronized(getSizeLock()){
			getSizeLock().notifyAll();
		}
	}
	
	/**
	 * The group index is the absolute hashCode of the request modulo the group count; for example,
	 * hashCode -7 with 5 groups selects group 2. getRegTableLock uses the same formula, so a table
	 * and its lock always match.
	 */
	protected Map getRegTable(HttpRequest hr){
		int hashCode = hr.hashCode();
		hashCode = hashCode < 0 ? -hashCode : hashCode;
		return registerTable[hashCode % registerTable.length];
	}
	
	protected Map[] getAllRegTable(){
		return registerTable;
	}
	
	protected Object getRegTableLock(HttpRequest hr){
		int hashCode = hr.hashCode();
		hashCode = hashCode < 0 ? -hashCode : hashCode;
		return registerLock[hashCode%registerTable.length];
	}
	
	protected Set getRemovedRequestSet(){
		return removedRequestSet;
	}
	
	/**
	 * This is the removed set itself, so synchronizing on either one uses the same monitor.
	 */
	protected final Object getRemovedRequestSetLock(){
		return removedRequestSetLock;
	}
	
	protected final MessageQueue getReadyRequestQueue(){
		return readyRequestQueue;
	}

	public Map getErrorTimesMap() {
		return errorTimesMap;
	}

	public Set getForbiddenIpAddressSet() {
		return forbiddenIpAddressSet;
	}

	public final boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
	
	/**
	 * The register table array; unregister calls notifyAll on it, so code waiting for size changes
	 * should wait on this object.
	 */
	public final Object getSizeLock(){
		return sizeLock;
	}
	
	/**
	 * Counts distinct keys, not requests: two requests sharing one key count once. The groups are
	 * read without taking their locks.
	 */
	public int size(){
		int i;
		int count = 0;
		Map[] maps = getAllRegTable();
		
		for(i = 0; i < maps.length; i++){
			
			count += maps[i].size();
		}
		return count;
	}
}//endof class
