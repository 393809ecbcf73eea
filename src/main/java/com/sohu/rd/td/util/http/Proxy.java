/*
 * Value holder for a proxy's address and port, usable as a hash key since equals and hashCode both
 * use the two fields, with a null address matching only null.
 */
package com.sohu.rd.td.util.http;

import java.io.Serializable;

/**
 * A proxy's address and port; two proxies are equal when both match.
 */
public class Proxy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ipAddress = null;

	private int port = 0;

	public Proxy(String ip, int port) {
		this.ipAddress = ip;
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Proxy))
			return false;
		Proxy other = (Proxy) obj;
		return port == other.port && (ipAddress == null ? other.ipAddress == null : ipAddress.equals(other.ipAddress));
	}

	public int hashCode() {
		return (ipAddress == null ? 0 : ipAddress.hashCode()) * 31 + port;
	}

	public String toString() {
		// A null address prints as "null", e.g. "null:0".
		return ipAddress + ":" + port;
	}
}
