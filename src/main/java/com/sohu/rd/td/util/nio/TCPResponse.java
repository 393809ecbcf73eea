/*
 * Holds the bytes received for a TCPRequest. setOriginalContent stores them and by default runs
 * build(), an empty hook that subclasses can override to fill rawContent, textContent and the text
 * flag through the protected setters. isValid is true once original content is set, and
 * isReceiveFinished always returns false here.
 */
package com.sohu.rd.td.util.nio;

import java.io.Serializable;

public class TCPResponse implements Serializable{
	private TCPRequest				request						=	null;
	private byte[]					originalContent				=	null;
	private byte[]					rawContent					=	null;
	private boolean					isText						=	false;
	private String					textContent					=	null;


	public boolean isValid() {
		if (originalContent != null) {
			return true;
		} else {
			return false;
		}
	}

	public final byte[] getRawContent() {
		return rawContent;
	}

	public final String getTextContent() {
		return textContent;
	}

	public boolean isReceiveFinished() {
		return false;
	}

	public TCPRequest getRequest() {
		return request;
	}

	public void setRequest(TCPRequest request) {
		this.request = request;
	}

	public final boolean isText() {
		return isText;
	}

	protected final void setText(boolean isText) {
		this.isText = isText;
	}

	/**
	 * Pass build as false to store the bytes without deriving other content.
	 */
	public void setOriginalContent(byte[] content, boolean build) {
		originalContent					=	content;
		if (build) {
			build();
		}
	}

	public void setOriginalContent(byte[] content) {
		setOriginalContent(content, true);
	}

	protected void build() {};

	protected final void setRawContent(byte[] rawContent) {
		this.rawContent = rawContent;
	}

	protected final void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public byte[] getOriginalContent() {
		return originalContent;
	}
}
