package com.sohu.rd.td.util.http.crawler;

import java.io.IOException;

/**
 * ForbiddenIpAddressException<br>
 * Signals that an ip address of a host is forbidden.
 * 
 */
@Deprecated
public class ForbiddenIpAddressException extends IOException {
	/**
	 * Carries no message.
	 */
	public ForbiddenIpAddressException() {
	}

    public ForbiddenIpAddressException(String arg0) {
        super(arg0);
    }
}
