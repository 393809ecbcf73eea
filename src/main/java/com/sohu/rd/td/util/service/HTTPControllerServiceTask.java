/*
 * Turns an HTTP GET into a command map. The request path, without its leading slash, becomes
 * "cmd", and each name=value query pair, decoded as GBK, becomes an entry. onCommandHelp builds an
 * HTML page of links from public methods whose names contain onCommand. writeResponse wraps any
 * non-null result in a 200 text/html response; a null result only flushes the writer.
 */
package com.sohu.rd.td.util.service;

import com.sohu.rd.td.util.http.HttpRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPControllerServiceTask extends ControllerServiceTaskBase {
	public Map<String, String> analysisCommandMap(BufferedReader reader,
			BufferedWriter writer, String clientIP) throws IOException {
		List<String> commandList = new LinkedList<String>();
		Map<String, String> commandMap = new HashMap<String, String>();
		String commandLine = null;
		// a client that closes before the blank line ends the session
		while ((commandLine = reader.readLine()) != null && !commandLine.equals("")) {
			commandList.add(commandLine);
		}
		HttpRequest httpRequest = HttpRequest.parser(commandList
				.toArray(new String[0]));
		// Only GET is accepted; any other method, or a request that cannot be parsed, returns null
		// instead of a map.
		if (httpRequest == null || httpRequest.getMethod() == null
				|| !httpRequest.getMethod().toLowerCase().equals("get")) {
			return null;
		}
		// the parser keeps the query string apart from the path
		String filename = httpRequest.getFilename();
		String request = httpRequest.getParam();
		if (request != null) {
			// "a=1&b=x%20y" yields a→1 and b→"x y". Pairs without exactly one '=' are skipped,
			// such as "flag", "a=" or "a=b=c".
			String[] requests = request.split("\\&");
			for (int i = 0; i < requests.length; i++) {
				if (requests[i].split("=").length != 2) {
					continue;
				}
				String k = requests[i].split("=")[0];
				String v = requests[i].split("=")[1];
				k = URLDecoder.decode(k, "GBK");
				v = URLDecoder.decode(v, "GBK");
				commandMap.put(k, v);
			}
		}
		// "/stop" becomes "stop", while "/" maps cmd to null, which onCommand answers with the
		// help page.
		if (filename.length() > 1) {
			filename = filename.substring(1);
		}
		else {
			filename = null;
		}
		commandMap.put("cmd", filename);
		return commandMap;
	}

	public void welcome(BufferedReader reader, BufferedWriter writer,
			String clientIP) throws IOException {

	}

	public Object bye(BufferedReader reader, BufferedWriter writer,
			String clientIP) throws IOException {
		return null;
	}

	public Object onCommandHelp(BufferedReader reader, BufferedWriter writer,
			Map values) throws IOException {
		// getMethods includes inherited public methods. A name must contain onCommand and be
		// longer than it, so onCommand itself is left out, and onCommandShutdown becomes the link
		// "shutdown".
		Method[] methods = getClass().getMethods();
		String result = "<html><head><title>help</title></head><body>commands:<br>";
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().indexOf("onCommand") == -1
					|| methods[i].getName().length() <= "onCommand".length()) {
				continue;
			}
			String commandName = methods[i].getName().substring(
					"onCommand".length()).toLowerCase();
			result += "<a href=\"" + commandName + "\">" + commandName
					+ "</a><br>";
		}
		result += new String("<br></body></html>");
		return result;
	}

	public Object onCommandShutdown(BufferedReader reader,
			BufferedWriter writer, Map values) throws IOException {
		// Stops the task and closes the listening acceptor; returning null sends no response body.
		signal(0);
		if (getAcceptor() != null)
			getAcceptor().close();
		return null;
	}

	public Object onCommand(BufferedReader reader, BufferedWriter writer, Map values)
			throws IOException {
		// the default command shows the help page
		return onCommandHelp(reader, writer, values);
	}
	
	public Object onCommandExit(BufferedReader reader, BufferedWriter writer,
			Map values) throws IOException {
		// Exit and quit return null, so writeResponse only flushes and no page is written.
		return null;
	}

	public Object onCommandQuit(BufferedReader reader, BufferedWriter writer,
			Map values) throws IOException {
		return null;
	}

	public Object commandExecuteError(BufferedReader reader,
			BufferedWriter writer, String key, Map values, String clientIP,
			Exception e) throws IOException {
		// Error replies are the text "error " followed by the full help page.
		return "error " + onCommandHelp(reader, writer, values);
	}

	public boolean commandExecuteFinish(BufferedReader reader,
			BufferedWriter writer, String key, Map values, String clientIP)
			throws IOException {
		return false;
	}
	
	protected void writeResponse(Object obj, BufferedReader reader, BufferedWriter writer) throws IOException {
		if (obj == null) {
			writer.flush();
			return;
		}
		writer.write("HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nConnection: close\r\nContent-Type: text/html\r\nContent-Length:");
		// Content-Length is the byte count of the text in the default charset; "ok" gives 2.
		writer.write(obj.toString().getBytes().length + "\r\n\r\n");
		writer.write(obj.toString());
		writer.flush();
	}


	/**
	 * builds an HTML form with one text input per key
	 * 
	 * @param keys input keys
	 * @param commond URL commond
	 * @param host home address
	 * @param port home port
	 * @return form HTML
	 */
	public static String createHtmlForm(Set keys, String commond, String host, int port) {
		String htmlString = "<html>\r\n<head>\r\n<title>执行</title>\r\n</head>\r\n<body>";
		//form
		htmlString += "\r\n<form name=\"form1\" action=\"http://" + host + ":" + port + "/" + commond + "\" method=\"get\" >";
		//table
		htmlString += "\r\n<table width=\"60%\"  border=\"1\" bgcolor='#EEEEEE' align=\"center\" cellspacing=\"0\"> ";
		Object[] keySet = keys.toArray();
		for (int ik = 0; ik < keySet.length; ik++) {
			htmlString += "\r\n<tr>\r\n<td align=center bgcolor=#6699cc> " + keySet[ik] + "</td>";
			htmlString += "\r\n <td><input type=text name=" + keySet[ik] + " size=50 >" + "</td>";
			htmlString += "\r\n </tr>";
		}
		htmlString += "\r\n<tr align=center><td colspan=2><input type=submit name=Submit ></td></tr>";
		htmlString += "\r\n</table></form></body></html>";
		return htmlString;
	}
}
