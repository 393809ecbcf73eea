/*
 * Wraps a string and its MIME type as a read-only JavaBeans Activation data source, so the text
 * can back a mail body through a DataHandler.
 */
package com.sohu.rd.td.util.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringBufferInputStream;

import javax.activation.DataSource;

class MailData implements DataSource{
	private String data;
	private String type;
	
	public MailData(String data, String type){
		this.data = data;
		this.type = type;
	}
	
	@Override
	public String getContentType() {
		return this.type;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Each call returns a new stream positioned at the start of the string, so readers can
		// read it more than once.
		return new StringBufferInputStream(data);
	}

	@Override
	public String getName() {
		return "maildata";
	}

	@Deprecated
	@Override
	public OutputStream getOutputStream() throws IOException {
		// The source is read-only, so any attempt to write to it fails.
		throw new UnsupportedOperationException();
	}

}
