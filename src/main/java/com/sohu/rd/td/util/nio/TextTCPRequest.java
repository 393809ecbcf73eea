/*
 * Sends a request string encoded with the platform default charset. With caching on, its key
 * combines IP, port and the request text; with caching off, the key is the identity hash in
 * decimal.
 */
package com.sohu.rd.td.util.nio;

/**
 * 字符串形式的发送内容.
 */
public class TextTCPRequest extends  TCPRequest {
	protected String 		request									=	null;

	public String getRequestString() {
		return request;
	}

	public String getKeyString() {
		if (!isNeedCache()) {
			return Integer.toString(super.hashCode());
		} else {
			StringBuffer buffer					=		new StringBuffer();
			buffer.append("ip: ").append(getIpAddress()).append(" port: ").append(getPort())
				  .append(" reqeuest: \n").append(getRequestString());
			return buffer.toString();
		}
		
	}
	
	public byte[] getRequestBytes() {
		return getRequestString().getBytes();
	}

	@Override
	public boolean isUseProxy() {
		return false;
	}
}
