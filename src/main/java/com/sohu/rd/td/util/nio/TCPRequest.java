/*
 * Base for a request to a TCP server. It holds the target address and path, an id, a caching flag,
 * timing stamps and, once received, the response. Subclasses supply the key string, which serves
 * as toString and, when caching is on, as the basis of hashCode and equals, plus the bytes to send
 * and whether a proxy is used. condition() reports whether a response has arrived; setResponse
 * stores it and notifies threads waiting on the request's lock.
 */
package com.sohu.rd.td.util.nio;

import com.sohu.rd.td.util.ConditionWait;
import com.sohu.rd.td.util.TimeValue;

import java.io.Serializable;

/**
 * TCP请求
 */
public abstract class TCPRequest extends ConditionWait implements Serializable,Cloneable {
	/**
	 * 此HTTP请求可以进行条件等待，即提交请求的线程可以一直阻塞到获得响应为止。
	 */
	public static final int canConditionWait						=	1;
	/**
	 * 此HTTP请求可以获取完整的响应后回调。
	 */
	public static final int canGetOneFinishedRequest						=	1<<4;
	
	/**
	 * TCP服务器的ip地址
	 */
	private String					ipAddress								=	null;

	/**
	 * 服务器host
	 */
	private String 					host									=	null;

	/**
	 * 服务器port
	 */
	private int						port									=	80;

	/**
	 * 请求uri
	 */
	private String					path									=	null;

	/**
	 * 请求ID，默认为-1
	 */
	private long					id										=	-1;

	/**
	 * Timing stamps, -1 until set; unlike the other fields, their accessors are not synchronized.
	 */
	private long					timeChannelCreate						=	-1;
	private long					timeSendFinishe							=	-1;
	private long					timeStartReceive						=	-1;
	private long					timeReceiveFinish						=	-1;
	
	/**
	 * 是否把该请求进行缓存
	 */
	private boolean					needCache								=	true;
	
	/**
	 * 条件等待用的锁
	 */
	private transient Object		lock									=	this;

	/**
	 * Bit set of the can* flags; the default allows only condition waiting, while 17 (1 | 16)
	 * would allow both.
	 */
	private int						operatorType							=	canConditionWait;
	/**
	 * 爬虫超时时间
	 */
	private TimeValue				crawlerTimeout							=	null;
	
	/**
	 * Null until setResponse runs; condition() treats any non-null value as done.
	 */
	private TCPResponse				response								=	null;

	public TCPRequest() {
		// lock is this request itself, and it is stored in the inherited object_ field.
		object_							=	lock;
	}

	/**
	 * Throws UnsupportedOperationException when the canConditionWait bit is off; otherwise returns
	 * true once a response is set.
	 */
	public synchronized boolean condition() {
		if ((getOperatorType() & canConditionWait) == 0) {
			throw new UnsupportedOperationException("this http request can not condition wait");
		}
		if (getResponse() != null) {
			return true;
		} else {
			return false;
		}
	}

	public TCPResponse generateTCPResponse() {
		return new TCPResponse();
	}
	
	public abstract boolean isUseProxy();
	
	/**
	 * 获得IP地址
	 * @return IP地址
	 **/
	public synchronized String getIpAddress() {
		return ipAddress;
	}

	/**
	 * 设置IP地址
	 * @param ipAddress 设置IP地址
	 **/
	public synchronized void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * 获得HOST地址
	 * @return HOST地址
	 **/
	public synchronized String getHost() {
		return host;
	}
	
	/**
	 * 设置HOST地址
	 * @param host 设置HOST地址
	 **/
	public synchronized void setHost(String host) {
		this.host = host;
	}
	
	/**
	 * 获得uri
	 * @return uri
	 **/
	public synchronized String getPath() {
		return path;
	}

	/**
	 * 设置uri
	 * @param path uri
	 **/
	public synchronized void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * 获得端口号
	 * @return 端口
	 **/
	public synchronized int getPort() {
		return port;
	}

