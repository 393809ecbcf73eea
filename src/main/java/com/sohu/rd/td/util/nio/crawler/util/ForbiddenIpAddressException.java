/*
 * An IOException subtype, so any IOException handling also catches it; it can be built with or
 * without a message.
 */
package com.sohu.rd.td.util.nio.crawler.util;

import java.io.IOException;

/**
 * 表示被禁止访问的IP地址
 */
public class ForbiddenIpAddressException extends IOException {

	public ForbiddenIpAddressException() {
		super();
	}

	public ForbiddenIpAddressException(String message) {
		super(message);
	}
}
