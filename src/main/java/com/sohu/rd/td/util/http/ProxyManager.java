package com.sohu.rd.td.util.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 
 * ProxyManager<br>
 * A manager of the http proxy.
 * 
 */
public class ProxyManager {

	/**
	 * Holds Proxy entries chosen at random by process. addProxy and removeProxy lock on this list.
	 */
	private List proxyList;

	private Set hostSet;

	private Random random;

	/**
	 * The raw list is exposed, so callers that modify it bypass the locking in addProxy and
	 * removeProxy.
	 */
	protected List getProxyList() {
		return proxyList;
	}

	protected void setProxyList(List proxyList) {
		this.proxyList = proxyList;
	}

	protected Set getHostSet() {
		return hostSet;
	}

	protected void setHostSet(Set hostList) {
		this.hostSet = hostList;
	}

	protected Random getRandom() {
		return random;
	}

	protected void setRandom(Random random) {
		this.random = random;
	}

	public ProxyManager() {
		this.proxyList = new ArrayList();
		this.hostSet = new HashSet();
		// Seeded with the current time, so instances created in the same millisecond choose the
		// same proxy sequence.
		this.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Create a new ProxyManager from the input stream.
	 * 
	 * @param proxyStream
	 *            the input stream of proxy file which content format to (host :
	 *            port) for the line
	 * @param hostStream
	 *            the input stream of host file which content a host name for
	 *            the line
	 * 
	 * @throws IOException
	 */
	public ProxyManager(InputStream proxyStream, InputStream hostStream)
			throws IOException {
		this();
		BufferedReader proxyReader = null;
		BufferedReader hostReader = null;
		if (proxyStream != null) {
			proxyReader = new BufferedReader(new InputStreamReader(proxyStream));
		}
		if (hostStream != null) {
			hostReader = new BufferedReader(new InputStreamReader(hostStream));
		}
		String line = null;
		if (proxyReader != null) {
			// Each line must be "host:port". A line without a colon or with a non-numeric port
			// throws and stops loading. Both parts are trimmed, and addProxy skips duplicates.
			while ((line = proxyReader.readLine()) != null) {
				addProxy(new Proxy(line.split(":")[0].trim(), Integer
						.parseInt(line.split(":")[1].trim())));
			}
		}
		if (hostReader != null) {
			while ((line = hostReader.readLine()) != null) {
				// Host names are trimmed, so lookups in process must use the bare host name.
				getHostSet().add(line.trim());
			}
		}
	}

	/**
	 * Add a new proxy to the proxy list.
	 * 
	 * @param proxy
	 *            a new proxy will be added
	 * @return true if the proxy list was modified
	 */
	public boolean addProxy(Proxy proxy) {
		// Duplicates are detected with the Proxy's own equals.
		synchronized (getProxyList()) {
			if (getProxyList().contains(proxy)) {
				return false;
			} else {
				getProxyList().add(proxy);
				return true;
			}
		}
	}

	/**
	 * Add some new proxies to the proxy list according to the input stream.
	 * 
	 * @param stream
	 *            the content format of stream is (host : port) which one is for
	 *            one line.
	 * @return the number of new proxies actually added
	 * @throws IOException
	 */
	public int addProxy(InputStream stream) throws IOException {
		int count = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;
		while ((line = reader.readLine()) != null) {
			// Lines use the same "host:port" format. A malformed line throws after earlier lines
			// were already added.
			if (addProxy(new Proxy(line.split(":")[0], Integer.parseInt(line
					.split(":")[1])))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Remove a proxy from the proxy list.
	 * 
	 * @param proxy
	 *            a proxy will be removed
	 * @return true if the proxy was be removed in the proxy list
	 */
	public boolean removeProxy(Proxy proxy) {
		synchronized (getProxyList()) {
			return getProxyList().remove(proxy);
		}
	}

	/**
	 * Add a host name to the host list.
	 * 
	 * @param host
	 *            the host name of the request
	 * @return true of the host was added in the host list
	 */
	public boolean addHost(String host) {
		synchronized (getHostSet()) {
			return getHostSet().add(host.trim());
		}
	}

	/**
	 * Add a list of host names that they are supported by the proxy to the host
	 * list.
	 * 
	 * @param stream
	 *            the list of host one line per host name
	 * @return the number of host actually added in the host list
	 * @throws IOException
	 */
	public int addHost(InputStream stream) throws IOException {
		int count = 0;
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (addHost(line)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Remove a host name for the host list.
	 * 
	 * @param host
	 *            the host name of the request
	 * @return true of the host was removed in the host list
	 */
	public boolean removeHost(String host) {
		synchronized (getHostSet()) {
			// Unlike addHost, the argument is not trimmed before removal.
			return getHostSet().remove(host);
		}
	}

	/**
	 * 
	 * Use the proxy manager to do proxy dispatch.<br>
	 * If the host list contains the host name of this request, a proxy will be
	 * dispatched to this request and return true<br>
	 * If the host of request does not exist in the host list, no proxy will be
	 * dispatched to this request and return false
	 * 
	 * @param request
	 *            the request that will dispatch a proxy
	 * @return true if the request was processed
	 */
	public boolean process(HttpRequest request) {
		return process(request, false);
	}

	/**
	 * 
	 * Use the proxy manager to do proxy dispatch.<br>
	 * If the flag is true, or the host list contains the host name of this
	 * request, a proxy will be dispatched to this request and return true.<br>
	 * If the flag is false, and the host of request does not exist in the host
	 * list, no proxy will be dispatched to this request and return false
	 * 
	 * @param request
	 *            the request that will dispatch a proxy
	 * @return true if the request was processed
	 */
	public boolean process(HttpRequest request, boolean force) {
		// Without force, only hosts in the host set receive a proxy. The host set is read without
		// its lock.
		if (!force && !getHostSet().contains(request.getHost())) {
			return false;
		}
		// With an empty proxy list no proxy is dispatched.
		synchronized (getProxyList()) {
			if (getProxyList().isEmpty()) {
				return false;
			}
			request.setProxy((Proxy) getProxyList().get(
					getRandom().nextInt(getProxyList().size())));
		}
		return true;
	}
}
