package com.sohu.rd.td.util.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Serves fixed bytes as a mail body; each read gets a new stream over the same bytes.
 */
class MailDataEx implements DataSource{
	private byte[] data;
	
	public MailDataEx(byte[] data){
		// The array is kept as given, so later changes to it show in later reads.
		this.data = data;
	}
	
	@Override
	public String getContentType() {
		return "text/html";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// A fresh stream each call lets the body be read more than once.
		return new ByteArrayInputStream(data);
	}

	@Override
	public String getName() {
		return "maildataex";
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// The source is read-only.
		throw new UnsupportedOperationException();
	}

}