	/**
	 * 设置端口
	 * @param port 端口
	 **/
	public synchronized void setPort(int port) {
		this.port = port;
	}

	/**
	 * 获得请求ID
	 * @return 请求id
	 */
	public synchronized long getId() {
		return id;
	}

	/**
	 * 设置请求ID
	 * @param id 请求ID
	 */
	public synchronized void setId(long id) {
		this.id = id;
	}

	/**
	 * 获取该请求结果
	 * @return 该请求结果，尚未获得时为空
	 */
	public final synchronized TCPResponse getResponse() {
		return response;
	}

	/**
	 * 设置TCPRequest对应的TCPResponse，并唤醒等待的线程
	 * @param response 该请求结果
	 */
	public final synchronized void setResponse(TCPResponse response) {
		// lock is this request, so the inner block re-enters the monitor it already holds;
		// notifyAll wakes every thread waiting on it.
		synchronized(getLock()) {
			this.response						=	response;
			getLock().notifyAll();
		}
	}
	
	/**
	 * 获得该请求的锁
	 * @return 该请求的锁<br>
	 */
	public final synchronized Object getLock() {
		return lock;
	}
	
	/**
	 * 获取用来定义该请求的key，主要是为了进行请求的cache.<br>
	 * @return 用来定义该请求的key
	 */
	public abstract String getKeyString() ;
	
	public synchronized String toString() {
		return getKeyString() ; 
	}

	/**
	 * 获取该请求key的hashcode,主要是为了进行请求的cache.
	 * @return hashcode
	 */
	public synchronized int hashCode() {
		// With caching off the hash is by identity; with caching on it is by key string, so
		// requests with equal keys share a cache entry.
		if (!isNeedCache()) { 
			return super.hashCode();
		} else {
			return getKeyString().hashCode();
		}
	}

	public synchronized int getOperatorType() {
		return operatorType;
	}

	public synchronized void setOperatorType(int operatorType) {
		this.operatorType = operatorType;
	}

	public synchronized TimeValue getCrawlerTimeout() {
		return crawlerTimeout;
	}

	public synchronized void setCrawlerTimeout(TimeValue crawlerTimeout) {
		this.crawlerTimeout = crawlerTimeout;
	}

	/**
	 * 获取TCPRequest的请求内容。
	 * @return TCPRequest的请求内容。
	 */
	public abstract byte[] getRequestBytes();
	
	public final long getTimeChannelCreate() {
		return timeChannelCreate;
	}

	public final void setTimeChannelCreate(long timeChannelCreate) {
		this.timeChannelCreate = timeChannelCreate;
	}

	public final long getTimeReceiveFinish() {
		return timeReceiveFinish;
	}

	public final void setTimeReceiveFinish(long timeReceiveFinish) {
		this.timeReceiveFinish = timeReceiveFinish;
	}

	public final long getTimeSendFinishe() {
		return timeSendFinishe;
	}

	public final void setTimeSendFinishe(long timeSendFinishe) {
		this.timeSendFinishe = timeSendFinishe;
	}

	public final long getTimeStartReceive() {
		return timeStartReceive;
	}

	public final void setTimeStartReceive(long timeStartReceive) {
		this.timeStartReceive = timeStartReceive;
	}

	public final boolean isNeedCache() {
		return needCache;
	}

	public final void setNeedCache(boolean needCache) {
		this.needCache = needCache;
	}

	public boolean equals(Object obj) {
		if (! (obj instanceof TCPRequest)) {
			return false;
		}
		TCPRequest cmpRequest		=		(TCPRequest) obj;
		// Different hashes settle inequality at once, since equal keys always give equal hashes.
		if (this.hashCode() != cmpRequest.hashCode()) {
			return false;
		}
		// equal hash codes may still be two keys: cached requests match by key, others by identity
		return isNeedCache() ? getKeyString().equals(cmpRequest.getKeyString()) : this == obj;
	}
}
