package com.sohu.rd.td.util.http;

import com.sohu.rd.td.util.nio.TCPResponse;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpParser;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * It's a inherited class of <code>TCPResponse</code>, and it represents the
 * response of Http protocol.<br>
 * You can get the result's content(maybe binary or text) and so on.
 * 
 */
public class HttpResponse extends TCPResponse {
	/**
	 * The static block attaches a console appender writing to standard error and raises the
	 * threshold to ERROR, so only errors from this class are printed.
	 */
	protected static Logger log = Logger.getLogger(HttpResponse.class
			.getName());
	static {
		Appender appender = new ConsoleAppender();
		Layout layout = new SimpleLayout();
		((ConsoleAppender) appender).setLayout(layout);
		((ConsoleAppender) appender).setWriter(new OutputStreamWriter(System.err));
		log.addAppender(appender);
		log.setLevel(Level.ERROR);
	}

	protected static Logger buildErrLog = null;

	/**
	 * Lazily creates the shared build-error logger on first use, writing to
	 * "httpresponse.build.err.log" and falling back to standard error if that file cannot be
	 * opened. Nothing is logged unless logError is true.
	 */
	private void httpResponseBuildErrorLog(Object obj, Throwable t) {
		if (buildErrLog == null && logError) {
			// The check is repeated inside the lock so that two threads seeing null create only
			// one logger and one appender.
			synchronized (this) {
				if (buildErrLog == null) {
					buildErrLog = Logger
							.getLogger("HttpResponse build error log");
					Appender appender = new ConsoleAppender();
					Layout layout = new SimpleLayout();
					((ConsoleAppender) appender).setLayout(layout);
					try {
						((ConsoleAppender) appender)
								.setWriter(new FileWriter(
										"httpresponse.build.err.log"));
					} catch (Exception e) {
						((ConsoleAppender) appender)
								.setWriter(new OutputStreamWriter(System.err));
					}
					buildErrLog.addAppender(appender);
					buildErrLog.setLevel(Level.ERROR);
				}
			}
		}
		if (logError) {
			buildErrLog.error(obj, t);
		}
	}

	/**
	 * The header information of the http response.
	 */
	private Map<String, String> headers;

	/**
	 * The http response version of the response.
	 */
	private String responseVersion;

	/**
	 * The http response code.
	 */
	private int responseCode;

	/**
	 * The message of the http response code.
	 */
	private String responseMessage;

	/**
	 * The http response code string that includes the http response code and
	 * the http response code message
	 */
	private String responseCodeString;

	/**
	 * A flag for show whether error log is open.
	 */
	private boolean logError;

	/**
	 * Get the header information of the http response.
	 * 
	 * @return The header information of the http response.
	 */
	public final Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Get the http response code string that includes the http response code
	 * and the http response code message
	 * 
	 * @return The http response code string that includes the http response
	 *         code and the http response code message
	 */
	public final String getResponseCodeString() {
		return responseCodeString;
	}

	/**
	 * Get the http response code.
	 * 
	 * @return The http response code.
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Get the http response version of the response.
	 * 
	 * @return The http response version
	 */
	public String getResponseVersion() {
		return responseVersion;
	}

	/**
	 * Get the message of the http response code.
	 * 
	 * @return The message of the http message.
	 */
	public String getResponseMessage() {
		return responseMessage;
	}

	/**
	 * Get the String of the header.
	 * 
	 * @return The String of the header.
	 */
	public String getHeader() {
		StringBuilder buffer = new StringBuilder();
		// Each header is written as "Name: value" followed by CRLF, in name order rather than the
		// order received.
		for (Map.Entry<String, String> entry : getHeaders().entrySet()) {
			buffer.append(entry.getKey() + ':' + ' ' + entry.getValue() + '\r'
					+ '\n');
		}
		return buffer.toString();
	}

	/**
	 * Get the <code>byte[]</code> format of the header.
	 * 
	 * @return The <code>byte[]</code> format of the header.
	 */
	public byte[] getHeaderBytes() {
		// getHeader never returns null, so this always yields bytes in the platform default
		// charset.
		return getHeader() == null ? null : getHeader().getBytes();
	}

	/**
	 * Returns null for a binary response or when no text content was set.
	 */
	public byte[] getTextContentBytes() {
		return isText() && getTextContent() != null ? getTextContent()
				.getBytes() : null;
	}

	/**
	 * Create an empty response.
	 */
	public HttpResponse() {
		super();
		headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		responseVersion = null;
		responseCode = 0;
		responseMessage = null;
		logError = false;
	}

