/*
 * Serves an HTTPControllerServiceTask over real sockets and talks to it with the console test's
 * Client, as a browser would. The GET path names a command, query parameters become its values,
 * and the connection is closed after each response.
 */
package com.sohu.rd.td.util.service;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Map;

import org.junit.Test;

public class HTTPControllerServiceTaskTest {
	public static class Controller extends HTTPControllerServiceTask {
		public Object onCommandName(BufferedReader reader, BufferedWriter writer, Map values) {
			return "name k=" + values.get("k");
		}
	}

	@Test
	public void getRequestsReachTheirCommandsAndCloseTheConnection() throws Exception {
		ServiceTaskBasedAcceptorService service = new ServiceTaskBasedAcceptorService(new Controller(), 18080, true);
		int port = service.getAcceptor().getPort();
		ConsoleServiceTest.Client browser = new ConsoleServiceTest.Client(port);
		String help = browser.send("GET /help HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		// help answers with a status line and a link for each command.
		assertTrue(help, help.startsWith("HTTP/1.1 200 OK\n") && help.contains("<a href=\"name\">name</a>"));
		assertTrue(help, help.endsWith("<closed>"));

		browser = new ConsoleServiceTest.Client(port);
		// A new Client is needed because the previous connection was closed; %20 in the query
		// arrives decoded as a space.
		String answer = browser.send("GET /name?k=v%20w HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		assertTrue(answer, answer.endsWith("\n\nname k=v w\n<closed>"));
		// a request cut off before its blank line ends the session
		assertNull(new Controller().analysisCommandMap(new BufferedReader(new java.io.StringReader("GET /name HTTP/1.1\r\n")),
				null, "127.0.0.1"));
		service.close();
	}
}