	/**
	 * Build this object with the original response content .
	 */
	@Override
	protected void build() {

		// With no original content the response keeps the defaults from the constructor: code 0,
		// null version and message, no headers.
		if (getOriginalContent() == null) {
			return;
		}

		InputStream is = new ByteArrayInputStream(getOriginalContent());
		try {
			try {
				// The status line and headers are decoded as GBK. A status line with fewer than
				// two space-separated fields, or a non-numeric code, throws and is only logged.
				responseCodeString = HttpParser.readLine(is, "GBK");
				String[] responses = responseCodeString.split(" ");
				responseVersion = responses[0];
				responseCode = Integer.parseInt(responses[1]);

				// Reason phrases containing spaces are rejoined, so "HTTP/1.1 404 Not Found" gives
				// the message "Not Found". A status line with no reason phrase gives an empty
				// message.
				if (responses.length >= 3) {
					responseMessage = responses[2];
					for (int i = 3; i < responses.length; i++) {
						responseMessage += (" " + responses[i]);
					}
				} else {
					responseMessage = "";
				}
				Header[] headerArray = HttpParser.parseHeaders(is, "GBK");

				// Repeated header names are merged into one comma-separated value, so two
				// Set-Cookie lines "a" and "b" become "a,b". Names are matched whatever their case.
				for (int i = 0; i < headerArray.length; i++) {
					String value = headerArray[i].getValue();
					if (headers.containsKey(headerArray[i].getName())) {
						value = headers.get(headerArray[i].getName()) + ","
								+ value;
					}
					headers.put(headerArray[i].getName(), value);
				}

				// A response with no content type is treated as text.
				if (headers.get("Content-Type") != null) {
					setText(headers.get("Content-Type").indexOf(
							"text") != -1);
				} else {
					setText(true);
				}

				is.mark(getOriginalContent().length);
				// A body is extracted only for 2xx responses. Other codes leave the text and raw
				// content untouched.
				if (responseCode >= 200 && responseCode < 300) {
					byte[] rawBuffer = new byte[getOriginalContent().length];
					byte[] rawLine = null;
					int rawBufferSize = 0;
					// Chunked decoding is used only when Content-Length is absent and
					// Transfer-Encoding is exactly "chunked". Otherwise everything after the
					// headers is read as the body.
					if (headers.get("Content-Length") == null
							&& headers.get("Transfer-Encoding") != null
							&& headers.get("Transfer-Encoding")
									.equals("chunked")) {
						// Each size line is hexadecimal, so "1a" means 26 bytes. Blank lines
						// between chunks are skipped, and a zero size ends the body.
						while ((rawLine = HttpParser.readRawLine(is)) != null) {
							String rawLineStr = new String(rawLine);
							rawLineStr = rawLineStr.trim();
							if (rawLineStr.equals("")) {
								continue;
							}
							int blockSize = Integer.parseInt(rawLineStr, 16);
							if (blockSize == 0) {
								break;
							}
							// The size is bounded by the space left in rawBuffer, which is as long
							// as the whole original content. A larger or negative size is rejected
							// instead of overflowing the copy.
							if (blockSize < 0
									|| blockSize > rawBuffer.length - rawBufferSize) {
								throw new IOException("invalid chunk size: "
										+ rawLineStr);
							}

							byte[] blockBuffer = new byte[blockSize];
							// A read from a ByteArrayInputStream returns fewer bytes only at the
							// end of the data, and any unfilled tail of blockBuffer is copied as
							// zeros.
							is.read(blockBuffer);
							System.arraycopy(blockBuffer, 0, rawBuffer,
									rawBufferSize, blockSize);
							rawBufferSize += blockSize;
						}
					} else {
						rawBufferSize = is.read(rawBuffer);
						if (rawBufferSize == -1) {
							rawBufferSize = 0;
						}
					}

					byte[] rawContent = new byte[rawBufferSize];
					System.arraycopy(rawBuffer, 0, rawContent, 0, rawBufferSize);

					// Exactly one of text content and raw content is set. Text is decoded with the
					// platform default charset, not GBK.
					if (isText()) {
						setTextContent(new String(rawContent));
						setRawContent(null);
					} else {
						setRawContent(rawContent);
						setTextContent(null);
					}
				}
			} catch (Exception e) {
				// Any parse failure is swallowed and logged with the whole original content,
				// leaving fields set so far in place.
				httpResponseBuildErrorLog("original content is: \n"
						+ new String(getOriginalContent()), e);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

	}

}
